/*
 * Runs the net.pellato screens: the launcher entry and section paging of new_main, the year filter
 * request, and a section switch made while an earlier one still loads. It also covers list type
 * across a restart, search paging and error pages, the play source chosen in settings, and profile
 * parsing through private methods called by reflection.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.pellato.Helpers.DateTime;
import net.pellato.Views.new_main;
import net.pellato.Views.new_profile;
import net.pellato.Views.new_search;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Filmix;
import ru.talrolor.kino.hd.Services.Zona;
import ru.talrolor.kino.hd.SiteTest;

/** The net.pellato screens; their own site has no stand-in, so SiteTest's outside server answers it with 404. */
public class PellatoScreensTest extends SiteTest {
    @Test
    public void launcherOpensTheSecondCatalogue() throws Exception {
        // A launcher query limited to the app's own package. The loop passes if any match is
        // new_main.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        boolean listed = false;
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(main, 0))
            listed |= r.activityInfo.name.equals(new_main.class.getName());
        assertTrue(listed);
        // The first section has a second page, which the list loads as soon as it shows its end.
        pages.put("/bestmovies/page/2/", item("Б"));
        // The first page ends with the next-arrow markup, so the list asks for /bestmovies/page/2/
        // and reaches two rows.
        pages.put("/bestmovies/", item("А") + "<a class=\"next\"><i class=\"ion-ios-arrow-thin-right\">");
        new_main m = Robolectric.buildActivity(new_main.class, main.setClassName(context, new_main.class.getName())).setup().get();
        ListView list = m.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // A year item of the menu asks the site for that year, from the section's first page.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Records the path of any request whose body names set_year and 2015, and returns null, so
        // this reply answers nothing itself.
        reply = (request, body) -> {
            if (body.contains("set_year") && body.contains("2015")) asked.add(request);
            return null;
        };
        shadowOf(m).clickMenuItem(R.id.menu_sorting_with_years_2015);
        waitFor(() -> !asked.isEmpty());
        // The year request goes to the section's first page, not to page 2, which was loaded last.
        assertEquals("/kinosha.cc/bestmovies/", asked.get(0));
    }

    @Test
    public void aSectionPickedWhileTheLastOneLoadsShowsOnlyItsOwnTitles() throws Exception {
        pages.put("/bestmovies/", item("А"));
        new_main m = Robolectric.buildActivity(new_main.class).setup().get();
        ListView list = m.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The second section answers only after the third has been picked.
        CountDownLatch picked = new CountDownLatch(1);
        List<String> asked = new CopyOnWriteArrayList<>();
        // The filmy-2017 request blocks its thread for up to 10 seconds until picked is counted
        // down, then returns "В". /movies/ returns "Г" and "Д", and anything else gets null.
        reply = (request, body) -> {
            asked.add(request);
            if (request.endsWith("/filmy-2017/")) {
                try {
                    picked.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return item("В");
            }
            return request.endsWith("/movies/") ? item("Г") + item("Д") : null;
        };
        // Index 1 is the filmy-2017 section.
        m.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> asked.contains("/kinosha.cc/filmy-2017/"));
        // A tap on the old list's row while the next one loads opens nothing.
        while (shadowOf(m).getNextStartedActivity() != null) ;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(m).getNextStartedActivity());
        // Index 2 is the /movies/ section. The drawer's item 2 becoming checked shows the switch
        // took effect.
        m.getSupportActionBar().setSelectedNavigationItem(2);
        NavigationView drawer = m.findViewById(R.id.nav_view);
        waitFor(() -> drawer.getMenu().getItem(2).isChecked());
        // Releases the late filmy-2017 answer only after the third section is picked.
        picked.countDown();
        waitFor(() -> asked.contains("/kinosha.cc/movies/") && m.findViewById(R.id.new_items_loading).getVisibility() == View.GONE);
        // Only "Г" and "Д" may be listed. A count of 1 or 3 would mean the stale "В" answer got
        // in.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void listTypeFromTheSettingsScreenShowsTheList() throws Exception {
        String[] types = context.getResources().getStringArray(R.array.new_items_list_types_array);
        // types[1] shows the grid and types[0] shows the list. The switch happens between two stop
        // and restart cycles.
        Settings.DEFAULT_NEW_LIST_TYPE.set(context, types[1]);
        ActivityController<new_main> c = Robolectric.buildActivity(new_main.class).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.grid_items_view).getVisibility());
        Settings.DEFAULT_NEW_LIST_TYPE.set(context, types[0]);
        // Going through stop and restart makes the screen apply the changed setting without being
        // rebuilt.
        c.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.new_main_items_list).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.grid_items_view).getVisibility());
        // Waits out the load that the restart began.
        waitFor(() -> c.get().findViewById(R.id.new_items_loading).getVisibility() == View.GONE);
    }

    @Test
    public void searchFieldSearchesTheSite() throws Exception {
        new_search s = Robolectric.buildActivity(new_search.class).setup().get();
        SearchView field = s.findViewById(R.id.new_search_query);
        // A two-letter query is refused with the minimum-length toast.
        field.setQuery("ab", true);
        assertEquals(s.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
        // The first search has a second page, which the list loads as soon as it shows its end.
        pages.put("/page/2/", item("Матрица 2: Перезагрузка"));
        // The query "Матрица 2" sent URL-encoded contains "%202" (%20 for the space, then 2), so
        // this key answers it. Its next marker makes the list load /page/2/, which gives two rows.
        pages.put("%202", item("Матрица 2") + "<div class=\"next\">");
        pages.put("/search/", item("Матрица"));
        field.setQuery("Матрица 2", true);
        ListView list = s.findViewById(R.id.new_search_results_list_view);
        waitFor(() -> titles(list).size() == 2);
        // A new query replaces the rows: /search/ returns just "Матрица".
        field.setQuery("Матрица", true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Матрица]", titles(list).toString());
        // A search whose page is the site's error block leaves no row of the last one to tap.
        pages.put("/search/", "<p class=\"title-block\">Внимание! Обнаружена ошибка</p>");
        field.setQuery("Терминатор", true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The error block shows the not-found view and leaves no rows.
        assertEquals(View.VISIBLE, s.findViewById(R.id.new_search_results_not_found_material).getVisibility());
        assertEquals("[]", titles(list).toString());
    }

    @Test
    public void playStartsTheSourceChosenInSettings() throws Exception {
        String[] sources = context.getResources().getStringArray(R.array.new_video_sources);
        // sources[2] makes play open the Filmix activity.
        Settings.VIDEO_SOURCES_DEFAULT.set(context, sources[2]);
        new_profile p = profile();
        p.on_play_click(null);
        assertEquals(Filmix.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // A serial whose Zona link was found: Zona is told it is a serial.
        call(p, "ParsePlay", "{\"pl\":[]}");
        shadowOf(p).getNextStartedActivity();
        // Only the iframe link is set, which gives the page the Zona link it needs.
        call(p, "ParseYoho", "{\"moonwalk\":\"\",\"hdgo\":\"\",\"iframe\":\"http://127.0.0.1/kp/301/\"}");
        Settings.VIDEO_SOURCES_DEFAULT.set(context, sources[7]);
        // sources[7] makes play open Zona, with "s" set to true for a serial.
        p.on_play_click(null);
        Intent zona = shadowOf(p).getNextStartedActivity();
        assertEquals(Zona.class.getName(), zona.getComponent().getClassName());
        assertTrue(zona.getBooleanExtra("s", false));
    }

    @Test
    public void pageShowsDateAndOriginalTitleApart() throws Exception {
        new_profile p = profile();
        call(p, "Parse", "<html><h1 class=\"title\">Матрица</h1><meta property=\"ya:ovs:upload_date\" content=\"2017-05-01\">"
                + "<meta property=\"ya:ovs:original_name\" content=\"The Matrix \">");
        // The upload date is expected exactly as DateTime.ISO8601 formats it. The original name's
        // trailing space is trimmed.
        assertEquals(DateTime.ISO8601("2017-05-01"), ((TextView) p.findViewById(R.id.new_Date)).getText().toString());
        assertEquals("The Matrix", ((TextView) p.findViewById(R.id.new_Original)).getText().toString());
    }

    /** A result block of the site's search page. */
    private static String item(String title) {
        // Every result links to the same /1.html. Only the span text tells the rows apart.
        return "<div class=\"poster\"><a href=\"/1.html\"></a><div class=\"title\"><span>" + title + "</span></div><div class=\"clearfix\">";
    }

    private static void call(Object o, String method, String arg) throws Exception {
        // getDeclaredMethod searches only the object's own class for a private method taking one
        // String. An exception the method throws comes back wrapped in InvocationTargetException.
        Method m = o.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(o, arg);
    }
}
