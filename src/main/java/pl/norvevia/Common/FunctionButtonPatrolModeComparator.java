package pl.norvevia.Common;

import java.util.Comparator;

/**
 * In patrol mode the start template comes first, then the patrol inspection, the multimedia
 * template, the other templates and the end template last. Otherwise the order stays.
 */
public class FunctionButtonPatrolModeComparator implements Comparator<FunctionButton> {

    private static int rank(FunctionButton button) {
        if (button.nameOrIdIsOk(PatrolMode.StartTemplate)) return 0;
        if (button.nameOrIdIsOk(PatrolMode.InspectionName)) return 1;
        if (button.nameOrIdIsOk(PatrolMode.MultimediaTemplate)) return 2;
        if (button.nameOrIdIsOk(PatrolMode.EndTemplate)) return 4;
        return 3;
    }

    @Override
    public int compare(FunctionButton b1, FunctionButton b2) {
        if (!PatrolMode.Enabled) return 0;
        return rank(b1) - rank(b2);
    }
}
