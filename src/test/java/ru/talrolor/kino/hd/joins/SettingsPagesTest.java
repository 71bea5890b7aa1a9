/*
 * Changes settings through their own screens (settings_2's spinners, and the torrent library's
 * SeekBar) and checks that the screens built afterwards pick the changes up: FilmixMain, new_main
 * and the torrent Search. The main looper is idled after each change so the listeners store the
 * value before the next screen is created. filmixRows counts only FILMIX rows, which shows how
 * many results the count setting lets through.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pellato.filmix.Views.FilmixMain;

import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.new_main;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;
import ru.veldetra.lib.torrents.gui.Search;

public class SettingsPagesTest extends SiteTest {
    @Test
    public void topBarPageAndGridChosenInSettingsAreWhatTheCatalogueOpensOn() throws Exception {
        settings_2 s = Robolectric.buildActivity(settings_2.class).setup().get();
        ((Spinner) s.findViewById(R.id.new_topbar_items_settings)).setSelection(2);
        ((Spinner) s.findViewById(R.id.new_list_items_type_setting)).setSelection(1);
        // Runs the spinner selection listeners so both choices are stored before the catalogue
        // opens.
        shadowOf(Looper.getMainLooper()).idle();

        FilmixMain main = catalogue();
        // Page 2 of the top bar holds these two titles. The list adapter still holds them while
        // the grid is the visible view.
        assertEquals("[Городские огни, Хроники долины]", titles(main.findViewById(R.id.new_main_items_list)).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.grid_items_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.new_main_items_list).getVisibility());

        // The second catalogue has fewer sections: a start page beyond them opens its first.
        ((Spinner) s.findViewById(R.id.new_topbar_items_settings)).setSelection(7);
        // The stored value must be written before new_main is built.
        shadowOf(Looper.getMainLooper()).idle();
        new_main second = Robolectric.buildActivity(new_main.class).setup().get();
        waitFor(() -> requested.contains("http://kinosha.cc/bestmovies/") && second.findViewById(R.id.new_items_loading).getVisibility() == View.GONE);
    }

    @Test
    public void torrentCountSetFromTheSearchMenuLimitsTheNextSearch() throws Exception {
        // Four file entries, each followed by a link to its own "/t/" address.
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= 4; i++)
            files.append("<div class=\"file-item\">Северный ветер ").append(i).append(" (1.4 GB)</div><a onclick=\"window.location.href='")
                    .append(outside).append("/t/").append(i).append("'\">");
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, "https://filmix.test");
        // The stub path is the domain's host plus "/download/" and the fid passed by search().
        pages.put("/filmix.test/download/101", files.toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(context, outside);
        Search first = search();
        // With the default count, all four entries are listed.
        waitFor(() -> filmixRows(first) == 4);
        shadowOf(first).clickMenuItem(R.id.go_to_settings);
        Intent open = shadowOf(first).getNextStartedActivity();
        assertEquals(ru.veldetra.lib.torrents.gui.Settings.class.getName(), open.getComponent().getClassName());

        ru.veldetra.lib.torrents.gui.Settings settings = Robolectric.buildActivity(ru.veldetra.lib.torrents.gui.Settings.class, open).setup().get();
        SeekBar count = settings.findViewById(R.id.torrents_count_selector);
        // 10 is the stored default.
        assertEquals(10, count.getProgress());
        count.setProgress(2);
        // setProgress does not fire onStopTrackingTouch, so the test calls it as a finished drag
        // would.
        shadowOf(count).getOnSeekBarChangeListener().onStopTrackingTouch(count);

        Search again = search();
        // The next search lists only two FILMIX rows.
        waitFor(() -> filmixRows(again) == 2);

        // As new_profile's torrent button starts it: with the theme flag and no Filmix id.
        headers.clear();
        Launchers.Torrent(again, "Другой фильм", "M");
        Search other = Robolectric.buildActivity(Search.class, shadowOf(again).getNextStartedActivity()).setup().get();
        shadowOf(other).clickMenuItem(R.id.go_to_settings);
        // The settings screen is passed the theme flag it was started with.
        assertTrue(shadowOf(other).getNextStartedActivity().getBooleanExtra("theme", false));
        waitFor(() -> headers.keySet().stream().anyMatch(path -> path.startsWith("/filmix.test/download/")));
        // Without a Filmix id, the search asks a download path other than the one for 101.
        assertFalse(headers.containsKey("/filmix.test/download/101"));
    }

    /** The search as the catalogue's title screen starts it for Северный ветер. */
    private Search search() {
        Intent i = new Intent(context, Search.class).putExtra("q", "Северный ветер").putExtra("type", "M").putExtra("fid", "101").putExtra("orig", "North Wind");
        return Robolectric.buildActivity(Search.class, i).setup().get();
    }

    /**
     * Counts rows whose server is FILMIX, and gives 0 while the adapter is unset.
     */
    private static int filmixRows(Search s) throws Exception {
        ListAdapter a = ((ListView) s.findViewById(R.id.torrents_list)).getAdapter();
        int n = 0;
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (new JSONObject((String) a.getItem(i)).getString("server").equals("FILMIX")) n++;
        return n;
    }
}
