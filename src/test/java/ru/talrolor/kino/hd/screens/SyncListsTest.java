/*
 * Tests the signed-in user's synced lists: favourites from the drawer with sync on, the
 * notification bell's list with its unread marks, and the boot broadcast that reschedules the
 * alarm posting new-episode notifications. Each test logs in through `login()` on the catalogue
 * first. `rows()` builds the shown notification titles and `episodes()` builds the expected ones,
 * both as list strings.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellato.filmix.Notification.Alarm;
import com.pellato.filmix.Notification.NotificationReceiver;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.Sync.Favourites;
import com.pellato.filmix.Views.Sync.Notifications;

import net.pellato.Views.new_favs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class SyncListsTest extends SiteTest {

    @Test
    public void withSyncOnTheDrawersFavouritesListTheUsersFavouritesOnTheSite() throws Exception {
        // Sync must be on before the catalogue is built.
        Settings.FILMIX_SYNC.set(context, true);
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.favs, 0);
        new_favs local = Robolectric.buildActivity(new_favs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // With sync on, the local favourites screen starts `Favourites`, which is read from its
        // queued intent.
        Favourites favs = Robolectric.buildActivity(Favourites.class, shadowOf(local).getNextStartedActivity()).setup().get();
        assertEquals(favs.getString(R.string.f_my_favs), favs.getTitle().toString());

        ListView list = favs.findViewById(R.id.favs_list_view);
        waitFor(() -> titles(list).size() == 2);
        assertEquals("[Северный ветер, Хроники долины]", titles(list).toString());
        // The subtitle is the user's display name from the site.
        assertEquals("Тестер", favs.getSupportActionBar().getSubtitle().toString());
        list.performItemClick(null, 1, 1);
        Intent title = shadowOf(favs).getNextStartedActivity();
        assertEquals(Profile.class.getName(), title.getComponent().getClassName());
        // Row 1 opens `Profile` with the second title's page link.
        assertEquals(site.url() + "/202-hroniki-doliny.html", title.getStringExtra("u"));
    }

    /**
     * Waits for the adapter, then builds each row with `getView` and reads its title text.
     */
    private static List<String> rows(Notifications screen) throws Exception {
        ListView list = screen.findViewById(R.id.notifications_list_view);
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notification_items_title)).getText().toString());
        return rows;
    }

    /** The serial's six episodes newest first, the three of season 2 unread before the list is first shown. */
    private static String episodes(String unread) {
        // Traced from n = 6 down to 1. n = 6 gives "Вышла 3 серия 2 сезона"; n = 4 gives episode 1
        // of season 2; n = 3 gives episode 3 of season 1. Only n > 3 gets the unread prefix.
        List<String> rows = new ArrayList<>();
        for (int n = 6; n > 0; n--)
            rows.add((n > 3 ? unread : "") + "Вышла " + ((n - 1) % 3 + 1) + " серия " + (n > 3 ? 2 : 1) + " сезона «Городские огни»");
        return rows.toString();
    }

    @Test
    public void theBellListsTheUsersNotificationsStarringTheUnreadOnesOnceAndOpensTheirTitle() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        shadowOf(main).clickMenuItem(R.id.ic_notification);
        Intent bell = shadowOf(main).getNextStartedActivity();
        Notifications first = Robolectric.buildActivity(Notifications.class, bell).setup().get();
        // On first showing, the three season 2 rows carry the "* " prefix.
        assertEquals(episodes("* "), rows(first).toString());
        // Waits for the "set_read" log, so the second screen is built after the rows were marked
        // read.
        waitFor(() -> !ShadowLog.getLogsForTag("set_read").isEmpty());

        Notifications again = Robolectric.buildActivity(Notifications.class, bell).setup().get();
        assertEquals(episodes(""), rows(again).toString());
        ((ListView) again.findViewById(R.id.notifications_list_view)).performItemClick(null, 0, 0);
        Intent title = shadowOf(again).getNextStartedActivity();
        assertEquals(Profile.class.getName(), title.getComponent().getClassName());
        // The "u" extra is the serial's id, "201".
        assertEquals("201", title.getStringExtra("u"));
    }

    @Test
    public void bootCompletedSchedulesTheAlarmThatPostsTheNewEpisodes() throws Exception {
        login(catalogue(), "tester", "kino2018");
        // A reboot drops the alarm the splash set.
        Alarm.Stop(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(null, alarms.peekNextScheduledAlarm());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent targets `NotificationReceiver`.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver's posting is polled rather than read once after the fire.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 3);
    }
}
