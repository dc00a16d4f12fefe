/*
 * Checks Main as the user sees it: which pages the pager holds for the user's access flags, the
 * header's GPS icon, map icon and unsent-report counter, the lifetime of beacon listening, log out
 * and app exit. Each test logs in through AppRule, or starts the login screen, then acts on views
 * by id. Results are read through Robolectric's shadows of dialogs, toasts, started activities and
 * broadcasts. The location fix, server failures and the patrol or break state are set up by the
 * tests themselves, largely through Global, PatrolMode and UserActivity statics. The communication
 * service and location updates report asynchronously, so those results are polled.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.ViewPagerAdapter;
import pl.norvevia.Communication.QuestionFactory;

/**
 * Issue 7, Main: the pages the user's rights give, the header (GPS fix, map, reports waiting to be
 * sent), log out back to the login screen (not during a patrol) and exit from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Keeps the class of each page in pager order, so the assertion checks both which pages exist
     * and in what order.
     */
    private static List<Class<?>> pages(Main main) {
        ViewPager pager = main.findViewById(R.id.pager);
        List<Class<?>> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Only the class of each adapter item is kept; the fragment instances themselves are
            // not compared.
            pages.add(((ViewPagerAdapter) pager.getAdapter()).getItem(i).getClass());
        }
        return pages;
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView, and with a
     * NullPointerException if no view has that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view, so header widgets and pager pages are both found.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void pagesFollowTheUsersRights() {
        Main main = app.loginAs("jan", "jan123");
        // With every right granted, six pages are expected, in this fixed order.
        assertEquals(Arrays.asList(IncidentsListFragment.class, ActionsFragment.class, FragmentInspections.class,
                FragmentEventBook.class, FragmentReception.class, FragmentMessages.class), pages(main));
        // After login the pager starts on item 1, the actions page, not on the first page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Jan Kowalski", text(main, R.id.textViewUserName));

        // The four access flags are cleared on the shared user object.
        Global.User.AccessInc = false;
        Global.User.AccessInsp = false;
        Global.User.AccessEvent = false;
        Global.User.AccessRec = false;
        // A new Main is started so its pager is built from the cleared flags: a no-rights page
        // replaces the four restricted pages, and the messages page stays.
        Main none = app.start(Main.class, new Intent(app.app, Main.class));
        assertEquals(Arrays.asList(FragmentNoAccessRights.class, FragmentMessages.class), pages(none));
    }

    @Test
    public void headerShowsTheFixTheMapAndTheReportsWaitingToBeSent() {
        Main main = app.loginAs("jan", "jan123");
        // The service is started after login, so the simulated fix has a running listener to
        // reach.
        app.startService(KoiosService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Waits until the fix lands in Global.
        AppRule.waitFor("fix", () -> Global.LastGPSLocation != null);
        // Idling the main looper for five seconds runs the tasks posted within that span, so the
        // header has had time to switch the icon to gps_ok.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.gps_ok, shadowOf(((ImageView) main.findViewById(R.id.imageViewGPS)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.imageViewGPS).performClick();
        // A short tap shows latitude and longitude as a toast. A long tap opens a dialog whose
        // message includes the accuracy: 5 set above, printed as the float "5.0".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("52.2297, 21.0122"));
        main.findViewById(R.id.imageViewGPS).performLongClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("A: 5.0"));

        main.findViewById(R.id.imageViewMap).performClick();
        // The shadow only records the MapsActivity intent, so the next started activity can be
        // checked without it running.
        assertEquals(MapsActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());

        // A report the server does not take waits in the count and the dialog until it is sent
        app.server.setFailing(true);
        // An empty PointControl is enough, since this part of the test follows the queue count
        // rather than the report's content.
        Global.communicationService.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(new PointControl(), main), true);
        // The counter and the info panel change only after the failed send is reported, hence both
        // waits.
        AppRule.waitFor("count", () -> text(main, R.id.textViewNumberOfIncidentsInspectionsToSend).equals("1"));
        View offline = main.findViewById(R.id.textViewIfnfoPanel);
        AppRule.waitFor("no connection panel", () -> offline.getVisibility() == View.VISIBLE);
        // Tapping the counter opens the reports dialog, whose pending list must hold exactly the
        // one queued report.
        main.findViewById(R.id.textViewNumberOfIncidentsInspectionsToSend).performClick();
        Dialog reports = ShadowDialog.getLatestDialog();
        ListView pending = reports.findViewById(R.id.listViewQuestions);
        assertEquals(1, pending.getAdapter().getCount());
        // A second report queued while the list is open is drawn once the list hears of it
        Global.communicationService.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(new PointControl(), main), true);
        // Growing the list's bounds by one pixel forces a new layout pass, in which the ListView
        // takes up its adapter's new count. Idling then runs the work that pass posted.
        pending.layout(0, 0, pending.getWidth() + 1, pending.getHeight() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pending.getCount());
        app.server.setFailing(false);
        // With the server answering again, ReturnNetworkConnection lets the queue go out. The
        // still-open dialog must then show both reports under sent and none pending, the panel
        // must hide, and the server must hold two inspections.
        Global.communicationService.ReturnNetworkConnection();
        AppRule.waitFor("sent", () -> text(main, R.id.textViewNumberOfIncidentsInspectionsToSend).equals("0"));
        assertEquals(0, ((ListView) reports.findViewById(R.id.listViewQuestions)).getAdapter().getCount());
        assertEquals(2, ((ListView) reports.findViewById(R.id.listViewQuestionsSent)).getAdapter().getCount());
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(2, app.server.getData().inspections().size());
    }

    @Test
    public void aClosedMainHearsNoMoreBeacons() {
        // Beacon listening on Main is switched on in the preferences before login.
        app.prefs().edit().putBoolean("BeaconOnMain", true).commit();
        Main main = app.loginAs("jan", "jan123");
        shadowOf(Looper.getMainLooper()).idle();
        // The first Main is destroyed and a second one started. Exactly one BEACON_REFRESH
        // broadcast after the scan shows that only the living Main reacted; a count of two would
        // come from the destroyed one still listening.
        app.controller(main).pause().stop().destroy();
        app.start(Main.class, new Intent(app.app, Main.class));
        shadowOf(Looper.getMainLooper()).idle();
        BeaconManager.getInstanceForApplication(app.app).deliverScan(Arrays.asList(
                new Beacon.Builder().setBluetoothAddress("C3:00:00:00:00:03").setRssi(-60).build()));
        assertEquals(1, shadowOf(app.app).getBroadcastIntents().stream()
                .filter(intent -> "BEACON_REFRESH".equals(intent.getAction())).count());
    }

    @Test
    public void logOutIsRefusedDuringAPatrolElseReturnsToLogin() {
        Main main = app.loginAs("jan", "jan123");
        // Counting the dialogs shown so far lets an unchanged count prove that the tap during a
        // patrol opened no question at all.
        int dialogs = ShadowDialog.getShownDialogs().size();
        PatrolMode.setActive(true, null, false);
        main.findViewById(R.id.txtViewLogout).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        PatrolMode.setActive(false, null, false);
        // A break begun in this session ends with it
        UserActivity.ActiveBreak = true;
        main.findViewById(R.id.txtViewLogout).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.questionLogout), text(question.getWindow().getDecorView(), R.id.textViewQuestion));
        // Confirming finishes Main, resets the employee id to 0 and ends the break, while the
        // login screen stays open behind it. The system log entry with code 600 reaches the server
        // later, hence the wait.
        question.findViewById(R.id.buttonYes).performClick();
        assertTrue(main.isFinishing());
        assertEquals(0, Global.User.IdEmployee);
        assertFalse(UserActivity.ActiveBreak);
        assertFalse(app.login.isFinishing());
        AppRule.waitFor("log of the logout", () -> app.server.getData().systemLog().stream()
                .anyMatch(log -> log.get("Kod").equals("600")));
    }

    @Test
    public void exitClosesTheApp() {
        // startApp opens the login choice screen, where the same logout button asks whether to
        // close the app.
        LoginChoiceActivity login = app.startApp();
        login.findViewById(R.id.txtViewLogout).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.questionCloseApp), text(question.getWindow().getDecorView(), R.id.textViewQuestion));
        // System.exit is refused here so that the test runs on
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows every other permission check, so exiting is the only
            // thing this manager blocks.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing turns System.exit into an exception the test can catch, with the exit
                // status in its message; "exit 0" below expects status 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            question.findViewById(R.id.buttonYes).performClick();
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally, so later tests run without it even when an
            // assertion above fails.
            System.setSecurityManager(null);
        }
        // Since exit threw, the login screen can only be finishing if finish was called before the
        // exit attempt.
        assertTrue(login.isFinishing());
    }
}
