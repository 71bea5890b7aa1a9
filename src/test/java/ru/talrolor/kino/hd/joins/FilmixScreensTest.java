/*
 * Tests the Filmix screens against the local site. Before each test, a reply is installed that
 * answers the search page, its results request, one title page and that title's reviews page. The
 * tests cover following a serial and the notification that follows, paged search, an empty reviews
 * page, and the support form. The notification test clears the service's static timer, so polling
 * does not carry into later tests.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.pellato.filmix.Notification.Notification;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.ReviewsFilmix;
import com.pellato.filmix.Views.Searcher;
import com.pellato.filmix.Views.Support;

import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class FilmixScreensTest extends SiteTest {
    @Before
    public void answerTheSearchAndReviewPages() {
        // Paths not matched here get null from this reply.
        reply = (path, body) -> {
            if (path.startsWith("/search/"))
                return "<form name=\"fullsearch\" id=\"fullsearch\"><input type=\"hidden\" name=\"sdc\" value=\"fx\"></form>";
            if (path.equals("/engine/ajax/sphinx_search.php"))
                return body.contains("search_start=1&") ? "<script>var res_count=17;</script>" + article(1) + article(2) : article(3);
            if (path.equals("/202-hroniki-doliny.html"))
                return "<ul><li data-id=\"reviews\"><a rel=\"nofollow\" href=\"" + outside + "/reviews/202\">Рецензии</a></li></ul>";
            if (path.equals("/reviews/202"))
                return "<html><body><div class=\"reviews\"></div><script> var filter_data={};</script></body></html>";
            return null;
        };
    }

    /**
     * Builds one search result whose link is outside + "/n-t.html" and whose title is "Матрица n".
     */
    private String article(int n) {
        return "<article class=\"shortstory\"><a itemprop=\"url\" href=\"" + outside + "/" + n + "-t.html\"></a>"
                + "<a class=\"btn-tooltip\">Матрица " + n + "</a></article>";
    }

    @Test
    public void aSerialFollowedFromItsTitleGetsANewEpisodeNotificationThatOpensIt() throws Exception {
        FilmixMain main = catalogue();
        // Opening the catalogue also starts the Notification service. Its intent is kept so the
        // same service can be built later.
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(Notification.class.getName(), service.getComponent().getClassName());
        Profile serial = open(main, titles(main.findViewById(R.id.new_main_items_list)).indexOf("Городские огни"));
        // Waits for the serial's status panel to show, so the page has loaded before its menu is
        // used.
        waitFor(() -> serial.findViewById(R.id.filmix_api_serials_status_panel).getVisibility() == View.VISIBLE);
        // The menu item follows the serial; a second tap stops following it.
        for (boolean followed : new boolean[]{true, false, true}) {
            // Each tap toggles the follow. The loop checks true, false, true, so the serial ends
            // followed, which the notification step below needs. The id "201" matches the page
            // /201-gorodskie-ogni.html.
            shadowOf(serial).clickMenuItem(R.id.filmix_menu_notification);
            assertEquals(followed, Sql.Notification.Serials.exists("201"));
        }
        // Ion answers a service only while the system lists it as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service.getComponent();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Creates the service from the saved intent and delivers one start command (flags 0,
        // startId 1).
        Robolectric.buildService(Notification.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The finally block runs even if this wait fails, so the timer is always reset.
            waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            // The service's static timer would poll again in later tests.
            ((Timer) ReflectionHelpers.getStaticField(Notification.class, "timer")).cancel();
            // A cancelled Timer cannot schedule again, so a fresh one replaces it for the next
            // test.
            ReflectionHelpers.setStaticField(Notification.class, "timer", new Timer());
        }
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("DEFAULT_CHANNEL_1", shown.getChannelId());
        assertEquals("Вышла 3 серия 2 сезона", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Replays the notification's tap intent. The screen it opens must forward to Profile with
        // the title page's address under "u".
        ProfileFilmix title = Robolectric.buildActivity(ProfileFilmix.class, tap).create().get();
        // Its page loads with a dialog that the network thread dismisses; wait, so no dismiss lands in a later test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(Profile.class.getName(), next.getComponent().getClassName());
        // The forwarded address is built on site.url(), not on the outside address.
        assertEquals(site.url() + "/201-gorodskie-ogni.html", next.getStringExtra("u"));
    }

    @Test
    public void searchPagesInFurtherResults() throws Exception {
        // Points the Filmix domain at the outside address, so the search requests reach the reply
        // above.
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, outside);
        Searcher s = Robolectric.buildActivity(Searcher.class).setup().get();
        AutoCompleteTextView box = s.findViewById(R.id.autoCompleteTextView);
        box.setText("Матрица");
        // Acts as the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = s.findViewById(R.id.searcher_filmix_list);
        // Waiting for exactly 3 rather than any rows proves the second request was made: 2 rows
        // from the first page plus 1 from the next.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void reviewsPageWithoutReviewsSaysSo() throws Exception {
        // The screen reads "u" as the title page to load and "t" as its title.
        Intent i = new Intent(context, ReviewsFilmix.class).putExtra("u", outside + "/202-hroniki-doliny.html").putExtra("t", "Хроники долины");
        ReviewsFilmix r = Robolectric.buildActivity(ReviewsFilmix.class, i).setup().get();
        waitFor(() -> r.findViewById(R.id.filmix_review_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void supportSendsNothingUntilEveryFieldIsValidThenSendsOverHttps() throws Exception {
        Support s = Robolectric.buildActivity(Support.class).setup().get();
        EditText name = s.findViewById(R.id.support_user_name);
        name.setText("Иван");
        // Focus passes through name, email and text in turn, while email and text stay empty.
        name.requestFocus();
        s.findViewById(R.id.support_user_email).requestFocus();
        s.findViewById(R.id.support_user_text).requestFocus();
        shadowOf(s).clickMenuItem(R.id.support_menu_send);
        // An invalid form only shows the error toast and makes no request at all.
        assertEquals(s.getString(R.string.support_toast_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), requested);

        // The support endpoint's answer is registered only now, under its host and path. The
        // expected request below adds https and ?action=add.
        pages.put("/support.example/api/khd/support/index.php", "{\"status\":true}");
        ((EditText) s.findViewById(R.id.support_user_email)).setText("ivan@mail.test");
        ((EditText) s.findViewById(R.id.support_user_text)).setText("Нет звука");
        shadowOf(s).clickMenuItem(R.id.support_menu_send);
        // The screen finishes after a successful send.
        waitFor(s::isFinishing);
        // The HashSet lets the same address appear more than once, but no other address.
        assertEquals(Collections.singleton("https://support.example/api/khd/support/index.php?action=add"), new HashSet<>(requested));
    }
}
