/*
 * Runs KoiosService under Robolectric and checks what reaches the HTTP server, the KronosNET
 * receiver and the screens. The cases covered are GPS fixes filtered by accuracy and distance, the
 * offline alarm and the planned-inspection fetch, inactivity reports and logout, NFC scans queued
 * for KronosNET, system-log entries and agency branding. The service and its senders work on their
 * own threads, so results are polled with AppRule.waitFor against the server's recorded data, read
 * through server(). Tests also read and set static state in Global, UserActivity and PatrolMode
 * directly. They move UserActivity's clocks by reflection rather than waiting real minutes.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PatrolModeBeaconDataItem;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.ReceiverConst;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.KronosCommunicationThread;
import pl.norvevia.Communication.QuestionFactory;
import standin.server.StandInData;

/**
 * Issue 14: the background service under Robolectric. Locations, inactivity, scans and log entries
 * reach the stand-in server and KronosNET receiver; the agency's colours and logo reach the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class KoiosServiceTest {
    /**
     * Seven-byte NFC tag id scanned in several tests; the KronosNET test checks the form in which
     * the receiver gets it.
     */
    private static final byte[] POST_2_TAG = {0x04, (byte) 0xD1, (byte) 0xE2, (byte) 0xF3, (byte) 0xA4, (byte) 0xB5, (byte) 0xC6};

    @Rule
    public AppRule app = new AppRule();

    /**
     * Elapsed-realtime clock of the made-up fixes, in nanoseconds, shared across fix() calls
     * within one test.
     */
    private long fixTime;

    /** A fix a minute after the last one. */
    private Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each call advances the clock by 60_000_000_000 ns, one minute: the first fix is stamped
        // 60 s and the second 120 s, so each fix is newer than the one before.
        location.setElapsedRealtimeNanos(fixTime += 60_000_000_000L);
        location.setLatitude(latitude);
        location.setLongitude(21.0122);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void locate(Location location) {
        // The shadow LocationManager hands the fix to the registered listeners, and idling the
        // main looper runs their callbacks before the caller asserts.
        shadowOf(app.app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StandInData server() {
        return app.server.getData();
    }

    /** Moves one of UserActivity's clocks the given minutes back, as if that long had passed. */
    private static void minutesAgo(String clock, int minutes) throws Exception {
        // The named field is static, hence set(null, ...), and holds Unix seconds: 61 minutes
        // stores now minus 3660.
        Field field = UserActivity.class.getDeclaredField(clock);
        field.setAccessible(true);
        field.set(null, TimeFunctions.GetUnixNowTime() - minutes * 60L);
    }

    @Test
    public void fixesFollowMainsSwitchAndReachTheScreensAndTheReports() {
        // The real service is started after login, so its location listener is the one that
        // receives the fixes.
        Main main = app.loginAs("anna", "anna123");
        app.startService(KoiosService.class);
        locate(fix(52.2297, 5));
        assertEquals(52.2297, Global.LastGPSLocation.getLatitude(), 1e-9);
        assertTrue(shadowOf(app.app).getBroadcastIntents().stream()
                .anyMatch(intent -> ReceiverConst.GPS_REFRESH.equals(intent.getAction())));
        // A fix nearer than half its accuracy to the last one is not taken
        locate(fix(52.22971, 5));
        // A step of 0.00001 degrees of latitude is about 1.1 m, which is under half of the 5 m
        // accuracy (2.5 m), so the last location keeps the first fix.
        assertEquals(52.2297, Global.LastGPSLocation.getLatitude(), 1e-9);
        // Only the fix that was taken is added to the track list.
        assertEquals(1, Global.GPSList.size());
        // The save-control question goes straight into the communication queue, and the report at
        // the server must carry the last taken latitude as text.
        Global.communicationService.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(new PointControl(), main), true);
        AppRule.waitFor("report", () -> server().inspections().size() == 1);
        assertEquals("52.2297", server().inspections().get(0).get("ControlLatitude"));

        // Main closed: no more fixes; Main back: the last known fix at once
        app.controller(main).pause().stop().destroy();
        // Idling lets Main's teardown run before the next fix is offered.
        shadowOf(Looper.getMainLooper()).idle();
        locate(fix(52.2310, 5));
        assertEquals(52.2297, Global.LastGPSLocation.getLatitude(), 1e-9);
        app.start(Main.class, new Intent(app.app, Main.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The fix offered while Main was closed becomes the last location once Main starts again,
        // without any new fix being simulated.
        assertEquals(52.2310, Global.LastGPSLocation.getLatitude(), 1e-9);
    }

    @Test
    public void fixLessAccurateThanTheFilterIsDropped() {
        app.startApp();
        app.startService(KoiosService.class);
        // The filter is set after the service has started, so the check reads the current value
        // for each fix: 50 m is over the limit of 20 and is dropped, while 10 m passes.
        Global.GpsAccuracy = 20;
        locate(fix(52.2297, 50));
        assertNull(Global.LastGPSLocation);
        locate(fix(52.2297, 10));
        assertEquals(10, Global.LastGPSLocation.getAccuracy(), 0);
    }

    /** Counts the tone generators released. */
    @Implements(ToneGenerator.class)
    public static class ReleasedToneGenerator extends ShadowToneGenerator {
        /**
         * The counter is static and outlives a single test, so the test that uses it resets it
         * first.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ReleasedToneGenerator.class)
    public void timersSoundTheAlarmOfflineAndFetchThePlannedInspections() {
        ReleasedToneGenerator.released = 0;
        // The connection check is switched on and the scheduled-task refresh rate is set to "1",
        // so the service's timers fire within the wait.
        app.prefs().edit().putBoolean("check_connection_avail", true).putString("ScheduledTasksRefreshRate", "1").commit();
        app.loginAs("jan", "jan123");
        ConnectivityManager network = app.app.getSystemService(ConnectivityManager.class);
        // With no WiFi and no mobile network info, the device looks offline and the alarm tone
        // sounds.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.startService(KoiosService.class);
        AppRule.waitFor("alarm tone", () -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        // The alarm tone lasts 1500 ms.
        assertEquals(1500, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
        // Its generator is released once the tone has played; the timer thread posts the release
        AppRule.waitFor("tone released", () -> {
            // Each poll moves the main looper's clock on by the tone's length, so a release posted
            // there with a delay runs; polling repeats because the timer thread may post it only
            // later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return ReleasedToneGenerator.released > 0;
        });
        NotificationManager notifications = app.app.getSystemService(NotificationManager.class);
        // Notification 99 reports the planned inspections fetched; the two received must fill the
        // point-controls buffer, and the count ends the text.
        AppRule.waitFor("planned inspections", () -> shadowOf(notifications).getNotification(99) != null);
        assertEquals(2, Global.pointControlsBuffer.getCount());
        assertTrue(shadowOf(notifications).getNotification(99).extras.getString(Notification.EXTRA_TEXT).endsWith(" 2"));
    }

    @Test
    public void aDestroyedServiceNoLongerHearsTheNetworkNorTurnsBeaconVisitsIntoInspections() throws Exception {
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receivers for the connectivity broadcast are counted before the service exists, so a
        // receiver left behind after destroy would raise the count.
        int receivers = shadowOf(app.app).getReceiversForIntent(network).size();
        // buildService drives onCreate and onDestroy directly, with no start command in between.
        Robolectric.buildService(KoiosService.class).create().destroy();
        assertEquals(receivers, shadowOf(app.app).getReceiversForIntent(network).size());
        // A visit long left, which the beacon timer would send within a second
        PatrolModeBeaconDataItem visit = new PatrolModeBeaconDataItem();
        visit.Id = "C3:00:00:00:00:02";
        // Show and leave times far in the past make the visit one that has long ended.
        visit.ShowTime = 1L;
        visit.LeaveTime = 2L;
        PatrolMode.Beacons.add(visit);
        // Sleeping 1.5 s allows at least one beacon-timer run, had the timer outlived the service.
        Thread.sleep(1500);
        assertFalse(visit.Sent);
    }

    /** Inactivity checks on, with two incident and two inspection names to report. */
    private void inactivityChecksWithTwoNamesEach() {
        // Two names of each kind let an index point past the first entry.
        app.prefs().edit().putBoolean("enable_checking_user_activity", true)
                .putString("checking_user_activity_incident_name_generate_1", "Awaria")
                .putString("checking_user_activity_incident_name_generate_2", "Wlamanie")
                .putString("checking_user_activity_inspection_name_generate_1", "Kontrola obiektu")
                .putString("checking_user_activity_inspection_name_generate_2", "Patrol").commit();
    }

    @Test
    public void inactivityIsReportedThenTheUserIsLoggedOut() throws Exception {
        inactivityChecksWithTwoNamesEach();
        Main main = app.loginAs("anna", "anna123");
        app.startService(KoiosService.class);
        // A scanned tag is activity
        minutesAgo("LastUserActivityTime", 61);
        // Scanning a tag counts as activity and must reset the inactivity clock to within one
        // second of now.
        app.scanTag(main, POST_2_TAG);
        Field last = UserActivity.class.getDeclaredField("LastUserActivityTime");
        last.setAccessible(true);
        assertTrue((long) last.get(null) >= TimeFunctions.GetUnixNowTime() - 1);

        // The clock is pushed back again, this time with no scan after it, so the service's check
        // sends one incident and one inspection.
        minutesAgo("LastUserActivityTime", 61);
        AppRule.waitFor("inactivity reports", () -> server().incidents().size() == 1 && server().inspections().size() == 1);
        assertEquals("1", server().incidents().get(0).get("Incident_idRodzaju"));
        assertEquals("1", server().inspections().get(0).get("IdScheme"));
        // Unanswered, they stay at the first names
        assertEquals(0, UserActivity.IndexIncident);
        assertEquals(0, UserActivity.IndexInspection);
        assertFalse(main.isFinishing());

        // Logout has its own clock; past it the service finishes Main, clears the user and writes
        // log code 600, which reaches the server.
        minutesAgo("LastUserActivityTimeToLogout", 91);
        AppRule.waitFor("logout", main::isFinishing);
        assertEquals(0, Global.User.IdEmployee);
        AppRule.waitFor("log of the logout", () -> server().systemLog().stream().anyMatch(log -> log.get("Kod").equals("600")));
    }

    @Test
    public void inactivityIsReportedAfterTheSettingsKeepFewerNames() throws Exception {
        inactivityChecksWithTwoNamesEach();
        app.loginAs("anna", "anna123");
        // Replies moved both to their second names; then the settings keep only the first ones
        UserActivity.IndexIncident = 1;
        UserActivity.IndexInspection = 1;
        app.prefs().edit().remove("checking_user_activity_incident_name_generate_2")
                .remove("checking_user_activity_inspection_name_generate_2").commit();
        // The preferences are reloaded so UserActivity sees one name of each kind, while the
        // indices still point past it.
        UserActivity.loadFromPreferences(app.prefs());
        minutesAgo("LastUserActivityTime", 61);
        // The check is called directly with no service running, and the reports still go out using
        // the first names.
        UserActivity.isTimeoutUserActivity(app.app);
        AppRule.waitFor("inactivity reports", () -> server().incidents().size() == 1 && server().inspections().size() == 1);
        assertEquals("1", server().incidents().get(0).get("Incident_idRodzaju"));
        assertEquals("1", server().inspections().get(0).get("IdScheme"));
    }

    @Test
    public void scannedTagIsSignalledToKronosNetAndKeptUntilDelivered() throws Exception {
        app.kronosSettings();
        // The port is bound and closed at once, so nothing listens there and the send fails,
        // leaving the signal in the local database.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        app.prefs().edit().putInt("KronosNET_communication_server_port", closedPort).commit();
        Main main = app.loginAs("anna", "anna123");
        // The sender thread of this session is kept so that it can be stopped after Main closes.
        KronosCommunicationThread sender = Global.kronosCommunicationThread;
        app.scanTag(main, POST_2_TAG);
        assertEquals(1, Global.dataSource.KronosSignalsGetAll().size());

        // The app closes with the signal undelivered; started again with the receiver reachable, it sends it
        app.controller(main).pause().stop().destroy();
        // The private terminated flag is set and the thread joined for up to 10 s, so the old
        // sender is gone before the next login starts a new one.
        Field terminated = KronosCommunicationThread.class.getDeclaredField("terminated");
        terminated.setAccessible(true);
        terminated.set(sender, true);
        sender.join(10000);
        // This call resets the KronosNET settings, including the port that was pointed at the
        // closed socket.
        app.kronosSettings();
        app.loginAs("anna", "anna123");
        AppRule.waitFor("signal", () -> server().kronosSignals().size() == 1);
        Map<String, String> signal = server().kronosSignals().get(0);
        assertEquals("KO_NFC", signal.get("CODE"));
        assertEquals("HW-1", signal.get("H_NUMBER"));
        assertEquals("04D1E2F3A4B5C6", signal.get("EXTENSION_3"));
        assertEquals("8", signal.get("EXTENSION_4"));
        assertEquals("1", signal.get("EXTENSION_5"));
        // The local row is removed only after delivery, so the wait ends once the sent signal
        // leaves the store.
        AppRule.waitFor("signal removed", () -> Global.dataSource.KronosSignalsGetAll().isEmpty());
    }

    @Test
    public void aKronosNetReceiverThatNeverRepliesIsGivenUpAndTheSignalSentAgain() throws Exception {
        // This socket accepts connections but never replies; a backlog of 5 leaves room for repeat
        // connects.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            app.kronosSettings();
            app.prefs().edit().putInt("KronosNET_communication_server_port", silent.getLocalPort()).commit();
            Main main = app.loginAs("anna", "anna123");
            app.scanTag(main, POST_2_TAG);
            // Each accept waits at most 30 s, so a sender that never reconnects fails the test
            // instead of hanging it.
            silent.setSoTimeout(30000);
            // A second connection means the sender gave up on the first; the signal stays stored
            // all the while.
            try (Socket unanswered = silent.accept(); Socket again = silent.accept()) {
                assertEquals(1, Global.dataSource.KronosSignalsGetAll().size());
            }
        }
    }

    @Test
    public void everyLogEntryIsStoredAndSentToTheServer() {
        app.loginAs("anna", "anna123");
        // Logging in writes a code-500 entry, which is sent for employee 8.
        AppRule.waitFor("log at the server", () -> server().systemLog().stream().anyMatch(log -> log.get("Kod").equals("500")));
        StandInData.Payload sent = server().systemLog().stream().filter(log -> log.get("Kod").equals("500")).findFirst().get();
        assertEquals("8", sent.get("IdEmployee"));
        // The same entry must be in the local systemlog table, with the same date and details as
        // the copy sent.
        try (Cursor row = Global.dataSource.getReadableDatabase().rawQuery(
                "select id_pracownika, data, szczegoly from systemlog where kod = ?", new String[]{"500"})) {
            assertTrue(row.moveToFirst());
            assertEquals(8, row.getInt(0));
            assertEquals(sent.get("Data"), row.getString(1));
            assertEquals("IMEI: " + Global.AppSettings.AgentId, row.getString(2));
            assertEquals(row.getString(2), sent.get("Szczegoly"));
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void agencyColoursAndLogoFromTheServerShowOnTheScreens() {
        LoginChoiceActivity login = app.startApp();
        AppRule.typeLogin(login, "anna", "anna123");
        assertEquals(DbSyncActivity.class, app.awaitStarted());
        int textColour = Color.parseColor("#FFFFFF");
        // The download screen is up before the logo comes (the server answers it under this lock); the logo,
        // of another size than the placeholder at this density, must be set on the UI thread, or Android
        // refuses to lay the screen out again
        DbSyncActivity sync;
        synchronized (app.server.getData()) {
            sync = app.follow(DbSyncActivity.class);
        }
        // The centre pixel must be in the text colour, and no layout may still be pending on the
        // logo view.
        AppRule.waitFor("logo laid out on the download screen", () -> logo(sync).getPixel(24, 24) == textColour
                && !sync.findViewById(R.id.imageViewLogo).isLayoutRequested());
        AppRule.waitFor("database download", sync::isFinishing);
        app.returnResult(sync, login);
        Main main = app.follow(Main.class);
        // Both the header colour and the logo on Main come from the server.
        assertEquals(Color.parseColor("#1F3A5F"), ((ColorDrawable) main.findViewById(R.id.appHeader).getBackground()).getColor());
        assertEquals(48, logo(main).getWidth());
        assertEquals(textColour, logo(main).getPixel(24, 24));
    }

    private static Bitmap logo(Activity screen) {
        // Fails with a ClassCastException if the view holds anything other than a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap();
    }
}
