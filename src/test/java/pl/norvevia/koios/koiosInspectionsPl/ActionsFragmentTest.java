/*
 * Each test logs in through AppRule, which runs the StandInServer and walks from the launcher to
 * Main, then follows one route to a new inspection. The routes are a tag scanned on Main, the
 * object chooser with a QR code, tag or list, and a template button on Main. Each ends in
 * SchemeChoiceActivity or InspectionActivity, and the chosen post and template are read from
 * Global.CurrentInspection. Started activities are only recorded until follow brings them up, so
 * each result is handed back by hand with returnResult.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.norvevia.Common.Global;

/**
 * Issue 8: the actions page starts an inspection of the right post with the right template from an
 * NFC tag, from the point chosen by QR code, tag or list, or from the fixed post's template buttons
 * (drafts: InspectionActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsFragmentTest {
    /**
     * The rule resets the app's static state and runs the server around each test.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Seven-byte tag ids that the tests below expect to resolve to posts 1 and 3.
     */
    static final byte[] TAG_POST_1 = {0x04, (byte) 0xC1, (byte) 0xD2, (byte) 0xE3, (byte) 0xF4, (byte) 0xA5, (byte) 0xB6};
    static final byte[] TAG_POST_3 = {0x04, (byte) 0xE1, (byte) 0xF2, (byte) 0xA3, (byte) 0xB4, (byte) 0xC5, (byte) 0xD6};

    /** The list's rows laid out; the texts of their buttons (or labels). */
    static List<String> rows(ListView list, int textId) {
        // populateItems lays out the adapter's rows; without it getChildAt would find no views.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The view id picks the button text for template lists and the label for point lists.
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Presses the button of that row. */
    static void clickButton(ListView list, int row) {
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(R.id.listViewButton).performClick();
        // Idled so that whatever the click posts runs before the caller looks for a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the template choice to the form of that post and template, which the user then leaves. */
    private void inspectionOf(Main main, int post, int scheme) {
        // No row is pressed; the chooser's result goes straight back to Main, which then starts
        // the form.
        app.returnResult(app.follow(SchemeChoiceActivity.class), main);
        InspectionActivity inspection = app.follow(InspectionActivity.class);
        assertEquals(post, Global.CurrentInspection.getIdPost());
        assertEquals(scheme, Global.CurrentInspection.getIdScheme());
        // Leaving the form asks for confirmation, and yes lets it finish so its result can be
        // handed back to Main.
        inspection.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        app.returnResult(inspection, main);
    }

    @Test
    public void tagOnTheActionsPageOpensTheChosenTemplateOfItsPost() {
        // KronosNET is switched on so the scan is also sent as a signal to the server's receiver,
        // checked at the end.
        app.kronosSettings();
        Main main = app.loginAs("anna", "anna123");
        app.scanTag(main, TAG_POST_1);
        SchemeChoiceActivity choice = app.follow(SchemeChoiceActivity.class);
        ListView templates = choice.findViewById(R.id.listViewSchemeChoice);
        // Only the first four rows are compared, in this order.
        assertEquals(Arrays.asList("Kontrola obiektu", "Patrol", "Patrol koniec", "Patrol start"), rows(templates, R.id.listViewButton).subList(0, 4));
        clickButton(templates, 0);
        app.returnResult(choice, main);
        InspectionActivity inspection = app.follow(InspectionActivity.class);
        // Row 0, Kontrola obiektu, is template 1.
        assertEquals(1, Global.CurrentInspection.getIdScheme());
        // The header shows object, code and point of post 1.
        assertEquals("Magazyn A [MA-01] - Brama", ((TextView) inspection.findViewById(R.id.textViewAccountPostName)).getText().toString());
        // EXTENSION_3 holds the tag id as upper-case hex, 04 C1 D2 E3 F4 A5 B6 written together.
        AppRule.waitFor("the tag at KronosNET", () -> app.server.getData().kronosSignals().stream()
                .anyMatch(signal -> signal.get("EXTENSION_3").equals("04C1D2E3F4A5B6")));
    }

    @Test
    public void unknownTagGivesTheUnknownPostMessage() {
        Main main = app.loginAs("jan", "jan123");
        app.scanTag(main, new byte[]{0x01, 0x02, 0x03, 0x04});
        // An unknown four-byte id starts no activity and only shows the Main_UnknownPost dialog.
        assertNull(shadowOf(app.app).getNextStartedActivity());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.textViewText) != null
                && ((TextView) dialog.findViewById(R.id.textViewText)).getText().toString().equals(main.getString(R.string.Main_UnknownPost))));
    }

    @Test
    public void pointChosenByQrCodeByTagOrFromTheList() {
        Main main = app.loginAs("jan", "jan123");
        // Jan has right 227: the chooser offers no list; he scans the ramp's QR code
        main.findViewById(R.id.btnNewInspection).performClick();
        ObjectChoiceActivity objectChoice = app.follow(ObjectChoiceActivity.class);
        assertEquals(View.GONE, objectChoice.findViewById(R.id.btnChooseObj).getVisibility());
        objectChoice.findViewById(R.id.btnHintPostQR).performClick();
        ScannerActivity scanner = app.follow(ScannerActivity.class);
        // The QR text POST-2-RAMPA resolves to post 2, as the check that follows expects.
        AppRule.showQrCode(scanner, "POST-2-RAMPA");
        app.returnResult(scanner, objectChoice);
        app.returnResult(objectChoice, main);
        inspectionOf(main, 2, 1);

        // The chooser also takes the reception's tag
        main.findViewById(R.id.btnNewInspection).performClick();
        objectChoice = app.follow(ObjectChoiceActivity.class);
        // The tag is scanned while the chooser is in front, so the chooser gets it, not Main.
        app.scanTag(objectChoice, TAG_POST_3);
        app.returnResult(objectChoice, main);
        inspectionOf(main, 3, 1);

        // Without right 227 the list is offered: the search narrows it to the warehouse, then its gate
        Global.User.AccessInspManual = false;
        main.findViewById(R.id.btnNewInspection).performClick();
        objectChoice = app.follow(ObjectChoiceActivity.class);
        objectChoice.findViewById(R.id.btnChooseObj).performClick();
        PointChoiceActivity pointChoice = app.follow(PointChoiceActivity.class);
        ListView points = pointChoice.findViewById(R.id.lvPoints);
        // The first level lists objects; "mag" keeps only Magazyn A, so the search ignores case.
        assertEquals(Arrays.asList("ACME", "Biuro B", "Magazyn A"), rows(points, R.id.lblObiekt));
        ((EditText) pointChoice.findViewById(R.id.search)).setText("mag");
        assertEquals(Arrays.asList("Magazyn A"), rows(points, R.id.lblObiekt));
        // Pressing an object replaces the rows with its points, and pressing Brama picks post 1.
        points.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Brama", "Rampa"), rows(points, R.id.lblObiekt));
        points.getChildAt(0).performClick();
        // The point choice returns to the object chooser and the chooser returns to Main, as two
        // separate results.
        app.returnResult(pointChoice, objectChoice);
        app.returnResult(objectChoice, main);
        inspectionOf(main, 1, 1);
    }

    @Test
    public void templateButtonsOfTheFixedPostOpenTheirTemplate() {
        // With this preference Main lists the fixed post's templates as buttons in lvButtons.
        app.prefs().edit().putString("list_default_schemesList", "inspections").commit();
        Main main = app.loginAs("anna", "anna123");
        ListView buttons = main.findViewById(R.id.lvButtons);
        assertEquals(Arrays.asList("Kontrola obiektu", "Patrol", "Patrol koniec", "Patrol start"), rows(buttons, R.id.listViewButton).subList(0, 4));
        clickButton(buttons, 0);
        // A button opens the form directly, with no template chooser in between.
        app.follow(InspectionActivity.class);
        // Anna's fixed post is post 1, and the first button is template 1.
        assertEquals(1, Global.CurrentInspection.getIdPost());
        assertEquals(1, Global.CurrentInspection.getIdScheme());
    }
}
