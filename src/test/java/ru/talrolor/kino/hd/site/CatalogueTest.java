/*
 * Checks the main screen's catalogue list against the test site: default order and title sorting,
 * paging on scroll, a drawer section narrowed by a year filter, and the title screen that a row
 * opens. The filter test replaces the screen's private HTTP client with one that holds back
 * next-page requests. A stale page therefore arrives after the filter is reset, and it must not
 * replace the newer list.
 */
package ru.talrolor.kino.hd.site;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.Test;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class CatalogueTest extends SiteTest {

    @Test
    public void listsTheNewestFirstAndSortsByTitleFromTheMenu() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        // The default order is newest first, and these six rows make up the first page.
        assertEquals(asList("Тихая гавань", "Городские огни", "Лисёнок и звёзды", "Северный ветер", "Последний рейс", "Горные тропы"), titles(list));

        shadowOf(main).clickMenuItem(R.id.menu_sorting_abc);
        // Sorting reloads the list, so the test waits for the new first title before it compares
        // the whole page.
        waitFor(() -> titles(list).get(0).equals("Весёлый лес"));
        assertEquals(asList("Весёлый лес", "Горные тропы", "Городские огни", "Лисёнок и звёзды", "Последний рейс", "Северный ветер"), titles(list));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        // Selecting index 5, the sixth and last row, reaches the end of the list and asks for the
        // next page; 6 + 2 rows give the count of 8.
        list.setSelection(5);
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals(asList("Весёлый лес", "Хроники долины"), titles(list).subList(6, 8));
    }

    @Test
    public void aSectionFromTheDrawerNarrowedByAYearFilter() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Choosing the films section narrows the first page to four of the six titles.
        drawer.getMenu().performIdentifierAction(R.id.nav_films, 0);
        waitFor(() -> titles(list).size() == 4);
        assertEquals(asList("Тихая гавань", "Северный ветер", "Последний рейс", "Горные тропы"), titles(list));
        // The filtered list's next page answers only after the filter has been reset and the
        // reset's own first page has come, so that the older answer reaches the screen last.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch reset = new CountDownLatch(1);
        // The private client field is read and replaced by reflection. newBuilder shares the
        // original dispatcher, so the running-call counts below cover the screen's requests.
        Field field = FilmixMain.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = ((OkHttpClient) field.get(main)).newBuilder().addInterceptor(chain -> {
            // Only requests that carry cstart, the next-page parameter, are held; first pages pass
            // straight through.
            if (chain.request().url().queryParameter("cstart") != null) {
                asked.countDown();
                try {
                    // The wait is capped at ten seconds, so a failing test cannot hold the call
                    // forever.
                    reset.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interceptor may throw only IOException, so an interrupt is wrapped and
                    // ends the call as failed.
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        }).build();
        field.set(main, client);

        shadowOf(main).clickMenuItem(R.id.filmix_filters);
        MaterialDialog filter = dialog();
        // The view tagged "2" opens a second, multi-choice dialog, and index 1 is the year chosen
        // in it.
        filter.getCustomView().findViewWithTag("2").performClick();
        MaterialDialog years = dialog();
        years.setSelectedIndices(new Integer[]{1});
        years.getActionButton(DialogAction.POSITIVE).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        // Both the one filtered row and the held next-page request are awaited, so the stale
        // request is in flight before the reset.
        waitFor(() -> titles(list).size() == 1 && asked.getCount() == 0);
        assertEquals(asList("Северный ветер"), titles(list));

        shadowOf(main).clickMenuItem(R.id.filmix_filters);
        // The negative button resets the filter and reloads the first page.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        while (client.dispatcher().runningCallsCount() > 1) Thread.sleep(10);
        reset.countDown();
        while (client.dispatcher().runningCallsCount() > 0) Thread.sleep(10);
        // Releasing the held call, waiting until no call runs and idling the main looper lets the
        // stale reply's callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The list must still be the unfiltered page, because the late reply of the filtered list
        // is dropped.
        assertEquals(asList("Тихая гавань", "Северный ветер", "Последний рейс", "Горные тропы"), titles(list));
    }

    @Test
    public void aTappedRowOpensTheTitleWithItsPageAndListData() throws Exception {
        // Row 1 is the second title, whose screen shows fields from its page and from the list
        // data, such as the status and the latest episodes.
        Profile title = open(catalogue(), 1);
        assertEquals("Городские огни", text(title, R.id.filmix_api_title));
        assertEquals("City Lights", text(title, R.id.filmix_api_subtitle));
        assertEquals("7.6 (8840)", text(title, R.id.filmix_api_kp));
        assertEquals("Драма, Триллер", text(title, R.id.filmix_api_genres));
        assertEquals("В ЭФИРЕ", text(title, R.id.filmix_api_serials_status));
        assertTrue(text(title, R.id.filmix_api_added_episodes).startsWith("3 Серия (2 Сезон)"));
    }
}
