/*
 * Drives the pages that Main shows in its pager, using Robolectric and the test server. Each test
 * logs a user in through the shared rule, then opens one page with show, which finds the page by
 * its fragment class and waits for its view. Confirmations, event lists and map markers arrive
 * later from the server, the location service and the map callback, so results are polled with
 * AppRule.waitFor. Some checks read Global statics, such as the message buffer and the nearby
 * point list, rather than the views.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.ViewPagerAdapter;

/**
 * Issue 15, the pages joined to Main: the dispatcher's messages (512, confirmed through 552), the
 * post's event book (667) and the map of the nearby posts on a tester's (debuggable) device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    @Rule
    public AppRule app = new AppRule();

    /** Shows Main's page of the given class and answers it. */
    private static <T extends Fragment> T show(Main main, Class<T> type) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Walks the adapter from position 0 and stops at the first page that is an instance of the
        // type, so a subclass page would also match.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = ((ViewPagerAdapter) pager.getAdapter()).getItem(i);
            if (type.isInstance(page)) {
                // Passing false jumps straight to the page without the smooth scroll animation.
                pager.setCurrentItem(i, false);
                // The fragment has no view until the pager attaches it, so without this wait
                // callers would find null when they look up widgets.
                AppRule.waitFor(type.getSimpleName(), () -> page.getView() != null);
                return type.cast(page);
            }
        }
        // Reached only when no page in the adapter is of the type, for example when the user's
        // rights keep it out of the pager.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void messageConfirmedInTheAppIsConfirmedAtTheStandIn() {
        Main main = app.loginAs("jan", "jan123");
        LinearLayout rows = show(main, FragmentMessages.class).getView().findViewById(R.id.layMessagesRows);
        // The confirm buttons carry the ids of Jan's two messages
        AppRule.waitFor("messages", () -> rows.findViewById(1) != null && rows.findViewById(2) != null);
        // Confirming the first message must remove its button, record only that id at the server
        // and leave the second button in place.
        rows.findViewById(1).performClick();
        AppRule.waitFor("confirmed", () -> rows.findViewById(1) == null);
        assertNotNull(app.server.getData().confirmedMessages().get(1));
        assertNull(app.server.getData().confirmedMessages().get(2));
        assertNotNull(rows.findViewById(2));

        // The answer that comes after the user left Main still marks the message read
        rows.findViewById(2).performClick();
        // Pause, stop and destroy follow the lifecycle order right after the second click, before
        // the server can answer. The wait below can then only succeed through state held outside
        // the activity.
        app.controller(main).pause().stop().destroy();
        // The check reads Global.messageBuffer, because the view that showed the message is gone
        // with Main.
        AppRule.waitFor("confirmed after leaving", () -> Global.messageBuffer.GetById(2).getAcknowledgeTime() != null);
    }

    @Test
    public void eventBookShowsTheEventsOfThePost() {
        Main main = app.loginAs("anna", "anna123");
        ListView events = show(main, FragmentEventBook.class).getView().findViewById(R.id.layEvents);
        // The adapter is set only once the events have arrived, so both the null check and the
        // count of three are polled together.
        AppRule.waitFor("events", () -> events.getAdapter() != null && events.getAdapter().getCount() == 3);
        assertEquals("Rozpoczecie zmiany", events.getAdapter().getItem(0));
        assertEquals("Obchod", events.getAdapter().getItem(2));
    }

    @Test
    public void mapPageShowsTheNearbyPostsOnATestersDevice() {
        // The flag is set on the application's info before login, so the Main created by login
        // builds its pager with the flag already present.
        app.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Main main = app.loginAs("jan", "jan123");
        app.startService(KoiosService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2298);
        fix.setLongitude(21.0124);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Simulating the fix on the shadow LocationManager delivers it to the running service's
        // location updates.
        shadowOf(app.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The actions page finds the posts near the fix
        AppRule.waitFor("nearby posts", () -> Global.GPSPointList.size() == 3);

        MapFragment page = show(main, MapFragment.class);
        // A one-element array lets the callback lambda hand the map back, since a lambda may only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        page.mMapView.getMapAsync(m -> map[0] = m);
        AppRule.waitFor("map", () -> map[0] != null);
        List<String> snippets = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) snippets.add(marker.getSnippet());
        // Four markers are expected while three posts were found near the fix. The first marker
        // carries the first post's snippet and position, and the camera is checked to be centred
        // on the fix's latitude.
        assertEquals(4, snippets.size());
        assertEquals("Magazyn A - Brama", snippets.get(0));
        assertEquals(52.2297, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(21.0122, map[0].getMarkers().get(0).getPosition().longitude, 1e-6);
        assertEquals(52.2298, map[0].getCameraPosition().target.latitude, 1e-6);
    }
}
