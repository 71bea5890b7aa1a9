/*
 * Drives the catalogue screen through signing in to the test site, then checks what a signed-in
 * user gets: the stored session values, the menu title, the unread badge, favourites syncing and
 * the repeating update alarm. Each test starts from catalogue() and login() of SiteTest. Menu
 * items are read back through the toolbar each time, because login changes their title and
 * visibility.
 */
package ru.talrolor.kino.hd.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.pellato.filmix.Notification.NotificationReceiver;
import com.pellato.filmix.Views.FilmixMain;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class AccountTest extends SiteTest {

    @Test
    public void loginRefusesWrongCredentialsAndAcceptsTheUsersOwn() throws Exception {
        FilmixMain main = catalogue();
        // A wrong password must leave the user flag unset, and the login item keeps its sign-in
        // title.
        login(main, "tester", "wrong-password");
        assertFalse(Settings.HAS_USER.get(context));
        assertEquals(main.getString(R.string.menu_auth), menuItem(main, R.id.filmix_login).getTitle().toString());

        // The same screen is reused for the right password, so a failed attempt must not block the
        // next one.
        login(main, "tester", "kino2018");
        assertTrue(Settings.HAS_USER.get(context));
        // The title turns into the user name only after the menu is rebuilt, so it is polled
        // rather than read at once.
        waitFor(() -> menuItem(main, R.id.filmix_login).getTitle().toString().equals("tester"));
        assertTrue(Settings.USER_HASH.get(context).startsWith("dle_hash="));
        assertTrue(Settings.FILMIX_COOKIE.get(context).startsWith("FILMIXNET="));
    }

    @Test
    public void theBadgeShowsTheUnreadCountAfterLogin() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        // Visibility and the badge text "3" are polled in one condition, so the test passes only
        // once both hold together.
        waitFor(() -> menuItem(main, R.id.ic_notification).isVisible()
                && "3".equals(badgeText(menuItem(main, R.id.ic_notification))));
    }

    @Test
    public void theHeartAddsTheTitleToTheUsersFavouritesOnTheSite() throws Exception {
        // Sync is switched on before the screen is built, so the setting is in force from the
        // first view.
        Settings.FILMIX_SYNC.set(context, true);
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        ImageView heart = open(main, 0).findViewById(R.id.filmix_heart_btn);
        // The outline drawable marks a title that is not yet a favourite; the shadow records which
        // resource the drawable was made from.
        assertEquals(R.drawable.a_heart_outline, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        // The click's end is seen only through a log line under the tag "favs", so the test waits
        // for it before reopening the title.
        waitFor(() -> !ShadowLog.getLogsForTag("favs").isEmpty());

        // Opening the title again reads its state anew, so the filled heart shows the change was
        // kept.
        heart = open(main, 0).findViewById(R.id.filmix_heart_btn);
        assertEquals(R.drawable.a_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theAlarmTheSplashSetsPostsTheNewEpisodes() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm after login must repeat every 5 * 60 * 1000 = 300000 ms, which
        // is five minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent must target NotificationReceiver.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the alarm by hand runs the receiver; three notifications are expected, each
        // titled with the followed serial's name.
        alarms.fireAlarm(alarm);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 3);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        for (Notification n : posted) assertEquals("Городские огни", n.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The toolbar's menu is made anew on each invalidateOptionsMenu, so an item is looked up each time. */
    private static MenuItem menuItem(FilmixMain main, int id) {
        // findItem returns null for an id that is not in the current menu.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The text the badge layer of the notifications icon draws, or null when it draws none. */
    private static String badgeText(MenuItem bell) {
        // The icon must be a LayerDrawable with a layer whose id is ic_group_count, or the cast or
        // the later draw call fails.
        Drawable badge = ((LayerDrawable) bell.getIcon()).findDrawableByLayerId(R.id.ic_group_count);
        // The badge is drawn onto a throwaway 48x48 bitmap so the shadow canvas records its text;
        // the first recorded text event is the badge count.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        badge.setBounds(0, 0, 48, 48);
        badge.draw(canvas);
        return shadowOf(canvas).getTextHistoryCount() == 0 ? null : shadowOf(canvas).getDrawnTextEvent(0).text;
    }
}
