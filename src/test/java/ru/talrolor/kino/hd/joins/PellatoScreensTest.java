package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        boolean listed = false;
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(main, 0))
            listed |= r.activityInfo.name.equals(new_main.class.getName());
        assertTrue(listed);
        new_main m = Robolectric.buildActivity(new_main.class, main.setClassName(context, new_main.class.getName())).setup().get();
        waitFor(() -> m.findViewById(R.id.new_items_loading).getVisibility() == View.GONE);
        // A year item of the menu asks the site for that year.
        List<String> bodies = new CopyOnWriteArrayList<>();
        reply = (request, body) -> {
            bodies.add(body);
            return null;
        };
        shadowOf(m).clickMenuItem(R.id.menu_sorting_with_years_2015);
        waitFor(() -> bodies.stream().anyMatch(body -> body.contains("set_year") && body.contains("2015")));
    }

    @Test
    public void listTypeFromTheSettingsScreenShowsTheList() throws Exception {
        String[] types = context.getResources().getStringArray(R.array.new_items_list_types_array);
        Settings.DEFAULT_NEW_LIST_TYPE.set(context, types[1]);
        ActivityController<new_main> c = Robolectric.buildActivity(new_main.class).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.grid_items_view).getVisibility());
        Settings.DEFAULT_NEW_LIST_TYPE.set(context, types[0]);
        c.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.new_main_items_list).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.grid_items_view).getVisibility());
        waitFor(() -> c.get().findViewById(R.id.new_items_loading).getVisibility() == View.GONE);
    }

    @Test
    public void searchFieldSearchesTheSite() throws Exception {
        new_search s = Robolectric.buildActivity(new_search.class).setup().get();
        SearchView field = s.findViewById(R.id.new_search_query);
        field.setQuery("ab", true);
        assertEquals(s.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
        // The first search has a second page, which the list loads as soon as it shows its end.
        pages.put("/page/2/", item("Матрица 2: Перезагрузка"));
        pages.put("%202", item("Матрица 2") + "<div class=\"next\">");
        pages.put("/search/", item("Матрица"));
        field.setQuery("Матрица 2", true);
        ListView list = s.findViewById(R.id.new_search_results_list_view);
        waitFor(() -> titles(list).size() == 2);
        field.setQuery("Матрица", true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Матрица]", titles(list).toString());
        // A search whose page is the site's error block leaves no row of the last one to tap.
        pages.put("/search/", "<p class=\"title-block\">Внимание! Обнаружена ошибка</p>");
        field.setQuery("Терминатор", true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, s.findViewById(R.id.new_search_results_not_found_material).getVisibility());
        assertEquals("[]", titles(list).toString());
    }

    @Test
    public void playStartsTheSourceChosenInSettings() throws Exception {
        String[] sources = context.getResources().getStringArray(R.array.new_video_sources);
        Settings.VIDEO_SOURCES_DEFAULT.set(context, sources[2]);
        new_profile p = profile();
        p.on_play_click(null);
        assertEquals(Filmix.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // A serial whose Zona link was found: Zona is told it is a serial.
        call(p, "ParsePlay", "{\"pl\":[]}");
        shadowOf(p).getNextStartedActivity();
        call(p, "ParseYoho", "{\"moonwalk\":\"\",\"hdgo\":\"\",\"iframe\":\"http://127.0.0.1/kp/301/\"}");
        Settings.VIDEO_SOURCES_DEFAULT.set(context, sources[7]);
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
        assertEquals(DateTime.ISO8601("2017-05-01"), ((TextView) p.findViewById(R.id.new_Date)).getText().toString());
        assertEquals("The Matrix", ((TextView) p.findViewById(R.id.new_Original)).getText().toString());
    }

    /** A result block of the site's search page. */
    private static String item(String title) {
        return "<div class=\"poster\"><a href=\"/1.html\"></a><div class=\"title\"><span>" + title + "</span></div><div class=\"clearfix\">";
    }

    private static void call(Object o, String method, String arg) throws Exception {
        Method m = o.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(o, arg);
    }
}
