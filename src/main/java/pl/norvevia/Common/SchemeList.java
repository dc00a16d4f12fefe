/*
 * Fills a caller-supplied button list from these schemes. The list is cleared first, then gets one
 * FunctionButton per scheme in list order, carrying the scheme's ids, name and colour, the green
 * colour resource and message type BUTTON_INSP_CLICKED.
 */
package pl.norvevia.Common;

import java.util.ArrayList;

import pl.norvevia.Communication.MessageType;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class SchemeList extends ArrayList<Scheme> {
    public void GetButtonList(FunctionButtonList MainButtonList) {
        MainButtonList.clear();
        for (int i = 0; i < this.size(); i++) {
            Scheme s = this.get(i);
            FunctionButton fb
                    = new FunctionButton(s.IdScheme,
                    s.identification_number,
                    s.Name,
                    true,
                    R.color.button_green_color,
                    s.Color);
            fb.IntMessageType = MessageType.BUTTON_INSP_CLICKED;
            MainButtonList.add(fb);
        }
    }
}
