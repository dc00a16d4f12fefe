/*
 * Drives the database download screen from the first login through a full download, a failed
 * download that is retried, and a server-side change picked up by the background service, and
 * checks the local tables and the saved sync date against the test server's data. Each test starts
 * from AppRule, which supplies the app, the server and the helpers that follow started activities
 * and pass results back. loginToSync sets the server's failure mode after the sync screen is
 * started but before the test follows into it, so the download runs in that mode. Results are read
 * back from the database with column and from the zone icons with zonesShowing.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.norvevia.Common.Global;
import pl.norvevia.Data.Const;

/**
 * Issue 7, the download: the first login downloads the database zone by zone into the local
 * tables, a failed download is retried, and a change on the server is offered or synced later.
 */
@RunWith(RobolectricTestRunner.class)
public class DbSyncActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Reads one column in insertion order by sorting on rowid, so tests can compare exact ordered
     * lists; try-with-resources closes the cursor even when a read throws.
     */
    private static List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = Global.dataSource.getReadableDatabase().query(table, new String[]{column}, null, null, null, null, "rowid")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** The zone rows whose icon shows the given drawable. */
    private static int zonesShowing(DbSyncActivity sync, int drawable) {
        // Each child of layMain is one zone row whose first child is its status icon; the icon
        // counts when its background was inflated from the given resource id.
        ViewGroup zones = sync.findViewById(R.id.layMain);
        int n = 0;
        for (int i = 0; i < zones.getChildCount(); i++) {
            View icon = ((ViewGroup) zones.getChildAt(i)).getChildAt(0);
            if (shadowOf(icon.getBackground()).getCreatedFromResId() == drawable) n++;
        }
        return n;
    }

    /**
     * The login must start DbSyncActivity next; the failure flag is set only after that, and the
     * activity is followed last, so the download it runs sees the chosen mode.
     */
    private DbSyncActivity loginToSync(LoginChoiceActivity login, boolean serverFailing) {
        AppRule.typeLogin(login, "jan", "jan123");
        assertEquals(DbSyncActivity.class, app.awaitStarted());
        app.server.setFailing(serverFailing);
        return app.follow(DbSyncActivity.class);
    }

    @Test
    public void firstLoginDownloadsEveryZoneThenOpensMain() {
        LoginChoiceActivity login = app.startApp();
        DbSyncActivity sync = loginToSync(login, false);
        // The screen finishes itself once the download is done, so finishing is the signal to
        // check the tables.
        AppRule.waitFor("download", sync::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        // Nine zone rows must end with the checked icon after a successful download.
        assertEquals(9, zonesShowing(sync, R.drawable.sync_check_checked));
        assertEquals(Arrays.asList("Brama", "Rampa", "Recepcja"), column("posterunki", "nazwa"));
        assertEquals(Arrays.asList("Kontrola obiektu", "Zgloszenie incydentu", "Patrol", "Patrol start", "Patrol koniec",
                "Patrol zdjecia"),
                column("kontrola_szablon", "nazwa"));
        assertEquals(Arrays.asList("jan", "anna"), column("pracownicy", "login"));
        assertTrue(column("incydenty_rodzaje", "nazwa").containsAll(Arrays.asList("Awaria", "Wlamanie")));
        assertEquals(Arrays.asList("Nowy", "W toku", "Zamkniety"), column("incydenty_statusy", "nazwa"));
        // The preference default 0 only matches if the server's sync date is also 0, so a missing
        // save shows up as a mismatch.
        assertEquals(app.server.getData().getSyncDate(), app.prefs().getLong("SyncDate", 0));

        // Returning the sync result to the login screen is what leads on to Main.
        app.returnResult(sync, login);
        app.follow(Main.class);
    }

    @Test
    public void failedDownloadIsRetried() {
        LoginChoiceActivity login = app.startApp();
        DbSyncActivity sync = loginToSync(login, true);
        View retry = sync.findViewById(R.id.btn_reset_sync);
        // A failed download leaves the screen open with the retry button shown and the error
        // header in place of the normal one.
        AppRule.waitFor("retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(sync.getString(R.string.action_db_sync_error_header),
                ((TextView) sync.findViewById(R.id.txtSyncHead)).getText().toString());

        // The server has to work again before the click; otherwise the retry fails the same way.
        app.server.setFailing(false);
        retry.performClick();
        AppRule.waitFor("download", sync::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        assertEquals(Arrays.asList("Brama", "Rampa", "Recepcja"), column("posterunki", "nazwa"));
    }

    @Test
    public void changedDataIsOfferedByNotificationOrSyncedAutomatically() throws Exception {
        app.loginAs("jan", "jan123");
        // Renaming post 1 on the server makes its data differ from the local copy, which the
        // service is expected to notice.
        app.server.getData().setPostName(1, "Brama nowa");
        app.startService(KoiosService.class);
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRule.waitFor("notification", () -> shadowOf(notifications).getNotification(Const.NotificationDbSync) != null);
        // The second action is the refusing one, as its title check confirms; sending its intent
        // must remove the notification.
        Notification.Action no = shadowOf(notifications).getNotification(Const.NotificationDbSync).actions[1];
        assertEquals(app.app.getString(R.string.no), no.title.toString());
        no.actionIntent.send();
        AppRule.waitFor("notification gone", () -> shadowOf(notifications).getNotification(Const.NotificationDbSync) == null);

        // In automatic mode Main opens the download itself
        app.prefs().edit().putBoolean("automatic_sync_database", true).commit();
        // The changed preference is reloaded into the global settings and the service restarted,
        // so the new check runs with automatic mode on.
        Global.AppSettings.prLoadSettings(app.app, false);
        app.restartService(KoiosService.class);
        assertEquals(DbSyncActivity.class, app.awaitStarted());
        DbSyncActivity sync = app.follow(DbSyncActivity.class);
        AppRule.waitFor("download", sync::isFinishing);
        // Only the renamed post changes, which shows the second download took the server's new
        // data.
        assertEquals(Arrays.asList("Brama nowa", "Rampa", "Recepcja"), column("posterunki", "nazwa"));
    }
}
