/*
 * Runs the source screens AVideo, Seasonvar, Zona, UAKino and VideoFrame against canned replies
 * put into SiteTest's pages. Each test walks a screen through its lists and dialogs, then checks
 * the URL and title of the intent it starts for the player. The tap helper waits for the screen
 * title and the row count before it clicks a row. The player helper takes the next activity
 * started for result, so each call consumes one started intent. Screens that keep their own HTTP
 * client are given PLAIN, either before they start or swapped back in a finally block.
 */
package ru.talrolor.kino.hd.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Base64;
import android.widget.ListView;

import com.pellato.filmix.Services.AVideo;
import com.pellato.filmix.Services.Seasonvar;

import java.util.function.BiFunction;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.UAKino;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;
import ru.talrolor.kino.hd.SiteTest;

/** Source screens: each lists what its host answers, and a tap hands the chosen link to VideoLauncher. */
public class SourceScreensTest extends SiteTest {
    /** OkHttp reaches the outside server through the JVM proxy only over http, so https requests go as http. */
    private static final OkHttpClient PLAIN = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
            .newBuilder().url(chain.request().url().newBuilder().scheme("http").build()).build())).build();

    /**
     * Each test starts from the same player choice.
     */
    @Before
    public void playInVlc() {
        Settings.Player.Set(context, "VLC Player");
    }

    /** Waits until the screen has the title and the list the rows, taps one and returns the list. */
    private static ListView tap(Activity screen, int list, int title, int rows, int row) throws Exception {
        ListView view = screen.findViewById(list);
        // Both the title and the row count are polled, because a screen reuses one list view for
        // seasons and episodes and only the title tells which stage is showing.
        waitFor(() -> screen.getTitle().toString().equals(screen.getString(title)) && view.getAdapter() != null
                && view.getAdapter().getCount() == rows);
        // performItemClick needs a row view, which is taken from the adapter; the position and the
        // id are both the row index.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        return view;
    }

    private static Intent player(Activity screen) throws Exception {
        // A one-element array lets the lambda keep the intent it found.
        ShadowActivity.IntentForResult[] started = {null};
        // getNextStartedActivityForResult removes the intent it returns, so two calls after two
        // plays give the two intents in order.
        waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    @Test
    public void aVideoPlaysTheQualityPickedForTheEpisodeTapped() throws Exception {
        // The replies give two seasons, two episodes in season 2, and a master playlist with a
        // 360p and a 720p variant; kpid 4001 is the kp extra of the screen below.
        pages.put("&season=2&episode=2", "{\"translator\":[],\"manifest\":{\"m3u8\":\"http://cdn.test/master.m3u8\"}}");
        pages.put("&season=2", "{\"translator\":[],\"playlist\":{\"seasons\":[{\"name\":1},{\"name\":2}],\"episodes\":[{\"name\":1},{\"name\":2}]}}");
        pages.put("/apivideo.ru/videos.json?kpid=4001&identifier=", "{\"translator\":[],\"playlist\":{\"seasons\":[{\"name\":1},{\"name\":2}]}}");
        pages.put("/cdn.test/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=640x360,BANDWIDTH=1\nhttp://cdn.test/360.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720,BANDWIDTH=2\nhttp://cdn.test/720.m3u8\n");
        AVideo screen = Robolectric.buildActivity(AVideo.class, new Intent().putExtra("t", "Северный ветер").putExtra("kp", "4001")).setup().get();
        // Row 1 of each list picks season 2 and then episode 2.
        tap(screen, R.id.avideo_list_view, R.string.mw_choos_season, 2, 1);
        tap(screen, R.id.avideo_list_view, R.string.mw_choose_episode, 2, 1);
        waitFor(() -> dialog().getTitleView().getText().toString().equals(screen.getString(R.string.mw_choose_quality)));
        // Index 1 of the quality dialog is the second variant, so the 720p stream URL is started.
        pick(dialog(), 1);
        Intent player = player(screen);
        assertEquals("http://cdn.test/720.m3u8", player.getDataString());
        // The title appends season x episode, here (2x2).
        assertEquals("Северный ветер (2x2)", player.getStringExtra("title"));

        // An empty seasons list makes the screen skip both lists and go straight to the quality
        // dialog.
        pages.put("kpid=4002", "{\"translator\":[],\"playlist\":{\"seasons\":[]},\"manifest\":{\"m3u8\":\"http://cdn.test/master.m3u8\"}}");
        AVideo film = Robolectric.buildActivity(AVideo.class, new Intent().putExtra("t", "Тихая гавань").putExtra("kp", "4002")).setup().get();
        waitFor(() -> dialog().getTitleView().getText().toString().equals(film.getString(R.string.mw_choose_quality)));
        pick(dialog(), 0);
        assertEquals("Тихая гавань", player(film).getStringExtra("title"));
        assertTrue(film.isFinishing()); // a film opened after a serial leaves once played
    }

    @Test
    public void aVideoSecondQualityWithOnlyOneVariantPlaysThatVariant() throws Exception {
        // Quality "1" with a master playlist of one variant starts that variant without a dialog,
        // so player() is read without a pick.
        Settings.Quality.SetQuality(context, "1");
        pages.put("kpid=4002", "{\"translator\":[],\"playlist\":{\"seasons\":[]},\"manifest\":{\"m3u8\":\"http://cdn.test/one.m3u8\"}}");
        pages.put("/cdn.test/one.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=1280x720,BANDWIDTH=2\nhttp://cdn.test/720.m3u8\n");
        AVideo film = Robolectric.buildActivity(AVideo.class, new Intent().putExtra("t", "Тихая гавань").putExtra("kp", "4002")).setup().get();
        assertEquals("http://cdn.test/720.m3u8", player(film).getDataString());
    }

    private static String file(String url) {
        // Builds the file field the Seasonvar playlist is fed: "#2" followed by the URL's bytes in
        // Base64 on one line.
        return "#2" + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void seasonvarPlaysTheEpisodeTappedInTheVoiceChosenWithTheRestAsPlaylist() throws Exception {
        // The show page lists two seasons. The season page holds the secure mark, the time and the
        // season and serial ids. player.php answers two voice playlists, and only the second one
        // is served.
        pages.put("/seasonvar.ru/show.html", "<html><div class=\"pgs-seaslist\"><a href=\"/s1.html\">1</a> <a href=\"/s2.html\">2</a></div>");
        pages.put("/seasonvar.ru/s2.html", "<script>var data = {'secureMark': 'abc', 'time': 123};</script>"
                + "<div data-id-season=\"22\" data-id-serial=\"7\"></div>");
        pages.put("/seasonvar.ru/player.php", "<a href=\"/playls2/abc/trans/list.txt\"></a><a href=\"/playls2/abc/transLostFilm/list.txt\"></a>");
        pages.put("/seasonvar.ru/playls2/abc/transLostFilm/list.txt", "[{\"title\":\"1 серия\",\"file\":\"" + file("http://v.test/e1.mp4")
                + "\"},{\"title\":\"2 серия\",\"file\":\"" + file("http://v.test/e2.mp4") + "\"}]");
        String[] post = {""};
        BiFunction<String, String, String> fromPages = reply;
        // The reply function is wrapped to copy the body sent to player.php, and every request is
        // still handed to the original lookup.
        reply = (request, body) -> {
            if (request.contains("player.php")) post[0] = body;
            return fromPages.apply(request, body);
        };
        Seasonvar screen = Robolectric.buildActivity(Seasonvar.class, new Intent().putExtra("t", "Северный ветер")
                .putExtra("u", "http://seasonvar.ru/show.html")).setup().get();
        // Row 1 opens the second season page, s2.html.
        tap(screen, R.id.seasonvar_list_view, R.string.mw_choos_season, 2, 1);
        waitFor(() -> dialog().getTitleView().getText().toString().equals(screen.getString(R.string.mw_choose_voice)));
        // The second voice comes from the second playlist link.
        assertEquals("LostFilm", dialog().getItems().get(1).toString());
        // The POST must carry the values read from the season page: id 22 and serial 7 from the
        // data attributes, and secure abc and time 123 from the script.
        for (String field : new String[]{"id=22", "serial=7", "secure=abc", "time=123"})
            assertEquals(field, true, post[0].contains(field));
        pick(dialog(), 1);
        // Tapping episode row 0 plays e1 and passes both episodes as the playlist, named by season
        // and episode.
        tap(screen, R.id.seasonvar_list_view, R.string.mw_choose_episode, 2, 0);
        Intent player = player(screen);
        assertEquals("http://v.test/e1.mp4", player.getDataString());
        Parcelable[] list = player.getParcelableArrayExtra("video_list");
        // Entry 1 of the playlist is the following episode.
        assertEquals("http://v.test/e2.mp4", list[1].toString());
        assertArrayEquals(new String[]{"Северный ветер (2x1)", "Северный ветер (2x2)"}, player.getStringArrayExtra("video_list.name"));
    }

    @Test
    public void zonaFromTheSourceListNamesAndKeysTheEpisodeByTheSerial() throws Exception {
        // The domain setting points the screen at the test host.
        Settings.DEFAULT_ZONA_DOMAIN.set(context, "http://zona.test");
        // With quality "2" the started title ends in ".HQ.mp4".
        Settings.Quality.SetQuality(context, "2");
        pages.put("/tvseries/veter/season-1", "{\"items\":{\"1\":{\"title\":\"Пилот\",\"episode\":\"1\",\"mobi_link_id\":77}},\"count\":1}");
        pages.put("/tvseries/veter", "{\"seasons\":{\"count\":1,\"current\":1}}");
        pages.put("/api/v1/video/77", "{\"url\":\"http://v.test/z1.mp4\"}");
        Zona screen = Robolectric.buildActivity(Zona.class, new Intent().putExtra("live", true).putExtra("u", "veter")
                .putExtra("type", true).putExtra("t", "Северный ветер")).setup().get();
        // The first stage shows the one source row under the video_from_zona title; tapping it
        // loads the season's single episode.
        tap(screen, R.id.zona_list_view, R.string.video_from_zona, 1, 0);
        tap(screen, R.id.zona_list_view, R.string.mw_choose_episode, 1, 0);
        assertEquals("Северный ветер.HQ.mp4", player(screen).getStringExtra("title"));
        // Playing writes a seasons record under "z_" plus the u extra, and Sql.Seasons.get reports
        // it.
        assertTrue(Sql.Seasons.get("z_veter", "0", "0"));
        // The same episode is tapped again after the record exists.
        tap(screen, R.id.zona_list_view, R.string.mw_choose_episode, 1, 0);
        assertEquals("Северный ветер.HQ.mp4", player(screen).getStringExtra("title")); // played again, same name
    }

    @Test
    public void uaKinoPlaysTheEpisodeTappedInTheSeasonTapped() throws Exception {
        OkHttpClient client = ReflectionHelpers.getStaticField(UAKino.class, "client");
        // UAKino keeps its client in a static field, which is swapped for PLAIN and restored in
        // finally so later tests get the original client.
        ReflectionHelpers.setStaticField(UAKino.class, "client", PLAIN);
        try {
            // The search result links the serial's page, whose season tabs carry the uids s1 and
            // s2 used in the season request.
            pages.put("yadoma.tv/search_result.php", "<a href=\"video/1234-veter\"><span class=\"title_label\">Сериал</span></a>");
            pages.put("yadoma.tv/video/1234-veter", "<li class=\"season-tab-btn\" data-season-uid=\"s1\"><span></span>Сезон 1</li>"
                    + "<li class=\"season-tab-btn\" data-season-uid=\"s2\"><span></span>Сезон 2</li>");
            pages.put("season_series.php?uid=s2", "{\"content\":\"<a data-uid=\\\"e1\\\" data-number=\\\"1\\\"></a><a data-uid=\\\"e2\\\" data-number=\\\"2\\\"></a>\"}");
            pages.put("ifr_player.php?mid=e2&", "<script>player({file: '//cdn.test/e2.mp4'});</script>");
            UAKino screen = Robolectric.buildActivity(UAKino.class, new Intent().putExtra("q", "Северный ветер 2017")).setup().get();
            // Row 1 picks season s2, whose two episodes e1 and e2 come from the JSON content; row
            // 1 of that list then plays e2.
            tap(screen, R.id.uakino_list_view, R.string.mw_choos_season, 2, 1);
            ListView episodes = tap(screen, R.id.uakino_list_view, R.string.mw_choose_episode, 2, 1);
            // The episode label is the episode string followed by the data-number value.
            assertEquals(screen.getString(R.string.episode) + "2", episodes.getAdapter().getItem(1));
            Intent player = player(screen);
            // The protocol-relative file //cdn.test/e2.mp4 is started over http.
            assertEquals("http://cdn.test/e2.mp4", player.getDataString());
            // The title is the q extra followed by (2x2).
            assertEquals("Северный ветер 2017 (2x2)", player.getStringExtra("title"));
        } finally {
            ReflectionHelpers.setStaticField(UAKino.class, "client", client);
        }
    }

    @Test
    public void videoFramePlaysTheQualityPickedForTheEpisodeTapped() throws Exception {
        // The kp page lists two season links of serial 77. The season 2 page holds episodes 501
        // and 502, the videoId and the data attributes for the stats request.
        pages.put("/kp/4001/", "<div class='seasons'><a href='/tv/77/1/'>Сезон 1</a><a href='/tv/77/2/'>Сезон 2</a></div>");
        pages.put("/tv/77/2/", "<div class='seasons'></div><div class='items'><div data-id='501' data-num='1' title='Пилот'></div>"
                + "<div data-id='502' data-num='2' title='Буря'></div></div><script>{videoId:\"y1\"}</script>"
                + "<div data-cost='c1' data-translate='t1' data-st='k1' data-valid='v1'></div>");
        // The stats key shows how the request is built: y from videoId, id from serial 77 and
        // episode 502, and t, c, k and key from the data attributes.
        pages.put("/videoframe.online/stats.php?y=y1&id=77_502&t=t1&c=c1&type=tv&k=k1&key=v1", "{\"url\":\"http://cdn.test/vf/master.m3u8\"}");
        pages.put("/cdn.test/vf/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\n./360.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2,RESOLUTION=1280x720\n./720.m3u8\n");
        ActivityController<VideoFrame> started = Robolectric.buildActivity(VideoFrame.class,
                new Intent().putExtra("t", "Северный ветер").putExtra("kp", "4001"));
        // The instance client is replaced once the activity object exists but before setup runs
        // onCreate, so the first requests already use PLAIN.
        ReflectionHelpers.setField(started.get(), "client", PLAIN);
        VideoFrame screen = started.setup().get();
        tap(screen, R.id.vf_list_view, R.string.mw_choos_season, 2, 1);
        tap(screen, R.id.vf_list_view, R.string.mw_choose_episode, 2, 1);
        waitFor(() -> dialog().getTitleView().getText().toString().equals(screen.getString(R.string.mw_choose_quality)));
        // The quality labels come from the variant heights, and the second label is 720p.
        assertEquals("720p (Высокое)", dialog().getItems().get(1).toString());
        pick(dialog(), 1);
        Intent player = player(screen);
        // The relative variant ./720.m3u8 is resolved against the master playlist's folder.
        assertEquals("http://cdn.test/vf/720.m3u8", player.getDataString());
        // The title adds the episode's title attribute after the (2x2) mark.
        assertEquals("Северный ветер (2x2). Буря", player.getStringExtra("title"));
    }
}
