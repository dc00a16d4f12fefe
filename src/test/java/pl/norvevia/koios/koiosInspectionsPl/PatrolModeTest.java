/*
 * Runs the patrol feature for a user on a fixed post. Settings are written as the settings dialog
 * would write them, buttons are pressed on the actions page, NFC tags and beacon scans are fed in,
 * and the resulting inspections are read back from the server in the order they were sent.
 * loginToPatrol writes the preferences before login. press finds a button by the first line of its
 * text, and later advances the main looper's clock so the app's timed button locks and scan delays
 * run out. sendReport fills and sends a report and hands its result back to Main, while
 * awaitInspections polls the server until enough payloads have arrived. The last test covers
 * nearby posts and known beacons shown as buttons, and the choice screens they open.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PatrolModeBeaconDataItem;
import standin.server.StandInData.Payload;

/**
 * Issue 12, patrol mode for anna on her fixed post 1: the start and end reports, the patrol with
 * its point scans (NFC) and beacon visits, the photo series and the points nearby.
 */
@RunWith(RobolectricTestRunner.class)
public class PatrolModeTest {
    /**
     * Two NFC tag ids written in hex. bytes turns them into the raw id for the scan, and the
     * server must receive the same hex text back as that scan's answer.
     */
    private static final String TAG_RAMPA = "04D1E2F3A4B5C6", TAG_RECEPCJA = "04E1F2A3B4C5D6";

    @Rule
    public AppRule app = new AppRule();

    /** Patrol settings as the settings dialog writes them, then anna logged in to Main. */
    private Main loginToPatrol(boolean reports) {
        // With reports false, both report templates are blank and the patrol starts straight from
        // its own button; the tests that pass false send the patrol start as their first
        // inspection. BeaconIgnorePower "10" is the limit the visit test goes beyond.
        app.prefs().edit().putString("list_default_schemesList", "inspections").putBoolean("BeaconOnMain", true)
                .putBoolean("PatrolMode_enable", true).putString("PatrolMode_InspectionName", "Patrol")
                .putString("PatrolMode_StartTemplate", reports ? "Patrol start" : "")
                .putString("PatrolMode_EndTemplate", reports ? "Patrol koniec" : "")
                .putString("PatrolMode_MultimediaTemplate", "Patrol zdjecia").putString("PatrolMode_BeaconIgnorePower", "10")
                .commit();
        return app.loginAs("anna", "anna123");
    }

