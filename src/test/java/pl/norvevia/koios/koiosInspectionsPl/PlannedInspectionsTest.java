/*
 * Exercises the planned inspections page of Main against the test server: loading the plan, the
 * service's periodic refresh, the notification and confirmation dialogs for new entries, opening
 * an entry online and offline, removing it once sent, and the route map. janWithPlan logs in and
 * waits for a given row count. It fills the main and list fields that row, rows and pullToRefresh
 * then read, so each test calls it first. Dialogs and the notification are read through
 * Robolectric shadows, and every asynchronous result is polled.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pl.norvevia.Common.Global;
import pl.norvevia.Communication.QuestionFactory;

/**
 * Issue 10, planned inspections: the plan of the logged user from the REST stand-in, refreshed by
 * the service at the settings' rate, notified and confirmed when new, opened through 505 (or from
 * the local plan offline) into InspectionActivity, gone once sent, and shown on the route map.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannedInspectionsTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Both fields are set by janWithPlan and stay null until it runs.
     */
    private Main main;
    private ListView list;

    /** Jan logged in, his plan (345 and 346 in the stand-in) loaded into the inspections page. */
    private void janWithPlan(int rows) {
        main = app.loginAs("jan", "jan123");
        list = main.findViewById(R.id.lvInspections);
        // Waits until the adapter exists and holds exactly rows entries, so an empty plan is
        // waited for with 0.
        AppRule.waitFor("plan", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /** The user pulls the list down; the spinner stops once the plan came. */
    private void pullToRefresh() throws ReflectiveOperationException {
        // The inspections list sits directly inside the swipe layout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The listener has no public getter, so reflection reads the private field and calls
        // onRefresh directly, the same call a pull makes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Returning only once the spinner has stopped means the refresh has ended, whether or not
        // a plan came.
        AppRule.waitFor("refresh", () -> !swipe.isRefreshing());
    }

    private View row(int index, int id) {
        // Builds a fresh row view with no recycled view, so the child lookups see the adapter's
        // current data.
        return list.getAdapter().getView(index, null, list).findViewById(id);
    }

    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add((String) list.getAdapter().getItem(i));
        return labels;
    }

    private static List<String> confirmations() {
        List<String> texts = new ArrayList<>();
        // getShownDialogs lists every dialog shown so far. Only those with a textPost view that
        // are still showing count as open confirmations.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView post = dialog.findViewById(R.id.textPost);
            if (post != null && dialog.isShowing()) texts.add(post.getText().toString());
        }
        return texts;
    }

    private Notification newInspections() {
        // Returns null until the app posts a notification under id 99.
        return shadowOf(app.app.getSystemService(NotificationManager.class)).getNotification(99);
    }

    @Test
    public void planOfTheUserIsRefreshedByTheServiceAtTheSettingsRate() {
        // The refresh rate is written before login and before the service starts.
        app.prefs().edit().putString("ScheduledTasksRefreshRate", "1").commit();
        janWithPlan(2);
        assertTrue(rows().get(0).contains("Rampa") && rows().get(1).contains("Recepcja"));

        // The dispatcher plans one more; the service's next fetch brings it to the page
        app.server.getData().addPlanned(348, 1, 1, 7, -5);
        // The entry is added before the service starts, and the service's fetch must bring it in
        // as the last row.
        app.startService(KoiosService.class);
        AppRule.waitFor("the new inspection", () -> list.getAdapter().getCount() == 3);
        assertTrue(rows().get(2).contains("Brama"));
    }

    @Test
    public void newInspectionsAreNotifiedAndConfirmedOnce() {
        janWithPlan(2);
        AppRule.waitFor("notification", () -> newInspections() != null);
        CustomResources texts = CustomResources.getInstance(main);
        // The notification text is the message followed by the number of new entries, here 2.
        assertEquals(texts.newInspectionMsg + " 2", newInspections().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AppRule.waitFor("confirmations", () -> confirmations().size() == 2);
        assertTrue(confirmations().get(0).startsWith("345: Magazyn A Rampa (Kontrola obiektu)"));
        // Pressing buttonAddImage on each confirmation dialog confirms that entry.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.textPost) != null) dialog.findViewById(R.id.buttonAddImage).performClick();

        // Confirmed ones do not come again when Main returns to the front
        app.controller(main).pause().resume();
        // Zero covers both the dialogs closed above and any new ones the resume might raise.
        assertEquals(0, confirmations().size());
    }

    @Test
    public void plannedInspectionOpensFromTheServerOrOfflineAndGoesOnceSent() throws Exception {
        janWithPlan(2);
        // The row's button opens control 345 with its 14 fields loaded.
        row(0, R.id.listViewButton).performClick();
        assertEquals(InspectionActivity.class, app.awaitStarted());
        assertEquals(345, Global.IdControl);
        assertEquals(14, Global.CurrentInspection.getPointControlFields().size());
        app.follow(InspectionActivity.class);

        // Sent as InspectionActivity sends it: the server marks it done, the page drops it
        Global.communicationService.AddQuestion(QuestionFactory.CreateQuestionFrameSaveControl(Global.CurrentInspection, Global.mainHandler), true);
        // Once the server has the report, the page drops the row, and the refresh below must not
        // bring it back.
        AppRule.waitFor("sent", () -> list.getAdapter().getCount() == 1);
        assertEquals("345", app.server.getData().inspections().get(0).get("IdControl"));
        pullToRefresh();
        assertEquals(1, list.getAdapter().getCount());

        // Offline the details come from the local plan and database
        Global.setInternetConnection(false);
        // Pulled down offline, the spinner stops though no plan comes
        pullToRefresh();
        // Cleared so that the wait sees only the inspection built from the local data.
        Global.CurrentInspection = null;
        row(0, R.id.listViewButton).performClick();
        AppRule.waitFor("offline inspection", () -> Global.CurrentInspection != null);
        // The remaining row opens control 346, with the same 14 fields.
        assertEquals(346, Global.IdControl);
        assertEquals(14, Global.CurrentInspection.getPointControlFields().size());
        assertEquals(InspectionActivity.class, app.awaitStarted());
    }

    @Test
    public void routeMapShowsThePlannedPost() {
        janWithPlan(2);
        // The row's map button is shown, and a tap on it opens MapRouteActivity.
        assertEquals(View.VISIBLE, row(0, R.id.layButtonMap).getVisibility());
        row(0, R.id.listViewButtonMap).performClick();
        assertEquals(MapRouteActivity.class, app.awaitStarted());
        MapRouteActivity route = app.follow(MapRouteActivity.class);
        // A one-element array lets the map callback hand the map back from the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppRule.waitFor("map", () -> map[0] != null);
        Marker post = map[0].getMarkers().get(0);
        assertEquals("Magazyn A", post.getTitle());
        // The marker must sit at the post's coordinates, and the camera must be centred on the
        // same latitude.
        assertEquals(52.22985, post.getPosition().latitude, 1e-6);
        assertEquals(21.01245, post.getPosition().longitude, 1e-6);
        assertEquals(52.22985, map[0].getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void emptyPlanShowsNoRowsAndNoNotification() throws Exception {
        // Both planned ids are answered under 551 before login, and the plan then loads empty.
        for (String id : new String[]{"345", "346"})
            app.server.getData().answer(551, "<IdControl>" + id + "</IdControl><InternalId>" + id + "</InternalId>", "DEMO");
        janWithPlan(0);
        pullToRefresh();
        assertEquals(0, list.getAdapter().getCount());
        // With no rows, no notification under id 99 and no confirmation dialog may appear.
        assertNull(newInspections());
        assertEquals(0, confirmations().size());
    }
}
