/*
 * Exercises incident reporting, listing, viewing and status changes end to end against the test
 * server, plus two unit checks: row colours in the incident adapter and parsing of the incidents
 * list answer. Helpers find pages in Main's ViewPager, press buttons in list adapters, strip dates
 * from list labels, reach the questionnaire's answer widgets through Global.CurrentIncident and
 * obtain the GoogleMap asynchronously. The camera is played by registering a capture activity and
 * writing a JPEG to the file the app asked for, and positions are chosen by long clicks on the
 * map. Each step passes results back with app.returnResult before app.follow picks up the next
 * activity, and assertions read what the server received or what the list shows after a refresh.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.IncidentButton;
import pl.norvevia.Common.PointControlsBuffer.IncidentsList;
import pl.norvevia.Common.ViewPagerAdapter;
import standin.server.StandInData;

/**
 * Issue 11, incidents: report one (kind, description, answers, photo, position), from the map too,
 * list them, view one and change its status and comment.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Returns the first adapter item that is an instance of the type, which makes the unchecked
     * cast hold; with no match the test fails with the page's class name.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Main main, Class<T> type) {
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; i < pages.getCount(); i++) if (type.isInstance(pages.getItem(i))) return (T) pages.getItem(i);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Presses the list's button whose label contains the text. */
    private static void press(ListView list, String text) {
        // The first item whose toString contains the text wins; its row is built fresh through
        // getView, the row button clicked, and the main looper idled so work posted by the click
        // runs before returning.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.listViewButton).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The list's labels without their last line (the date). */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // The pattern removes the final newline and everything after it, so "Magazyn A -
        // Brama\nWlamanie\nNowy\n" followed by a date becomes "Magazyn A - Brama\nWlamanie\nNowy";
        // a label without a newline stays as it is.
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(list.getAdapter().getItem(i).toString().replaceAll("\\n[^\\n]*$", ""));
        return labels;
    }

    /** The answer view the questionnaire made for the incident's field. */
    private static View field(int index) {
        // The index is the field's position in getPointControlFields of the current incident.
        return Global.CurrentIncident.getPointControlFields().get(index).valComponent;
    }

    private static GoogleMap map(FragmentActivity activity) {
        // getMapAsync reports the map through a callback, so a one-element array carries it out of
        // the lambda and waitFor polls until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppRule.waitFor("map", () -> map[0] != null);
        return map[0];
    }

    /** The list page pulled down: it asks the stand-in again and shows what comes back. */
    private static ListView pullList(Main main) {
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private listener is fetched by reflection and called directly; the spinner going off
        // marks the reload as done.
        IncidentsListFragment list = page(main, IncidentsListFragment.class);
        SwipeRefreshLayout pull = list.getView().findViewById(R.id.layMainRoute);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        AppRule.waitFor("list", () -> !pull.isRefreshing());
        return list.getView().findViewById(R.id.layButtons);
    }

    /** New incident on the actions page of a user with a fixed post, the kind chosen. */
    private IncidentActivity newIncident(Main main, String kind) {
        // Presses the new-incident button, chooses the kind by label and returns the choice to
        // Main, which must then start IncidentActivity.
        page(main, ActionsFragment.class).getView().findViewById(R.id.btnNewIncident).performClick();
        IncidentKindChoiceActivity kinds = app.follow(IncidentKindChoiceActivity.class);
        press(kinds.findViewById(R.id.listViewKindChoice), kind);
        app.returnResult(kinds, main);
        return app.follow(IncidentActivity.class);
    }

    @Test
    public void reportedIncidentIsSentAndShowsInTheList() throws Exception {
        Main main = app.loginAs("anna", "anna123");
        IncidentActivity report = newIncident(main, "Wlamanie");

        ((EditText) ((ViewGroup) report.findViewById(R.id.linearLayoutControlFields)).getChildAt(1)).setText("Wybita szyba");
        ((EditText) field(0)).setText("Szyba w bramie");
        ((RadioGroup) field(2)).getChildAt(0).performClick();

        // The photo: the test plays the camera app, which writes a JPEG where it is told
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        // The package manager has to resolve a camera for the capture intent; registering the
        // component and an IMAGE_CAPTURE filter with the DEFAULT category provides one.
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // Field 1 is the photo field; its dialog's photo button starts the capture, which the
        // shadow records instead of launching.
        field(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPhoto).performClick();
        Intent capture = shadowOf(app.app).getNextStartedActivity();
        // The provider's "pictures" path is the app's external pictures folder
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 40 by 30 JPEG goes to the file named by the Uri's last segment, and the OK result is
        // sent with no data because the app reads the file it named.
        try (OutputStream out = new FileOutputStream(new File(app.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(report).receiveResult(capture, Activity.RESULT_OK, null);

        // The position chosen on the map
        report.findViewById(R.id.imageViewMap).performClick();
        MapIncidentActivity position = app.follow(MapIncidentActivity.class);
        // A long click at these coordinates is the chosen incident position, later sent as text.
        map(position).longClick(new LatLng(52.2299, 21.0125));
        // The screen closes half a second later, once the marker is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        app.returnResult(position, report);

        // The send button finishes the form at once; the upload happens afterwards, so the test
        // waits until the server holds one incident.
        report.findViewById(R.id.buttonOkSend).performClick();
        assertTrue(report.isFinishing());
        app.returnResult(report, main);
        AppRule.waitFor("incident", () -> app.server.getData().incidents().size() == 1);
        StandInData.Payload sent = app.server.getData().incidents().get(0);
        // Kind and post go out as ids rather than names, and the latitude keeps the digits of the
        // long-clicked point.
        assertEquals("2", sent.get("Incident_idRodzaju"));
        assertEquals("1", sent.get("Incident_idPosterunku"));
        assertEquals("Wybita szyba", sent.get("Incident_Description"));
        assertEquals("52.2299", sent.get("ControlLatitude"));
        assertEquals("Szyba w bramie", sent.list("Answers").get(0).get("QuestionAnswer"));
        // The first radio option was clicked and is sent as "1"; answers keep field order, so the
        // text answer is at index 0.
        assertEquals("1", sent.list("Answers").get(2).get("QuestionAnswer"));
        assertEquals(1, sent.list("Images").size());
        // The success is confirmed by any posted notification whose title equals the app's
        // added-successfully title.
        String saved = CustomResources.getInstance(main).incidentDataSuccessfullyAddedTitle;
        AppRule.waitFor("notification", () -> shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().anyMatch(n -> saved.equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // The list page, pulled down, shows it as the stand-in numbered it
        assertTrue(labels(pullList(main)).contains("Magazyn A - Brama\nWlamanie\nNowy"));
    }

    @Test
    public void longPressOnTheMapReportsAnIncidentThere() {
        Main main = app.loginAs("jan", "jan123");
        main.findViewById(R.id.imageViewMap).performClick();
        MapsActivity maps = app.follow(MapsActivity.class);
        GoogleMap map = map(maps);
        // Two markers are expected for the logged-in user's objects; a marker's tag carries the
        // object number.
        assertEquals(2, map.getMarkers().size());
        // Magazyn A (object 1) has two posts, offered in a dialog
        for (Marker marker : map.getMarkers()) if (marker.getTag().equals(1)) map.clickMarker(marker);
        ListView posts = ShadowDialog.getLatestDialog().findViewById(R.id.lvPoints);
        // Position 1 in the post dialog picks the second post, which the name label must then
        // show.
        posts.performItemClick(null, 1, 1);
        assertEquals("Rampa", ((TextView) maps.findViewById(R.id.textViewPostName)).getText().toString());

        // The long click places the incident marker at that point.
        map.longClick(new LatLng(52.2301, 21.0131));
        // A tap on the placed marker leaves the post chosen
        map.clickMarker(map.getMarkers().get(0));
        // Rampa has one kind, which the choice takes at once
        app.returnResult(app.follow(IncidentKindChoiceActivity.class), maps);
        IncidentActivity report = app.follow(IncidentActivity.class);
        ((EditText) field(0)).setText("Brak oswietlenia");
        report.findViewById(R.id.buttonOkSend).performClick();
        app.returnResult(report, maps);
        AppRule.waitFor("incident", () -> app.server.getData().incidents().size() == 1);
        StandInData.Payload sent = app.server.getData().incidents().get(0);
        // Kind 1 and post 2 confirm the only kind of the chosen post; both coordinates go out as
        // typed text.
        assertEquals("1", sent.get("Incident_idRodzaju"));
        assertEquals("2", sent.get("Incident_idPosterunku"));
        assertEquals("52.2301", sent.get("ControlLatitude"));
        assertEquals("21.0131", sent.get("ControlLongitude"));
    }

    @Test
    public void statusAndCommentChangedInTheAppReachTheStandIn() {
        Main main = app.loginAs("jan", "jan123");
        ListView list = pullList(main);
        // The row whose label contains the post name opens the incident view.
        press(list, "Rampa");
        // Turned while open, the incident is shown again
        Incident incident = app.controller(app.follow(Incident.class)).recreate().get();
        assertEquals(incident.getString(R.string.inc_NumerMessage, "1"), ((TextView) incident.findViewById(R.id.layIncidentNumber)).getText().toString());
        assertEquals("Cieknaca rura przy rampie", ((TextView) incident.findViewById(R.id.layIncidentDescr)).getText().toString());
        Spinner status = incident.findViewById(R.id.spinStatus);
        // The spinner starts on the incident's current status; index 2 picks the third status, the
        // one the list label expects.
        assertEquals("W toku", status.getSelectedItem());
        status.setSelection(2);
        ((EditText) incident.findViewById(R.id.layIncidentComment)).setText("Naprawiono");
        incident.findViewById(R.id.buttonOk).performClick();
        app.returnResult(incident, main);

        // The same ListView is read again, so it passes only if returning to Main reloads the
        // list.
        AppRule.waitFor("list again", () -> labels(list).contains("Magazyn A - Rampa\nAwaria\nZamkniety"));
        // The typed comment is stored by the server under the Incident_komentarz key of the first
        // update.
        assertEquals("Naprawiono", app.server.getData().incidentUpdates().get(0).get("Incident_komentarz"));
    }

    @Test
    public void mapWithoutPermittedPostsOrFixOpensEmpty() {
        Main main = app.loginAs("jan", "jan123");
        // With every row of obiekty_inspektorzy removed, no post is permitted and the map must
        // show no markers.
        Global.dataSource.getWritableDatabase().delete("obiekty_inspektorzy", null, null);
        main.findViewById(R.id.imageViewMap).performClick();
        assertEquals(0, map(app.follow(MapsActivity.class)).getMarkers().size());
    }

    @Test
    public void eachIncidentRowKeepsTheColourOfItsKind() {
        // The adapter is built directly with a themed context and two kinds with distinct colours.
        ListView list = new ListView(new ContextThemeWrapper(app.app, R.style.AppBaseTheme));
        IncidentsButtonAdapter rows = new IncidentsButtonAdapter(new ArrayList<>(Arrays.asList(new IncidentButton("1", "Awaria", true, 0, "#D32F2F"),
                new IncidentButton("2", "Wlamanie", true, 0, "#7B1FA2"))), null, 4);
        // The second row is built after the first, so the check shows whether building it changed
        // the first row's background; the first must still show its own colour.
        View first = rows.getView(0, null, list);
        rows.getView(1, null, list);
        assertEquals(Color.parseColor("#D32F2F"),
                ((GradientDrawable) first.findViewById(R.id.linearLayoutRectTxt).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void aPostWithoutKindsReportsNothing() {
        Main main = app.loginAs("anna", "anna123");
        // Removing post 1's kinds leaves nothing to choose: the choice screen finishes itself,
        // Main shows the no-kinds message, and no further activity starts.
        Global.dataSource.getWritableDatabase().delete("incydenty_rodzaje", "id_posterunku = ?", new String[]{"1"});
        page(main, ActionsFragment.class).getView().findViewById(R.id.btnNewIncident).performClick();
        IncidentKindChoiceActivity kinds = app.follow(IncidentKindChoiceActivity.class);
        assertTrue(kinds.isFinishing());
        app.returnResult(kinds, main);
        assertEquals(CustomResources.getInstance(main).noKindsForPost,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void savedDraftStaysOnThePhone() {
        Main main = app.loginAs("anna", "anna123");
        IncidentActivity report = newIncident(main, "Awaria");
        ((EditText) field(0)).setText("Do dokonczenia");
        // Saving keeps the draft on the phone; the actions page then shows its drafts button.
        report.findViewById(R.id.buttonOkSave).performClick();
        app.returnResult(report, main);
        assertEquals(View.VISIBLE, page(main, ActionsFragment.class).getView().findViewById(R.id.btnTempDate).getVisibility());
        try (Cursor draft = Global.dataSource.getReadableDatabase().rawQuery("select rodzaj, dane from tempdata", null)) {
            assertTrue(draft.moveToFirst());
            // The stored draft has kind column 0 and keeps the typed text inside its data column.
            assertEquals(0, draft.getInt(0));
            assertTrue(draft.getString(1).contains("Do dokonczenia"));
        }
        // Nothing reaches the server from a saved draft.
        assertEquals(0, app.server.getData().incidents().size());
    }

    @Test
    public void incidentsOfTheListAnswerAreMatchedByTheirControlAndShownOnce() throws Exception {
        // Incident 9's control id equals incident 7's number, and incident 9 comes twice
        String seven = "<Incident><numer>7/2026</numer><Control><idControl>100</idControl><accountName>Magazyn A</accountName>"
                + "<controlDate>2026-01-05T10:00:00</controlDate></Control></Incident>";
        String nine = "<Incident><numer>9/2026</numer><Control><idControl>7</idControl><accountName>Biuro B</accountName>"
                + "<controlDate>2026-02-05T10:00:00</controlDate></Control></Incident>";
        // The answer lists incident 7, then incident 9 twice, and incident 9's control id equals
        // incident 7's number.
        IncidentsList list = new IncidentsList();
        assertTrue(list.prLoadIncidentsXml("<d><Incidents>" + seven + nine + nine + "</Incidents></d>"));
        // Control dates are parsed as UTC and formatted with Global.dateFormat, so the expected
        // labels match the app's own formatting in any time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> buttons = new ArrayList<>();
        // Each button shows its number and a label of object name, newline and control date; the
        // expected list puts 9 before 7 and each once.
        for (IncidentButton button : list.GetButtonList()) buttons.add(button.Number + ": " + button.Label);
        assertEquals(Arrays.asList("9: Biuro B\n" + Global.dateFormat.format(utc.parse("2026-02-05T10:00:00")),
                "7: Magazyn A\n" + Global.dateFormat.format(utc.parse("2026-01-05T10:00:00"))), buttons);
    }
}
