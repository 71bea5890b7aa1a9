package ru.talrolor.kino.hd.site;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;

import org.junit.Test;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class CatalogueTest extends SiteTest {

    @Test
    public void listsTheNewestFirstAndSortsByTitleFromTheMenu() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        assertEquals(asList("Тихая гавань", "Городские огни", "Лисёнок и звёзды", "Северный ветер", "Последний рейс", "Горные тропы"), titles(list));

        shadowOf(main).clickMenuItem(R.id.menu_sorting_abc);
        waitFor(() -> titles(list).get(0).equals("Весёлый лес"));
        assertEquals(asList("Весёлый лес", "Горные тропы", "Городские огни", "Лисёнок и звёзды", "Последний рейс", "Северный ветер"), titles(list));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        list.setSelection(5);
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals(asList("Весёлый лес", "Хроники долины"), titles(list).subList(6, 8));
    }

    @Test
    public void aSectionFromTheDrawerNarrowedByAYearFilter() throws Exception {
        FilmixMain main = catalogue();
        ListView list = main.findViewById(R.id.new_main_items_list);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_films, 0);
        waitFor(() -> titles(list).size() == 4);
        assertEquals(asList("Тихая гавань", "Северный ветер", "Последний рейс", "Горные тропы"), titles(list));

        shadowOf(main).clickMenuItem(R.id.filmix_filters);
        MaterialDialog filter = dialog();
        filter.getCustomView().findViewWithTag("2").performClick();
        MaterialDialog years = dialog();
        years.setSelectedIndices(new Integer[]{1});
        years.getActionButton(DialogAction.POSITIVE).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> titles(list).size() == 1);
        assertEquals(asList("Северный ветер"), titles(list));

        shadowOf(main).clickMenuItem(R.id.filmix_filters);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> titles(list).size() == 4);
    }

    @Test
    public void aTappedRowOpensTheTitleWithItsPageAndListData() throws Exception {
        Profile title = open(catalogue(), 1);
        assertEquals("Городские огни", text(title, R.id.filmix_api_title));
        assertEquals("City Lights", text(title, R.id.filmix_api_subtitle));
        assertEquals("7.6 (8840)", text(title, R.id.filmix_api_kp));
        assertEquals("Драма, Триллер", text(title, R.id.filmix_api_genres));
        assertEquals("В ЭФИРЕ", text(title, R.id.filmix_api_serials_status));
        assertTrue(text(title, R.id.filmix_api_added_episodes).startsWith("3 Серия (2 Сезон)"));
    }
}
