/*
 * Drives the new_profile title screen through its play, download and comments actions against stub
 * pages, then builds each activity it starts (Kinosha, new_comments) and checks what that screen
 * shows or sends. The play and download tests both need new_profile's static FilmID, R_FilmName
 * and SERVICES filled in, so profileWithSources must run before on_play_click or ShowDownload. The
 * first test wraps the reply hook so it records each decoded request path and still answers from
 * the pages map.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.pellato.Services.Kinosha;
import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.new_comments;
import net.pellato.Views.new_profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

/** new_profile's source choice, download and comments, from the state its page parse leaves (that parse runs the signature check). */
public class PellatoTitleTest extends SiteTest {
    /**
     * %1$d is the episode number and is used three times. String.format(EPISODE, 2) gives the
     * comment "<b>2 серия</b><br>Пилот" and a file value holding two comma-separated addresses,
     * 2_360.mp4 then 2_720.mp4; the test expects the second one to be played.
     */
    private static final String EPISODE = "{\"comment\":\"<b>%1$d серия</b><br>Пилот\",\"file\":\"http://127.0.0.1/v/%1$d_360.mp4,http://127.0.0.1/v/%1$d_720.mp4\"}";

    @Test
    public void kinoshaChosenAsSourceListsItsHostsSeasonsAndPlaysTheTappedEpisode() throws Exception {
        // A thread-safe list, because the request hook adds to it while the test thread may be
        // reading it.
        List<String> asked = new CopyOnWriteArrayList<>();
        String season = "{\"comment\":\"<b>2 сезон</b>\",\"playlist\":[" + String.format(EPISODE, 1) + "," + String.format(EPISODE, 2) + "]}";
        // The .net host answers with an empty "pl", so the season list can only come from the .cc
        // answer. That answer's first season has an empty playlist and its second season holds
        // episodes 1 and 2.
        pages.put("/api.kinosha.net/getplay", "{\"pl\":{}}");
        pages.put("/api.kinosha.cc/getplay", "{\"pl\":{\"mp4\":{\"playlist\":[{\"comment\":\"1 сезон\",\"playlist\":[]}," + season + "]}}}");
        // The current hook is captured before it is replaced so the new lambda can hand off to it.
        // If the lambda read the reply field instead, it would call itself.
        BiFunction<String, String, String> pagesReply = reply;
        reply = (request, body) -> {
            // Decoding the path lets the check below match the bracketed "key[id]" form.
            asked.add(URLDecoder.decode(request, StandardCharsets.UTF_8));
            return pagesReply.apply(request, body);
        };
        new_profile p = profileWithSources();
        p.on_play_click(null);
        // Picks the second entry of the source dialog, which the assertions below expect to open
        // Kinosha with the title as an extra.
        pick(dialog(), 1);
        // The screen is started after a background lookup, so the test polls for it instead of
        // reading the intent at once.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(Kinosha.class.getName(), open.getComponent().getClassName());
        assertEquals("Матрица", open.getStringExtra("title"));

        Kinosha k = Robolectric.buildActivity(Kinosha.class, open).setup().get();
        ListView list = k.findViewById(R.id.ksh_list_view);
        // Two rows are the two seasons of the .cc playlist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Passing the recorded list as the message shows every path that was asked if no .cc
        // request carried the film id set in profileWithSources.
        assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.startsWith("/api.kinosha.cc/getplay?") && r.contains("key[id]=42")));
        assertEquals(k.getString(R.string.mw_choos_season), k.getTitle().toString());
        // Tapping row 1 opens the second season, so row 1 of the new list is episode 2.
        list.performItemClick(null, 1, 1);
        assertEquals("2 серия", episode(list, 1));
        // Tapping the episode starts the player for result with the second (720) address of its
        // file value, and a queue of one item.
        list.performItemClick(null, 1, 1);
        Intent player = shadowOf(k).getNextStartedActivityForResult().intent;
        assertEquals("http://127.0.0.1/v/2_720.mp4", player.getDataString());
        Parcelable[] queue = player.getParcelableArrayExtra("video_list");
        assertEquals(1, queue.length);

        // Back returns to the season list. Reopening season 2 shows episode 2 prefixed with the
        // eye string as watched, while episode 1 stays unmarked.
        k.onBackPressed();
        list.performItemClick(null, 1, 1);
        assertEquals(k.getString(R.string.eye) + " 2 серия", episode(list, 1));
        assertEquals("1 серия", episode(list, 0));
    }

    @Test
    public void downloaderPickedInSettingsGetsTheTitlesDownload() throws Exception {
        // Installing one extra package gives the downloader spinner two entries.
        PackageInfo adm = new PackageInfo();
        adm.packageName = "com.dv.adm";
        shadowOf(context.getPackageManager()).installPackage(adm);
        settings_1 s = Robolectric.buildActivity(settings_1.class).setup().get();
        Spinner downloaders = s.findViewById(R.id.new_downloaders);
        assertEquals(2, downloaders.getAdapter().getCount());
        downloaders.setSelection(1);
        // Idling the main looper lets the spinner's selection listener run and store the choice
        // before new_profile reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // The mp4 value ends with a comma, and the expected download address has none, so the
        // empty part after the comma is not used.
        pages.put("/api.kinosha.net/getplay", "{\"sources\":{\"mp4\":\"http://127.0.0.1/v/42.mp4,\"}}");
        new_profile p = profileWithSources();
        p.ShowDownload(null);
        // Second entry of the source dialog, as in the play test.
        pick(dialog(), 1);
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent download = shadowOf(p).getNextStartedActivity();
        // The download goes straight to the chosen package, with the address as the shared text.
        assertEquals("com.dv.adm", download.getPackage());
        assertEquals("http://127.0.0.1/v/42.mp4", download.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsButtonOpensTheTitlesCommentsAndAPageThatFailsClosesThem() throws Exception {
        // No page is stubbed for the comments address yet, so the first new_comments screen cannot
        // load.
        new_profile p = profile();
        shadowOf(p).clickMenuItem(R.id.menu_comments);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(new_comments.class.getName(), open.getComponent().getClassName());
        new_comments failed = Robolectric.buildActivity(new_comments.class, open).setup().get();
        // A failed load closes the screen, and the screen shows a toast about it.
        waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.comments_not_loaded), ShadowToast.getTextOfLatestToast());

        // Two comments in the markup new_comments reads. The "<br />" and "&quot;" in their texts
        // check the line-break and entity handling asserted below.
        pages.put("/1-film.html", "<div class=\"dle-comments-list\">" + comment("Анна", "1 мая", "Хорошо<br />снято")
                + comment("Илья", "2 мая", "&quot;Да&quot;") + "</div>");
        // Points the same intent at the stubbed page, so the second screen gets everything else
        // the title screen passed.
        open.putExtra("uri", outside + "/1-film.html");
        new_comments c = Robolectric.buildActivity(new_comments.class, open).setup().get();
        ListView list = c.findViewById(R.id.new_comment_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The empty-state view is hidden once rows exist.
        assertEquals(View.GONE, c.findViewById(R.id.new_comment_empty).getVisibility());
        assertEquals("Илья", row(list, 1, R.id.comment_user_name));
        assertEquals("Хорошо\nснято", row(list, 0, R.id.comment_text));
        assertEquals("\"Да\"", row(list, 1, R.id.comment_text));
    }

    /**
     * Builds one comment in the parsed shape: an avatar div, a user link, a date span, and a
     * "comm-id" div holding the text.
     */
    private String comment(String user, String date, String text) {
        return "<div class=\"ava\"><img src=\"" + outside + "/a.png\"></div><a data-user-id=\"1\">" + user
                + "</a><span class=\"date\">" + date + "</span><div id='comm-id-1'>" + text + "</div>";
    }

    /**
     * Inflates row i fresh, with no view to reuse, and returns the text of the view with the given
     * id.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Reads android.R.id.text1, the text view of the simple list rows the episode list uses.
     */
    private static String episode(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /** The title screen with the id and name its page parse sets and the source list the yohoho lookup it then runs gives. */
    private new_profile profileWithSources() throws Exception {
        // An empty yohoho answer, so the lookup finishes without adding those players.
        pages.put("4h0y.yohoho.cc", "{\"moonwalk\":\"\",\"hdgo\":\"\",\"iframe\":\"\"}");
        new_profile p = profile();
        waitFor(() -> !dialog().isShowing()); // the page that fails to load closes the loading dialog
        // Sets the id and name directly, so the later requests carry id 42 and the started screen
        // gets that title.
        ReflectionHelpers.setStaticField(new_profile.class, "FilmID", "42");
        ReflectionHelpers.setStaticField(new_profile.class, "R_FilmName", "Матрица");
        p.GetYoho("Матрица");
        List<String> services = ReflectionHelpers.getStaticField(new_profile.class, "SERVICES");
        // SERVICES fills asynchronously, and the source dialogs are built from it, so the helper
        // waits until it is non-empty.
        waitFor(() -> !services.isEmpty());
        return p;
    }
}
