/*
 * Checks the video-source list of a title and several source screens against canned host replies.
 * The list test opens the second catalogue title, taps rows by their text and checks which screen
 * and u extra each row starts. The screen tests follow each host's chain of pages down to a stream
 * URL. playedAgain plays twice and feeds a position back after the first run, so the resume tests
 * show that a position is kept per film or per episode.
 */
package ru.talrolor.kino.hd.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kinostrana;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.pellato.filmix.Views.API.Profile;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

/** The video-source hosts are outside sites, played by SiteTest's outside server. */
public class VideoSourcesTest extends SiteTest {
    @Before
    public void playInVlc() {
        // Each test starts from the same player choice.
        Settings.Player.Set(context, "VLC Player");
    }

    private static String kodik(int i, String quality, String translation) {
        // Builds one search result with kinopoisk_id 4001, link //kodik.test/video/i and the given
        // quality and translation; kodik(1, "BDRip", "Beta"), for example, links video/1.
        return "{\"kinopoisk_id\":\"4001\",\"link\":\"//kodik.test/video/" + i + "\",\"quality\":\"" + quality
                + "\",\"translation\":{\"title\":\"" + translation + "\"}}";
    }

    /** Waits for the row whose text holds the given words, taps it and returns what it started. */
    private static Intent tap(Activity host, ListView list, String words) throws Exception {
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).toString().contains(words)) row[0] = i;
            return row[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // This returns what the tap started only because earlier started intents were drained.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void sourceListOffersEveryLookupAndOpensTheLinkOfTheRowTapped() throws Exception {
        pages.put("/kodikapi.com/search", "{\"results\":[" + kodik(0, "WEB-DLRip", "Alpha") + ","
                + kodik(1, "BDRip", "Beta") + "]}");
        pages.put("/moonwalk.cc/", "[{\"type\":\"movie\",\"iframe_url\":\"//mw.test/0\",\"source_type\":\"WEB\",\"translator\":\"Gamma\"},"
                + "{\"type\":\"movie\",\"iframe_url\":\"//mw.test/1\",\"source_type\":\"BD\",\"translator\":\"Delta\"}]");
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ru.veldetra.lib.mw";
        // The plugin package is installed before the title opens.
        shadowOf(context.getPackageManager()).installPackage(plugin);
        // The lookups are keyed by the title's original name and year, and by its Russian name in
        // URL form.
        pages.put("search_slr.php?term=City%20Lights%202017", "[{\"id\":\"55\",\"year\":\"2017\"}]");
        pages.put("/load/", "<html><div class=\"film-view\"><a href=\"/film/9\">Северный ветер</a></div>");
        pages.put("/seasonvar.ru/autocomplete.php?query=" + Uri.encode("Городские огни"), "{\"data\":[\"show.html\"]}");
        Profile profile = open(catalogue(), 1);

        // on_play_clicked opens the source dialog, and its list is taken from the latest dialog.
        profile.on_play_clicked(null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.video_sources_list);
        while (shadowOf(profile).getNextStartedActivity() != null) ;
        // The BDRip row belongs to the second result, so the Kodik screen gets link video/1.
        Intent kodik = tap(profile, list, "BDRip");
        assertEquals(Kodik.class.getName(), kodik.getComponent().getClassName());
        assertEquals("//kodik.test/video/1", kodik.getStringExtra("u"));
        // The Kodik screen is really built from that intent before the list is tapped again.
        Robolectric.buildActivity(Kodik.class, kodik).setup();
        assertEquals("//kodik.test/video/0", tap(profile, list, "Alpha").getStringExtra("u"));
        // The Delta row is the second lookup's second entry and opens with its iframe_url.
        assertEquals("//mw.test/1", tap(profile, list, "Delta").getStringExtra("u"));

        Intent kinokiwi = tap(profile, list, "Kinokiwi");
        assertEquals(Kinokiwi.class.getName(), kinokiwi.getComponent().getClassName());
        // Kinokiwi gets id 55 from the search answer for the year 2017.
        assertEquals("55", kinokiwi.getStringExtra("u"));
        Intent onlainfilm = tap(profile, list, "Onlainfilm");
        assertEquals(Onlainfilm.class.getName(), onlainfilm.getComponent().getClassName());
        // Onlainfilm gets the href of the film-view link.
        assertEquals("/film/9", onlainfilm.getStringExtra("u"));
        // Seasonvar gets the autocomplete's page resolved against its host.
        assertEquals("http://seasonvar.ru/show.html", tap(profile, list, "Seasonvar").getStringExtra("u"));
    }

    @Test
    public void kodikQualityOnePlaysTheOnlyVariantOfAMasterPlaylist() throws Exception {
        // Quality "1" with a single variant plays that variant without a dialog.
        Settings.Quality.SetQuality(context, "1");
        // OkHttp reaches the outside server through the JVM proxy only over http.
        Settings.DEFAULT_KODIK_DOMAIN.set(context, "http://kodikapi.com");
        // The chain runs from the video page's iframe to the frame page, whose domain, hash and id
        // feed the get-video request, and from there to the master playlist.
        pages.put("/kodik.test/video/1", "<script>iframe.src = \"//kodik.test/frame/1\";</script>");
        pages.put("/kodik.test/frame/1", "<script>var domain = \"kodik.test\"; hash: 'h1', id: '501'</script>");
        pages.put("/kodikapi.com/get-video", "{\"link\":\"http://cdn.test/kodik/master.m3u8\"}");
        pages.put("/cdn.test/kodik/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=1280x720,BANDWIDTH=2\nhttp://cdn.test/kodik/720.m3u8\n");
        Kodik screen = Robolectric.buildActivity(Kodik.class, new Intent().putExtra("live", true)
                .putExtra("u", "http://kodik.test/video/1").putExtra("t", "Северный ветер")).setup().get();
        assertEquals("http://cdn.test/kodik/720.m3u8", player(screen).getDataString());
    }

    /** Plays twice, handing the player's position back after the first run; returns what the second run asks for. */
    private static int playedAgain(Callable<Activity> play) throws Exception {
        Activity screen = play.call();
        Intent player = player(screen);
        // The first run must ask for position 0.
        assertEquals(0, player.getIntExtra("position", -1));
        // The result hands back position 4200, and the second call of play must start from it.
        shadowOf(screen).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("position", 4200));
        return player(play.call()).getIntExtra("position", -1);
    }

    private static Intent player(Activity screen) throws Exception {
        ShadowActivity.IntentForResult[] started = {null};
        waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    @Test
    public void kinokiwiEpisodeResumesWhereThePlayerLeftIt() throws Exception {
        // One episode and a playlist with one source entry are served.
        pages.put("get_episodes.php", "{\"episodes\":{\"1\":{}}}");
        pages.put("playlist.php", "<rss><channel><item><jwplayer:source file=\"a\" lang=\"RUS|http://v.test/e1_hd_.mp4|\"/></item></channel></rss>");
        Kinokiwi screen = Robolectric.buildActivity(Kinokiwi.class, new Intent().putExtra("live", true)
                .putExtra("u", "55").putExtra("t", "Северный ветер")).setup().get();
        ListView list = screen.findViewById(R.id.kinokiwi_list_view);
        waitFor(() -> list.getAdapter() != null);
        // Tapping row 0 with no view opens the season, and the title then changes to the episode
        // stage.
        list.performItemClick(null, 0, 0);
        waitFor(() -> screen.getTitle().toString().equals(screen.getString(R.string.mw_choose_episode)));
        assertEquals(4200, playedAgain(() -> {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            MaterialDialog quality = dialog();
            // The quality dialog is answered by calling its item listener directly with index 0.
            quality.onItemSelected(quality, new View(screen), 0, "Высокий (HD)", false);
            return screen;
        }));
    }

    @Test
    public void onlainfilmResumesFilmsAndEpisodesWhereThePlayerLeftThem() throws Exception {
        // Quality "1" lets the film start one of its two comma-separated files without a dialog.
        Settings.Quality.SetQuality(context, "1");
        pages.put("/film/9", "<html><div class=\"extra-player\"><iframe src=\"http://player.test/pl.php?filename=a&amp;filmid=77\"></iframe>");
        pages.put("/film/10", "<html><div class=\"extra-player\"><iframe src=\"http://player.test/pl.php?filename=b&amp;pl=1&amp;filmid=78\"></iframe>");
        pages.put("filmid=77", "<script>var fileurl = \"http://v.test/a_360p.mp4,http://v.test/a_720p.mp4\";</script>");
        pages.put("filmid=78", "<script>var pl = \"http://player.test/b.json\";</script>");
        pages.put("/b.json", "{\"playlist\":[{\"playlist\":[{\"file\":\"http://v.test/e1_720p.mp4,\"},{\"file\":\"http://v.test/e2_720p.mp4,\"}]}]}");
        // The film resumes at 4200 on its second play.
        assertEquals(4200, playedAgain(() -> onlainfilm("/film/9")));

        // The serial's pl link leads to b.json, which holds one folder of two episodes; its single
        // season row is tapped open.
        Activity serial = onlainfilm("/film/10");
        ListView list = serial.findViewById(R.id.onlainfilm_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(4200, playedAgain(() -> {
            // Episode row 1 is played twice and resumes.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            return serial;
        }));
        // Episode row 0 was never played, so it starts at 0, because positions are kept per
        // episode.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, player(serial).getIntExtra("position", -1));
    }

    private static Activity onlainfilm(String path) {
        // Starts an Onlainfilm screen for a page path, with the ru extra as the name.
        return Robolectric.buildActivity(Onlainfilm.class, new Intent().putExtra("live", true)
                .putExtra("u", path).putExtra("ru", "Северный ветер")).setup().get();
    }

    @Test
    public void kinostranaMarksAFlatListEpisodeWatchedWhereItReadsTheMarks() throws Exception {
        // outside is the outside server's base URL, so filejs points back at the canned JSON.
        pages.put("/ks/a.html", "<script>window.player_id = 'videoplayer31'; isPl:true, filejs:'" + outside + "/ks/a.json'</script>");
        pages.put("/ks/a.json", "[{\"title\":\"1\",\"folder\":[]},{\"title\":\"2\",\"folder\":[]}]");
        pages.put("/ks/b.html", "<script>window.player_id = 'videoplayer32'; isPl:true, filejs:'" + outside + "/ks/b.json'</script>");
        pages.put("/ks/b.json", "[{\"title\":\"Серия 1\",\"file\":\"\"}]");
        // Page a has folders, so it shows a season list, and row 1 is tapped with no view.
        episodes(outside + "/ks/a.html").performItemClick(null, 1, 1);
        ListView flat = episodes(outside + "/ks/b.html");
        // Page b's list is flat, and its episode is tapped to play it.
        flat.performItemClick(flat.getAdapter().getView(0, null, flat), 0, 0);
        // A fresh screen on page b shows its first row prefixed by the eye string, the watched
        // mark.
        assertTrue(episodes(outside + "/ks/b.html").getAdapter().getItem(0).toString().startsWith(context.getString(R.string.eye)));
    }

    private ListView episodes(String page) throws Exception {
        // Builds a Kinostrana screen for a page and waits until its list is non-empty.
        Kinostrana screen = Robolectric.buildActivity(Kinostrana.class,
                new Intent().putExtra("t", "Северный ветер").putExtra("u", page)).setup().get();
        ListView list = screen.findViewById(R.id.ks_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }
}
