/*
 * Replaces the reply hook with one handler that answers every stub path the HDGO screens and the
 * torrent Search request, and returns null for any other path. In the HDGO chain, "/w/" returns an
 * iframe pointing to "/p", and "/p" returns a script whose media url is the mp4; the tests check
 * the Referer recorded on that mp4 request. The torrent tests read the Search list, whose items
 * are JSON strings, and find a row by its "server" field.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.SiteTest;
import ru.veldetra.lib.torrents.Helpers.Prefs;
import ru.veldetra.lib.torrents.gui.Search;

/** Video and torrent services, with their hosts played by pages on this machine. */
public class ServicesTest extends SiteTest {
    @Before
    public void answerTheServicePages() {
        // Set in @Before so each test starts with this handler rather than one left by another
        // test.
        reply = (path, body) -> {
            if (path.equals("/w/")) return "<html><body><iframe src=\"" + outside + "/p\"></iframe></body></html>";
            if (path.equals("/p")) return "<script>media: [{url:'" + outside + "/video/7/3/f.mp4'}]</script>";
            // Only the request's headers matter, so the body is empty.
            if (path.equals("/video/7/3/f.mp4")) return "";
            // One result row with size 1.4 GB, seeds 12 and leechers 3, followed by two more
            // searches. Each answer's row carries its own seed count.
            if (path.startsWith("/search/0/0/000/2/"))
                return "<a class=\"downgif\" href=\"/d/1\"></a><a href=\"magnet:?xt=1\">m</a><a href=\"/t/1\">Матрица</a></td>"
                        + "<td>1</td><td align=\"right\">1.4&nbsp;GB</td><td><img alt=\"S\" />12</td><td class=\"red\">3</td>";
            if (path.startsWith("/search?type=movies")) return "<a target=\"_blank\" href=\"/movie/9\">Матрица</a>";
            // The first quality cell is a header with no row after it. The second starts the real
            // row, whose seed span holds 40.
            if (path.equals("/movie/9"))
                return "<td class=\"column first quality\"><span>Качество</span></td>"
                        + "<td class=\"column first quality\"><span class=\"icon\"></span>1080p</td><td class=\"column video\">H264</td>"
                        + "<td class=\"column audio\">Дубляж</td><td class=\"column size\">8 GB</td><td><span class=\"seed\">40</span>"
                        + "<span class=\"leech\">5</span><a data-torrent=\"/t/9\" data-default=\"magnet:?xt=9\"></a></td>";
            if (path.startsWith("/torrentom.com/ajax.php?")) return "<table><td><a href=\"/film/5\">Матрица</a></td></table>";
            // The title cell and size cell are what the row's "title" joins as "Матрица | 1.4 GB".
            // The seed count 12 is in data-sort-value.
            if (path.equals("/torrentom.com/film/5"))
                return "<td width=\"200\">Матрица</td>\n<td align=\"center\">1.4 GB</td><td data-sort-value=\"12\">12</td>"
                        + "<td><a href=\"magnet:?xt=5\">m</a><a href=\"/downloadt.php?id=5\">t</a></td>";
            return null;
        };
    }

    @Test
    public void bothHdgoScreensSendTheSiteAsReferer() throws Exception {
        // The quality is set before the screen reads it.
        Settings.Quality.SetQuality(context, "1");
        Robolectric.buildActivity(HDGO.class, new Intent().putExtra("hdgo", outside + "/w/").putExtra("t", "Фильм")).setup();
        waitFor(() -> headers.containsKey("/video/7/3/f.mp4"));
        // remove drops the recorded request, so the wait for the second screen cannot be satisfied
        // by the first screen's request.
        assertEquals("http://127.0.0.1", headers.remove("/video/7/3/f.mp4").getFirst("Referer"));

        Intent live = new Intent().putExtra("live", true).putExtra("u", outside + "/w/").putExtra("t", "Фильм");
        // The second HDGO screen is a different class, started with "live" and "u" extras instead
        // of "hdgo".
        Robolectric.buildActivity(com.pellato.filmix.Services.HDGO.class, live).setup();
        waitFor(() -> headers.containsKey("/video/7/3/f.mp4"));
        assertEquals("http://127.0.0.1", headers.get("/video/7/3/f.mp4").getFirst("Referer"));
    }

    @Test
    public void torrentSearchGoesOnFromRutorToTorrentino() throws Exception {
        Search s = torrents();
        // The search is treated as done once the row exists and the latest dialog has closed.
        waitFor(() -> row(s, "TORRENTINO") != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("40", row(s, "TORRENTINO").getString("seeds"));
    }

    @Test
    public void torrentomRowsShowSeedsUnderSeeds() throws Exception {
        Search s = torrents();
        waitFor(() -> row(s, "TORRENTOM") != null && !ShadowDialog.getLatestDialog().isShowing());
        JSONObject row = row(s, "TORRENTOM");
        assertEquals("12", row.getString("seeds"));
        assertEquals("Матрица | 1.4 GB", row.getString("title"));
    }

    /** The torrent search as the title screens start it. */
    private Search torrents() {
        // Points the domains at the stub server before Search reads them.
        Settings.DEFAULT_RUTOR_DOMAIN.set(context, outside);
        Prefs.Domains.Torrentino.Set(context, outside);
        Intent i = new Intent().putExtra("q", "Матрица").putExtra("type", "M").putExtra("fid", "201").putExtra("orig", "Matrix");
        return Robolectric.buildActivity(Search.class, i).setup().get();
    }

    /**
     * Returns the first row whose server matches. It returns null while the adapter is unset or
     * when no row matches, which lets the callers poll.
     */
    private static JSONObject row(Search s, String server) throws Exception {
        ListAdapter a = ((ListView) s.findViewById(R.id.torrents_list)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            JSONObject row = new JSONObject((String) a.getItem(i));
            if (row.getString("server").equals(server)) return row;
        }
        return null;
    }
}
