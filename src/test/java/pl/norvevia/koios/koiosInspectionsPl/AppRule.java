package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.altbeacon.beacon.BeaconManager;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import pl.norvevia.Common.ApplicationStyles;
import pl.norvevia.Common.AutomaticLoginSettings;
import pl.norvevia.Common.BeaconDataManager;
import pl.norvevia.Common.BeaconSettingsClass;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KronosNETCommunication;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PointControlsBuffer.PointControlsBuffer;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.UserClass;
import pl.norvevia.Common.WebSiteOptions;
import pl.norvevia.Communication.CommunicationThread;
import pl.norvevia.Communication.KronosCommunicationThread;
import pl.norvevia.Data.MessageBuffer;
import pl.norvevia.Data.Settings;
import standin.server.StandInServer;

/**
 * The app under Robolectric as its host runs it: the stand-in server on loopback, the settings a
 * user would have made, the app's static state reset around each test, the permissions granted,
 * and the screens followed from the launcher (login, DbSyncActivity, Main).
 */
public class AppRule extends ExternalResource {
    public static final String[] PERMISSIONS = {Manifest.permission.NFC, Manifest.permission.CAMERA,
            Manifest.permission.INTERNET, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    public static final long TIMEOUT = 20000;

    public final StandInServer server = new StandInServer();
    public Application app;
    /** The login screen started last. */
    public LoginChoiceActivity login;
    private final Map<Activity, ActivityController<?>> activities = new LinkedHashMap<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Thread.UncaughtExceptionHandler uncaughtHandler;

    @Override
    protected void before() throws Throwable {
        uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        resetApp();
        server.start(0, 0);
        shadowOf(app).grantPermissions(PERMISSIONS);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        prefs().edit().putString("serverAddress", server.getBaseUrl() + "koios").putString("agencyName", "DEMO")
                .putString("agencyKey", "DEMO-KEY-1").putString("apiAddress", server.getBaseUrl()).commit();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : activities.values()) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the test
            }
        }
        for (ServiceController<?> service : services) service.destroy();
        resetApp();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** KronosNET signals go to the stand-in's receiver. */
    public void kronosSettings() {
        prefs().edit().putBoolean("KronosNET_enable_communication", true)
                .putString("KronosNET_communication_server_address", "127.0.0.1")
                .putInt("KronosNET_communication_server_port", server.getKronosPort())
                .putString("KronosNET_communication_server_hardware_number", "HW-1").commit();
    }

    /** The app's statics back to their first values; the threads of the last test stopped. */
    private void resetApp() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The KronosNET thread ends on its flag, the other on an interrupt
            if (thread instanceof KronosCommunicationThread) setField(thread, "terminated", true);
            if (thread instanceof CommunicationThread) thread.interrupt();
            if (thread instanceof CommunicationThread || thread instanceof KronosCommunicationThread) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (String timer : new String[]{"FTimer", "TimerBeacon", "TimerUserActivity"}) {
            Timer t = (Timer) getStatic(KoiosService.class, timer);
            if (t != null) t.cancel();
        }
        Global.AppSettings = new Settings();
        Global.AppSettings.setGpsDistance(500);
        Global.User = new UserClass();
        if (Global.dataSource != null) Global.dataSource.close();
        Global.dataSource = null;
        Global.communicationService = null;
        Global.kronosCommunicationThread = null;
        Global.styles = new ApplicationStyles();
        Global.BeaconMgr = new BeaconDataManager();
        Global.BeaconSettings = new BeaconSettingsClass();
        Global.pointControlsBuffer = new PointControlsBuffer();
        Global.oldPointControlsBuffer = new ArrayList<>();
        Global.messageBuffer = new MessageBuffer();
        Global.QuiestionaireImages = new ArrayList<>();
        // The file provider keeps its roots, which lie in each test's own folder
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        Global.CurrentInspection = null;
        Global.CurrentMultimediaInspection = null;
        Global.CurrentIncident = null;
        Global.ViewIncident = null;
        Global.IdControl = 0;
        Global.LastGPSLocation = null;
        Global.LastGPSLocationTime = 0;
        Global.GPSList = new ArrayList<>();
        Global.GPSPointList = new ArrayList<>();
        Global.GpsAccuracy = 0;
        Global.GpsReadoutInterval = 15;
        Global.GoogleMapsRouting = false;
        Global.AgencyGoogleMapsKey = "";
        Global.StartDnia.clear();
        Global.StartDnia.set(1970, 0, 1, 6, 0, 0);
        Global.StartNocy.clear();
        Global.StartNocy.set(1970, 0, 1, 22, 0, 0);
        Global.IsLogged = false;
        Global.LockButtons = false;
        Global.NeedSyncDatabase = false;
        Global.CanAutomaticSyncDatabase = false;
        Global.mainHandler = null;
        Global.Password = null;
        Global.setInternetConnection(false);
        Global.setKoiosConnection(true);
        setStatic(Global.APIClientDemoDev.class, "apiService", null);
        setStatic(CustomResources.class, "instance", null);
        setStatic(BeaconManager.class, "sInstance", null);

        // Settings the app reads from the (now empty) preferences, then the session state
        SharedPreferences empty = prefs();
        UserActivity.loadFromPreferences(empty);
        KronosNETCommunication.loadFromPreferences(empty);
        PatrolMode.loadFromPreferences(empty);
        AutomaticLoginSettings.loadFromPreferences(empty);
        WebSiteOptions.loadFromPreferences(empty);
        UserActivity.Clear();
        UserActivity.ActiveBreak = false;
        setStatic(UserActivity.class, "sentIncidentInactivity", false);
        setStatic(UserActivity.class, "sentInspectionInactivity", false);
        PatrolMode.setActive(false, null, false);
        PatrolMode.setStarted(false, null, false);
        PatrolMode.KindScheme = -1;
        PatrolMode.LastReadTag = null;
        PatrolMode.AllowedStarted = false;
        PatrolMode.Beacons.clear();
        setStatic(PatrolMode.class, "BlockButton", false);
        setStatic(PatrolMode.class, "NFCScanPoints", new HashMap<String, Long>());
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        setField(type, null, name, value);
    }

    private static void setField(Object target, String name, Object value) {
        setField(target.getClass(), target, name, value);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- waiting and following the screens

    /** Polls the condition, running what other threads posted to the main looper meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, TIMEOUT);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates, starts and resumes the activity; the rule destroys it after the test. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.put(controller.get(), controller);
        return controller.get();
    }

    /** The launcher activity, as the host starts the app. */
    public LoginChoiceActivity startApp() {
        login = start(LoginChoiceActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return login;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) activities.get(activity);
    }

    /** The activity the app started last, which must be of the given class, brought up. */
    public <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Waits until the app starts an activity and answers its class. */
    public Class<?> awaitStarted() {
        waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        try {
            return Class.forName(shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    public void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The service the app asked for, created and started as the host would; the rule destroys it. */
    public <T extends Service> T startService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<T> controller = Robolectric.buildService(type, intent != null ? intent : new Intent(app, type))
                .create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** Destroys the running services, then starts the given one anew. */
    public <T extends Service> T restartService(Class<T> type) {
        for (ServiceController<?> service : services) service.destroy();
        services.clear();
        return startService(type);
    }

    // ---- login

    /** Types the login and password into the login screen and presses its button. */
    public static void typeLogin(LoginChoiceActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.email)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Runs the started DbSyncActivity to its end and hands its result back to the login screen. */
    public DbSyncActivity sync(LoginChoiceActivity login) {
        DbSyncActivity sync = follow(DbSyncActivity.class);
        waitFor("database download", sync::isFinishing);
        returnResult(sync, login);
        return sync;
    }

    /** From the launcher to Main as the given user, through the database download if it comes. */
    public Main loginAs(String user, String password) {
        LoginChoiceActivity login = startApp();
        typeLogin(login, user, password);
        if (awaitStarted() == DbSyncActivity.class) sync(login);
        return follow(Main.class);
    }

    // ---- QR codes and NFC tags

    /** Holds a QR code with the text before the scanner's camera: one preview frame (NV21). */
    public static void showQrCode(ScannerActivity scanner, String text) {
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
        // The luminance plane (black modules 0, white 255), then the chroma at 128
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(scanner.camera).invokePreviewCallback(frame);
    }

    /** The intent a tag with this id makes when the screen's foreground dispatch catches it. */
    public static Intent tagIntent(String action, byte[] id) {
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Holds a tag to the phone while the activity is in front. */
    public void scanTag(Activity activity, byte[] id) {
        controller(activity).newIntent(tagIntent(NfcAdapter.ACTION_TAG_DISCOVERED, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