    /** Presses the template button whose first line is the label on the actions page. */
    private static void press(Main main, String label) {
        ListView list = main.findViewById(R.id.lvButtons);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter with no recycled view, so the click goes
            // through the adapter's own setup of that row.
            MaterialButton button = list.getAdapter().getView(i, null, list).findViewById(R.id.listViewButton);
            // Only the first line is compared, because a button may show more text below its
            // label.
            if (button.getText().toString().split("\n")[0].equals(label)) {
                // A disabled or hidden button fails the test rather than being clicked, which is
                // how a still-held button lock shows up.
                assertTrue(label + " enabled", button.isEnabled() && button.getVisibility() == View.VISIBLE);
                button.performClick();
                // Idling runs the work the click posted to the main thread before the caller
                // checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + label);
    }

    /** Lets the app's button locks run out. */
    private static void later(int seconds) {
        // Moves the main looper's clock forward by the given seconds, running each task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads two hex digits per byte, so "0AFF" gives 0x0A and (byte) 0xFF, that is 10 and -1. With
     * an odd length the halving drops the last digit.
     */
    private static byte[] bytes(String hex) {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return id;
    }

    /** Fills the report's text field and sends it; the result goes back to Main. */
    private void sendReport(Main main, String text) {
        InspectionActivity report = app.follow(InspectionActivity.class);
        // Field 1 is the report's text field. With null text it keeps what it already holds, and
        // in the end report that is the start report's text, as the run test asserts.
        EditText field = (EditText) Global.CurrentInspection.getPointControlFields().get(1).valComponent;
        if (text != null) field.setText(text);
        report.findViewById(R.id.buttonOkSend).performClick();
        // Sending must finish the report; its result is then delivered to Main, which moves the
        // patrol on.
        assertTrue(report.isFinishing());
        app.returnResult(report, main);
    }

    private List<Payload> awaitInspections(int count) {
        // The wait needs at least count payloads, so extra ones do not fail it. Callers get the
        // whole list and index into it.
        AppRule.waitFor(count + " inspections", () -> app.server.getData().inspections().size() >= count);
        return app.server.getData().inspections();
    }

    private static String answer(Payload inspection, int index) {
        // Returns the QuestionAnswer of the index-th entry in the payload's Answers list.
        return inspection.list("Answers").get(index).get("QuestionAnswer");
    }

    private static Beacon iNode(String address, int rssi, long battery) {
        // Builds a beacon from the given address and signal strength, with tx power -60 and a
        // single data field carrying the battery value passed in.
        return new Beacon.Builder().setBluetoothAddress(address).setManufacturer(0x9294).setTxPower(-60).setRssi(rssi)
                .setDataFields(Collections.singletonList(battery)).build();
    }

    @Test
    public void patrolRunReachesTheServerAsItsInspections() {
        Main main = loginToPatrol(true);
        app.startService(KoiosService.class);

        // The start report first; its text comes back in the end report
        press(main, "Patrol start");
        // The start report's text is filled in here.
        sendReport(main, "Brama zamknieta");
        // isStarted holds after the start report, but isActive only after the patrol button below;
        // they are separate states.
        assertTrue(PatrolMode.isStarted());
        // Five seconds let the button lock run out before the next press.
        later(5);

        press(main, "Patrol");
        assertTrue(PatrolMode.isActive());
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.findViewById(R.id.txtViewLogout).performClick();
        assertEquals("no logout during a patrol", dialogs, ShadowDialog.getShownDialogs().size());

        // Two different tags three seconds apart: each becomes its own inspection, for its own
        // post.
        app.scanTag(main, bytes(TAG_RAMPA));
        later(3);
        app.scanTag(main, bytes(TAG_RECEPCJA));

        // The beacon of post 2 comes near, then goes beyond the 10 m the settings allow; the visit
        // is moved back in time so that the 15 s after leaving have passed
        BeaconManager radio = BeaconManager.getInstanceForApplication(app.app);
        // The scan is delivered again on every poll until a visit is recorded, so the test does
        // not depend on which delivery the app first takes in.
        AppRule.waitFor("beacon seen", () -> {
            radio.deliverScan(Arrays.asList(iNode("C3:00:00:00:00:02", -60, 87)));
            return !PatrolMode.Beacons.isEmpty();
        });
        // The battery value drops to 86 in this scan, yet the visit report asserted below carries
        // 87, the value from the first sighting.
        radio.deliverScan(Arrays.asList(iNode("C3:00:00:00:00:02", -90, 86)));
        PatrolModeBeaconDataItem visit = PatrolMode.Beacons.get(0);
        // The times are in seconds: the visit is moved to start 60 s and end 20 s earlier. The
        // assertions multiply by 1000 to build a Date.
        long enter = visit.ShowTime - 60, leave = visit.LeaveTime - 20;
        visit.ShowTime = enter;
        visit.LeaveTime = leave;
        // The visit report is the fifth inspection, after the start report, the patrol start and
        // the two tag scans.
        awaitInspections(5);

        later(5);
        // The second press ends the patrol. Sending the end report that follows also logs the user
        // out.
        press(main, "Patrol");
        assertFalse(PatrolMode.isActive());
        press(main, "Patrol koniec");
        sendReport(main, null);
        assertTrue("automatic logout", main.isFinishing());

        List<Payload> sent = awaitInspections(7);
        // Scheme 4 is the start report, 3 each patrol entry and 5 the end report. The posts are
        // the user's post 1, then the two tags' posts 2 and 3, and the beacon's post 2.
        assertEquals(Arrays.asList("4", "3", "3", "3", "3", "3", "5"), column(sent, "IdScheme"));
        assertEquals(Arrays.asList("1", "1", "2", "3", "2", "1", "1"), column(sent, "IdPost"));
        assertEquals("Brama zamknieta", answer(sent.get(0), 1));
        assertEquals(main.getString(R.string.start_patroling), answer(sent.get(1), 0));
        assertEquals(TAG_RAMPA, answer(sent.get(2), 0));
        assertEquals(TAG_RECEPCJA, answer(sent.get(3), 0));
        List<Map<String, String>> beacon = sent.get(4).list("Answers");
        // The beacon report's first three answers are "Rampa", "1" and the battery value from the
        // first sighting. Its first two entries carry the shifted enter and leave times.
        assertEquals(Arrays.asList("Rampa", "1", "87"), Arrays.asList(answer(sent.get(4), 0), answer(sent.get(4), 1), answer(sent.get(4), 2)));
        assertEquals(Global.dateTimeFormat.format(new Date(enter * 1000)), beacon.get(0).get("czasOdpowiedzi"));
        assertEquals(Global.dateTimeFormat.format(new Date(leave * 1000)), beacon.get(1).get("czasOdpowiedzi"));
        assertEquals(main.getString(R.string.end_patroling), answer(sent.get(5), 0));
        assertEquals("Brama zamknieta", answer(sent.get(6), 1));
    }

    @Test
    public void startReportTextMarkedNotApplicableNeedsNoText() {
        Main main = loginToPatrol(true);
        ContentValues notApplicable = new ContentValues();
        notApplicable.put("not_applicable", 1);
        // Marks template field 402 as not applicable directly in the local database, before the
        // report is opened, so the form is built with that setting.
        Global.dataSource.getWritableDatabase().update("kontrola_szablon_pola", notApplicable, "id = ?", new String[]{"402"});
        press(main, "Patrol start");
        InspectionActivity report = app.follow(InspectionActivity.class);
        View text = Global.CurrentInspection.getPointControlFields().get(1).txtComponent;
        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        // The view beside the text field in its parent was clicked, and the report sends with the
        // field left empty; the report finishing shows the send was accepted.
        report.findViewById(R.id.buttonOkSend).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void anAltBeaconIsSeenOnThePatrol() {
        Main main = loginToPatrol(false);
        app.startService(KoiosService.class);
        press(main, "Patrol");
        // This beacon differs from iNode in manufacturer and type code and carries no data field.
        // The visit must still be recorded, keyed by its Bluetooth address.
        Beacon altBeacon = new Beacon.Builder().setBluetoothAddress("C3:00:00:00:00:02").setManufacturer(0x0118)
                .setBeaconTypeCode(0xbeac).setTxPower(-60).setRssi(-60).build();
        BeaconManager radio = BeaconManager.getInstanceForApplication(app.app);
        AppRule.waitFor("beacon seen", () -> {
            radio.deliverScan(Arrays.asList(altBeacon));
            return !PatrolMode.Beacons.isEmpty();
        });
        assertEquals("C3:00:00:00:00:02", PatrolMode.Beacons.get(0).Id);
    }

    @Test
    public void aPointScannedAgainInsideTheDelayIsRefused() {
        Main main = loginToPatrol(false);
        press(main, "Patrol");
        app.scanTag(main, bytes(TAG_RAMPA));
        later(3);
        // The same tag three seconds later is refused with a toast, while a different tag after
        // three more seconds is accepted.
        app.scanTag(main, bytes(TAG_RAMPA));
        assertEquals(main.getString(R.string.ScannedThisPoint), ShadowToast.getTextOfLatestToast());
        later(3);
        app.scanTag(main, bytes(TAG_RECEPCJA));
        // The patrol's start, then each point once
        assertEquals(Arrays.asList("1", "2", "3"), column(awaitInspections(3), "IdPost"));
    }

    @Test
    public void aSeriesOfPhotosIsSentAsOneInspection() throws Exception {
        Main main = loginToPatrol(false);
        // Registering an activity with a filter for ACTION_IMAGE_CAPTURE lets the capture intent
        // resolve. takePhoto then plays that activity's part.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        press(main, "Patrol");
        press(main, "Patrol zdjecia");
        // Photo starts the camera, Next begins a second picture and Send sends the series. Each
        // step acts on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPhoto).performClick();
        takePhoto(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNext).performClick();
        takePhoto(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSend).performClick();
        // The photos are the second inspection, after the patrol start: scheme 6, first answer "2"
        // and two attached images.
        Payload photos = awaitInspections(2).get(1);
        assertEquals("6", photos.get("IdScheme"));
        assertEquals("2", answer(photos, 0));
        assertEquals(2, photos.list("Images").size());

        // The buttons answer again: the patrol ends
        later(5);
        // The press must succeed after the five seconds, and the third inspection is the patrol
        // end.
        press(main, "Patrol");
        assertEquals(main.getString(R.string.end_patroling), answer(awaitInspections(3).get(2), 0));
    }

    /** Plays the camera app: a JPEG written where the app asked, then RESULT_OK. */
    private void takePhoto(Main main) throws Exception {
        // The next started activity is the capture intent, with the output URI the app chose.
        Intent intent = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.norvevia.koios.koiosInspectionsPl.provider", output.getAuthority());
        // The provider's "pictures" path (xml/provider_paths) is the app's external Pictures folder
        assertEquals("pictures", output.getPathSegments().get(0));
        // The URI's last segment names the file, created inside the external Pictures folder that
        // the provider path maps to.
        File file = new File(app.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // A blank 64 by 48 RGB image written with ImageIO gives a readable JPEG at that path.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // No data intent is passed, because the picture already sits in the output file.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointsNearbyAndKnownBeaconsBecomeButtons() {
        // With the adapter off, Main must show the enable Bluetooth button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.prefs().edit().putBoolean("BeaconOnMain", true).commit();
        Main main = app.loginAs("jan", "jan123");
        View enableBt = main.findViewById(R.id.btnEnableBt);
        assertEquals(View.VISIBLE, enableBt.getVisibility());
        enableBt.performClick();
        // The request intent is only recorded. The test turns the adapter on itself, then returns
        // RESULT_OK, after which the button must be hidden.
        Intent request = shadowOf(app.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.GONE, enableBt.getVisibility());

        // At post 1 with 5 m accuracy: posts within 50 + 5 m (1 and 2), then the beacon of post 3
        app.startService(KoiosService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The two nearby posts come first, in this order, and the iNode beacon of post 3 then adds
        // a third button.
        AppRule.waitFor("nearby posts", () -> labels(main).equals(Arrays.asList("Magazyn A - Brama", "Magazyn A - Rampa")));
        BeaconManager.getInstanceForApplication(app.app).deliverScan(Arrays.asList(iNode("C3:00:00:00:00:03", -60, 90)));
        AppRule.waitFor("beacon button", () -> labels(main).size() == 3);
        assertEquals("Biuro B - Recepcja", labels(main).get(2));

        // A tap reports an incident there, or with inspections as the list type inspects it
        press(main, "Biuro B - Recepcja");
        // A tap on the beacon's button opens incident kind choice for point 3; the result is
        // cancelled to get back to Main.
        Intent kinds = shadowOf(app.app).getNextStartedActivity();
        assertEquals(IncidentKindChoiceActivity.class.getName(), kinds.getComponent().getClassName());
        assertEquals(3, kinds.getIntExtra("POINT_ID", 0));
        shadowOf(main).receiveResult(kinds, Activity.RESULT_CANCELED, null);
        // Set on the live settings object rather than in the preferences, so it takes effect on
        // the next tap without a new login.
        Global.AppSettings.BeaconDefaultSchemesLists_Type = "inspections";
        press(main, "Magazyn A - Rampa");
        Intent schemes = shadowOf(app.app).getNextStartedActivity();
        assertEquals(SchemeChoiceActivity.class.getName(), schemes.getComponent().getClassName());
        // With inspections as the type, the tap opens scheme choice instead, passing the point id
        // under ID_POINT.
        assertEquals(2, schemes.getIntExtra("ID_POINT", 0));
    }

    /**
     * Collects the labels of the button list's adapter items, in list order.
     */
    private static List<String> labels(Main main) {
        ListView list = main.findViewById(R.id.lvButtons);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add((String) list.getAdapter().getItem(i));
        return labels;
    }

    private static List<String> column(List<Payload> sent, String name) {
        List<String> values = new ArrayList<>();
        for (Payload p : sent) values.add(p.get(name));
        return values;
    }
}
