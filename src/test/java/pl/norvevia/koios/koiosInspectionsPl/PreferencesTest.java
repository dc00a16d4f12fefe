/*
 * Drives the settings screen through Robolectric: each test clicks a preference by its key, fills
 * the dialog that opens, closes it, and then checks either the shared preferences or the static
 * configuration fields the app reads. The helpers all rely on ShadowDialog.getLatestDialog being
 * the dialog the last click showed, so each must be called right after that click. The tests cover
 * editing settings and returning to the login screen, the settings password, the KronosNET and
 * user-activity dialogs, and a configuration shared as a QR code and as text, then loaded after
 * the preferences are cleared.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.WebSiteOptions;
import standin.server.StandInServer;

/**
 * Issue 13: the settings screen behind its password, its dialogs, and the configuration shared as a
 * code (QR or text) and loaded on another install.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Finds the fragment in R.id.fragmentPreferences, clicks the preference with this key and
     * returns the newest dialog; if the click shows no dialog, whatever dialog was shown before
     * comes back instead.
     */
    private static Dialog open(Preferences settings, String key) {
        KoiosPreferenceFragment screen = (KoiosPreferenceFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentPreferences);
        screen.findPreference(key).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * findViewById gives null when the dialog has no view with this id, so a wrong id fails here
     * with a NullPointerException rather than at an assert.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void switchOn(Dialog dialog, int id) {
        ((Switch) dialog.findViewById(id)).setChecked(true);
    }

    /**
     * Clicks the settings entry on the login screen and submits the password in the dialog it
     * shows; the caller checks whether the settings opened.
     */
    private static void enterSettingsPassword(LoginChoiceActivity login, String password) {
        login.findViewById(R.id.txtViewConfig).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.editTextPassword, password);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void settingsEditedOnTheScreenChangeWhatTheAppDoes() throws Exception {
        // A second server lets the test tell which server the automatic login reached, through
        // question type 521 found in its data and not in the rule's own server.
        StandInServer other = new StandInServer();
        other.start(0, 0);
        try {
            // Stored before the app starts, so the settings entry asks for this password.
            app.prefs().edit().putString("settings_password", "1234").commit();
            LoginChoiceActivity login = app.startApp();
            enterSettingsPassword(login, "1234");
            // follow takes the Preferences activity the right password started; login is paused as
            // it would be behind it.
            Preferences settings = app.follow(Preferences.class);
            app.controller(login).pause();
            // The server address is set on the preference itself; the second server's base URL
            // plus "koios" is where the later automatic login must go.
            KoiosPreferenceFragment screen = (KoiosPreferenceFragment) settings.getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentPreferences);
            ((EditTextPreference) screen.findPreference("serverAddress")).setText(other.getBaseUrl() + "koios");

            Dialog dialog = open(settings, "automatic_login");
            switchOn(dialog, R.id.switchAutomaticLogin);
            type(dialog, R.id.editTextLogin, "jan");
            type(dialog, R.id.editTextPassword, "jan123");
            dialog.findViewById(R.id.buttonClose).performClick();
            // The port typed is the second server's Kronos port, which the assert on
            // KronosNETCommunication.ServerPort expects back.
            dialog = open(settings, "kronosNET_communication");
            switchOn(dialog, R.id.switchKronosNETConnection);
            type(dialog, R.id.editTextServerAddress, "127.0.0.1");
            type(dialog, R.id.editTextServerPort, String.valueOf(other.getKronosPort()));
            type(dialog, R.id.editTextHardwareNumber, "HW-9");
            dialog.findViewById(R.id.buttonClose).performClick();
            dialog = open(settings, "patrolmode");
            switchOn(dialog, R.id.switchPatrolMode);
            type(dialog, R.id.editTextStartTemplate, "Patrol start");
            dialog.findViewById(R.id.buttonClose).performClick();
            dialog = open(settings, "ShowWebSite");
            switchOn(dialog, R.id.switchShowWebSite);
            type(dialog, R.id.editTextWebSite, "http://127.0.0.1/mapa");
            dialog.findViewById(R.id.buttonClose).performClick();
            // This dialog is confirmed with btnOk, unlike the others, which close with
            // buttonClose.
            dialog = open(settings, "set_settings_password");
            type(dialog, R.id.editTextPassword, "4321");
            dialog.findViewById(R.id.btnOk).performClick();

            // Settings closes, its result goes to login and login resumes; the static fields are
            // checked only after that.
            settings.onBackPressed();
            app.returnResult(settings, login);
            app.controller(login).resume();
            assertTrue(KronosNETCommunication.Enabled);
            assertEquals(other.getKronosPort(), KronosNETCommunication.ServerPort);
            assertEquals("HW-9", KronosNETCommunication.HardwareNumber);
            assertTrue(PatrolMode.Enabled);
            assertEquals("Patrol start", PatrolMode.StartTemplate);
            assertTrue(WebSiteOptions.Enabled);
            assertEquals("http://127.0.0.1/mapa", WebSiteOptions.WebSite);
            assertEquals("4321", app.prefs().getString("settings_password", ""));

            // The login screen offers the automatic login, which goes to the new server address
            assertEquals(View.VISIBLE, login.findViewById(R.id.constraintLayoutAutomaticLogin).getVisibility());
            // The login goes to DbSyncActivity, and the second server's data holds 521 while the
            // rule's server has none, showing the edited address was used.
            login.findViewById(R.id.btnAutomaticLogin).performClick();
            assertEquals(DbSyncActivity.class, app.awaitStarted());
            assertTrue(other.getData().questionTypes().contains(521));
            assertFalse(app.server.getData().questionTypes().contains(521));
        } finally {
            other.stop();
        }
    }

    @Test
    public void kronosDialogClosedWithoutAPortKeepsTheSavedOne() {
        // Saves KronosNET settings whose port is the rule server's Kronos port.
        app.kronosSettings();
        Preferences settings = app.start(Preferences.class, new Intent(app.app, Preferences.class));
        Dialog dialog = open(settings, "kronosNET_communication");
        // An empty port must leave the saved port as it was, while the hardware number typed in
        // the same dialog is still saved.
        type(dialog, R.id.editTextServerPort, "");
        type(dialog, R.id.editTextHardwareNumber, "HW-2");
        dialog.findViewById(R.id.buttonClose).performClick();
        assertEquals("HW-2", KronosNETCommunication.HardwareNumber);
        assertEquals(app.server.getKronosPort(), KronosNETCommunication.ServerPort);
    }

    @Test
    public void wrongSettingsPasswordKeepsTheSettingsClosed() {
        // Wrong password: a toast says so, the password dialog stays open and no activity is
        // started.
        app.prefs().edit().putString("settings_password", "1234").commit();
        LoginChoiceActivity login = app.startApp();
        enterSettingsPassword(login, "0000");
        assertEquals(login.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void userActivityDialogEditsWhatUserActivityReads() {
        // Started directly, so no password step applies here.
        Preferences settings = app.start(Preferences.class, new Intent(app.app, Preferences.class));
        Dialog dialog = open(settings, "checking_user_activity");
        switchOn(dialog, R.id.switchCheckingUserActivity);
        type(dialog, R.id.editTextMaxInactivityTime, "5");
        type(dialog, R.id.editTextLogoutAfterInactivityTime, "7");
        type(dialog, R.id.editTextInspectionNameBeginBreak, "Patrol start");
        // The incident names are edited in a nested dialog; editText1 and editText3 are filled and
        // editText2 left empty, so the summary lists only the two names, each followed by a
        // newline: "Awaria\nWlamanie\n".
        dialog.findViewById(R.id.buttonEditIncidentList).performClick();
        Dialog names = ShadowDialog.getLatestDialog();
        type(names, R.id.editText1, "Awaria");
        type(names, R.id.editText3, "Wlamanie");
        names.findViewById(R.id.buttonClose).performClick();
        assertEquals("Awaria\nWlamanie\n", ((TextView) dialog.findViewById(
                R.id.textViewIncidentNameGenerateAfterInactivityTime)).getText().toString());
        dialog.findViewById(R.id.buttonClose).performClick();

        // The saved values are read back: "5" and "7" typed as text come out as ints 5 and 7, and
        // the list holds two names, without the empty slot.
        UserActivity.loadFromPreferences(app.prefs());
        assertTrue(UserActivity.enable_checking_user_activity);
        assertEquals(5, UserActivity.checking_user_activity_max_inactivity_time);
        assertEquals(7, UserActivity.checking_user_logout_after_inactive_time);
        assertEquals("Patrol start", UserActivity.checking_user_activity_inspection_name_to_begin_break);
        assertEquals(Arrays.asList("Awaria", "Wlamanie"), UserActivity.checking_user_activity_incidents_name_generate);
    }

    @Test
    public void configurationSharedAsQrCodeIsLoadedOnAFreshInstall() throws Exception {
        // The same value is set as the server's encryption password and as the "encryptionKey"
        // preference.
        app.server.setEncryptionPassword("tajne");
        app.kronosSettings();
        app.prefs().edit().putString("encryptionKey", "tajne").putString("readTypeList", "qr")
                .putString("PatrolMode_StartTemplate", "Patrol start")
                .putString("checking_user_activity_max_inactivity_time", "15").putBoolean("AutomaticLogin_Enabled", true)
                .putString("AutomaticLogin_Login", "jan").putString("AutomaticLogin_Password", "jan123").commit();
        // A snapshot of every preference before the sharing; after loading, each of these keys
        // must come back with the same value.
        Map<String, Object> shared = new TreeMap<>(app.prefs().getAll());
        // Logging in fills the local database, which must be empty again once the configuration is
        // loaded.
        app.loginAs("jan", "jan123");
        Preferences settings = app.start(Preferences.class, new Intent(app.app, Preferences.class));
        Dialog dialog = open(settings, "share_configuration");
        // The code as the dialog shows it, read back from its QR image
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageViewQrCode)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row with a stride of its width; PURE_BARCODE
        // tells ZXing the image holds only the code, as a generated bitmap does.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        // Copy must put the same text the QR image encodes on the clipboard.
        dialog.findViewById(R.id.buttonCopy).performClick();
        assertEquals(code, app.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.buttonQrCode).performClick();
        String saved = ShadowToast.getTextOfLatestToast().substring(settings.getString(R.string.saved_qrcode_in).length());
        assertTrue(new File(saved.replace("file://", "")).length() > 0);

        // Another phone: no settings yet; its load button goes straight to the scanner
        app.prefs().edit().clear().commit();
        LoginChoiceActivity login = app.startApp();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layNoSettings).getVisibility());
        // Drops the activities startApp started, so follow sees only what the load button starts.
        shadowOf(app.app).clearNextStartedActivities();
        login.findViewById(R.id.btnLoadSettings).performClick();
        app.controller(login).pause();
        // The button starts Preferences, which starts the scanner with FROM_CONFIG set to true.
        Preferences loading = app.follow(Preferences.class);
        ScannerActivity scanner = app.follow(ScannerActivity.class);
        assertTrue(scanner.getIntent().getBooleanExtra("FROM_CONFIG", false));
        // The scanned code's result goes back to Preferences, which shows the success text in an
        // info dialog.
        AppRule.showQrCode(scanner, code);
        app.returnResult(scanner, loading);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(loading.getString(R.string.Preferences_SettingsLoadedSuccessfully),
                ((TextView) info.findViewById(R.id.textViewText)).getText().toString());
        // The info dialog is dismissed through its buttonAddImage view.
        info.findViewById(R.id.buttonAddImage).performClick();
        app.returnResult(loading, login);
        app.controller(login).resume();

        // Only keys from the snapshot are checked; keys that the loading adds are not.
        for (Map.Entry<String, Object> setting : shared.entrySet()) {
            assertEquals(setting.getKey(), setting.getValue(), app.prefs().getAll().get(setting.getKey()));
        }
        // The local database went with the old settings: the next login downloads it again
        assertEquals(0, Global.dataSource.get_pracownicy_login("jan", "jan123").getCount());
        assertEquals(View.VISIBLE, login.findViewById(R.id.constraintLayoutAutomaticLogin).getVisibility());
        login.findViewById(R.id.btnAutomaticLogin).performClick();
        assertEquals(DbSyncActivity.class, app.awaitStarted());
    }

    @Test
    public void unreadableConfigurationKeyChangesNothing() {
        Preferences settings = app.start(Preferences.class, new Intent(app.app, Preferences.class));
        // Snapshot taken before the key is entered; the error path must leave it equal.
        Map<String, ?> before = app.prefs().getAll();
        Dialog dialog = open(settings, "set_settings_key");
        // A text that the app cannot load as a configuration.
        type(dialog, R.id.editTextSettingsKey, "bm90IGEgY29uZmlndXJhdGlvbg==");
        dialog.findViewById(R.id.btnOk).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.Preferences_ErrorDuringSettingsLoad),
                ((TextView) info.findViewById(R.id.textViewText)).getText().toString());
        info.findViewById(R.id.buttonAddImage).performClick();
        // After the error, the settings screen stays open and every preference is unchanged.
        assertFalse(settings.isFinishing());
        assertEquals(before, app.prefs().getAll());
    }
}
