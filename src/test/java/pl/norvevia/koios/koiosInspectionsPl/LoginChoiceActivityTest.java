/*
 * Checks LoginChoiceActivity from app start: the panel chosen by the settings, the permission
 * request, and login by the automatic or remembered user. It also covers password login through
 * the server and, with the server failing, against the local employees, refusal of a wrong
 * password, badge login by QR code and NFC tag, and the password reminder. Each test works through
 * AppRule and checks Global.User, the next activity started, and the question types the server
 * recorded.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import pl.norvevia.Common.Global;

/**
 * Issue 6: the app starts at the login screen and logs a user in by password (online through 521,
 * offline against the downloaded employees), by QR or NFC badge, and sends a password reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChoiceActivityTest {
    @Rule
    public AppRule app = new AppRule();

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String dialogText() {
        // Reads the message text of the newest dialog, in which the app shows refusals and
        // answers.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString();
    }

    @Test
    public void startUpShowsThePanelTheSettingsCallFor() {
        // With no server address, the no-settings panel shows instead of the login panel.
        app.prefs().edit().remove("serverAddress").commit();
        // Both permissions are denied, so start-up requests the two of them together.
        shadowOf(app.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        LoginChoiceActivity first = app.startApp();
        assertEquals(View.VISIBLE, visibility(first, R.id.layNoSettings));
        assertEquals(View.GONE, visibility(first, R.id.layLogin));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(first).getLastRequestedPermission().requestedPermissions));
        // The camera granted, the phone state denied: the app closes, as on any denial
        first.onRequestPermissionsResult(LoginChoiceActivity.PERMISSION_REQUEST_RESULT, shadowOf(first).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(first.isFinishing());
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.app).clearNextStartedActivities();
        // Even as the screen finishes, the communication thread is already running and
        // KoiosService has been started.
        assertTrue(Global.communicationService.isAlive());
        assertEquals(KoiosService.class.getName(), shadowOf(app.app).getNextStartedService().getComponent().getClassName());

        // The automatic-login panel logs in with the configured user
        app.prefs().edit().putString("serverAddress", app.server.getBaseUrl() + "koios")
                .putBoolean("AutomaticLogin_Enabled", true).putString("AutomaticLogin_Login", "jan")
                .putString("AutomaticLogin_Password", "jan123").commit();
        LoginChoiceActivity automatic = app.startApp();
        assertEquals(View.VISIBLE, visibility(automatic, R.id.constraintLayoutAutomaticLogin));
        assertEquals("jan", ((TextView) automatic.findViewById(R.id.textViewLogin)).getText().toString());
        // The automatic login goes through without typing; the first sync then leads to the
        // download screen, as employee 7.
        automatic.findViewById(R.id.btnAutomaticLogin).performClick();
        assertEquals(DbSyncActivity.class, app.awaitStarted());
        assertEquals(7, Global.User.IdEmployee);

        // A remembered user is logged in at start
        shadowOf(app.app).clearNextStartedActivities();
        // Automatic login is turned off and remembered credentials are stored, so start-up logs in
        // with no click; the user is polled because login runs off the main thread.
        app.prefs().edit().putBoolean("AutomaticLogin_Enabled", false).putBoolean("rememberMe", true)
                .putString("remUserLogin", "anna").putString("remUserPassword", "anna123").commit();
        app.startApp();
        waitForUser(8);
        assertEquals(DbSyncActivity.class, app.awaitStarted());
    }

    private static void waitForUser(int id) {
        // Waits until the logged-in employee id equals the one given.
        AppRule.waitFor("user " + id, () -> Global.User.IdEmployee == id);
    }

    @Test
    public void passwordLoginOnlineThenOfflineFromTheDownloadedEmployees() {
        Main main = app.loginAs("anna", "anna123");
        assertEquals("Anna Nowak", Global.User.Name);
        assertEquals(1, Global.User.idPosterunku);
        assertTrue(Global.User.AccessInsp && Global.User.AccessInc && Global.User.AccessEvent);
        // After the first login the sync date is set, and that is what sends the next login
        // straight to Main.
        assertTrue(Global.AppSettings.SyncDate > 0);
        // Synced already: the next login asks the server, then goes straight to Main
        AppRule.typeLogin(app.startApp(), "anna", "anna123");
        assertEquals(Main.class, app.awaitStarted());
        // Question 521 is asked once for each of the two logins.
        assertEquals(2, Collections.frequency(app.server.getData().questionTypes(), 521));

        // The server cannot be reached: once the connection is known lost, login goes to the local DB
        app.controller(main).pause().stop().destroy();
        app.server.setFailing(true);
        LoginChoiceActivity login = app.startApp();
        AppRule.typeLogin(login, "anna", "anna123");
        // The first attempt with the failing server only detects that the connection is lost and
        // shows the no-connection text.
        AppRule.waitFor("connection lost", () -> !Global.HasConnection()
                && visibility(login, R.id.txtNoConnection) == View.VISIBLE);
        shadowOf(app.app).clearNextStartedActivities();
        // The id is cleared so that the 8 checked afterwards can only come from the local lookup.
        Global.User.IdEmployee = 0;
        AppRule.typeLogin(login, "anna", "anna123");
        app.follow(Main.class);
        assertEquals(8, Global.User.IdEmployee);
        assertEquals(1, Global.User.idPosterunku);
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginChoiceActivity login = app.startApp();
        AppRule.typeLogin(login, "jan", "zle");
        AppRule.waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.Main_LoginUnknownUser), dialogText());
        assertEquals(0, Global.User.IdEmployee);
        // A refused login starts no activity.
        assertEquals(null, shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void badgeLoginByQrCodeAndByNfcTag() {
        LoginChoiceActivity login = app.startApp();
        login.findViewById(R.id.btnLoginQrCode).performClick();
        ScannerActivity scanner = app.follow(ScannerActivity.class);
        // The scanner is opened in QR-only mode.
        assertEquals("ONLY_QR_CODE_MODE", scanner.getIntent().getStringExtra("SCAN_MODE"));
        // The QR text identifies employee 7, and the result returned to the login screen starts
        // the download.
        AppRule.showQrCode(scanner, "EMP-JAN-7");
        app.returnResult(scanner, login);
        assertEquals(DbSyncActivity.class, app.awaitStarted());
        assertEquals(7, Global.User.IdEmployee);

        shadowOf(app.app).clearNextStartedActivities();
        // A second badge, this time an NFC tag, logs in employee 8.
        app.scanTag(login, new byte[]{0x04, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4, (byte) 0xF5, (byte) 0xA6});
        waitForUser(8);
        assertEquals("Anna Nowak", Global.User.Name);
    }

    @Test
    public void passwordReminderIsSentToTheGivenAddress() {
        LoginChoiceActivity login = app.startApp();
        login.findViewById(R.id.txtPassRemind).performClick();
        PassReminderActivity reminder = app.follow(PassReminderActivity.class);
        ((TextView) reminder.findViewById(R.id.editTextEmail)).setText("jan@demo.example");
        reminder.findViewById(R.id.btnOkPassRemind).performClick();
        app.returnResult(reminder, login);
        AppRule.waitFor("answer", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.pass_remind_sent), dialogText());
        // The reminder sends only question 607, and no login question is asked.
        assertEquals(Arrays.asList(607), app.server.getData().questionTypes());
    }
}
