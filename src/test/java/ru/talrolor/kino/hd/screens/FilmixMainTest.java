/*
 * Covers FilmixMain's country filter and its list/grid toggle, and checks that each survives a
 * restart. films() opens the films section from the drawer, and filterDialog opens the filter from
 * the menu. The filter test picks countries, then calls newProcess(), sorts, and reopens the
 * dialog to see that the choice was kept, before resetting it.
 */
package ru.talrolor.kino.hd.screens;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.FilmixMain;

import java.util.List;

import org.junit.Test;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class FilmixMainTest extends SiteTest {

    private FilmixMain films() throws Exception {
        FilmixMain main = catalogue();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_films, 0);
        return main;
    }

    private static MaterialDialog filterDialog(FilmixMain main) {
        shadowOf(main).clickMenuItem(R.id.filmix_filters);
        return dialog();
    }

    @Test
    public void countriesPickedInTheFilterStayAppliedAfterARestartAndASort() throws Exception {
        FilmixMain main = films();
        MaterialDialog filter = filterDialog(main);
        // The view tagged "0" opens the country picker as a new dialog.
        filter.getCustomView().findViewWithTag("0").performClick();
        MaterialDialog countries = dialog();
        assertEquals("[Россия, США, Япония, Франция]", countries.getItems().toString());
        // Indices 0 and 3 are the first and fourth countries listed above.
        countries.setSelectedIndices(new Integer[]{0, 3});
        countries.getActionButton(DialogAction.POSITIVE).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        // The stub titles from those two countries, in the default order.
        List<String> russianOrFrench = asList("Тихая гавань", "Северный ветер", "Горные тропы");
        ListView list = main.findViewById(R.id.new_main_items_list);
        waitFor(() -> titles(list).equals(russianOrFrench));

        newProcess();
        FilmixMain again = films();
        ListView list2 = again.findViewById(R.id.new_main_items_list);
        waitFor(() -> titles(list2).equals(russianOrFrench));
        // The alphabetical sort keeps the filter and only reorders the three titles.
        shadowOf(again).clickMenuItem(R.id.menu_sorting_abc);
        waitFor(() -> titles(list2).equals(asList("Горные тропы", "Северный ветер", "Тихая гавань")));
        filter = filterDialog(again);
        // The filter shows the picked countries joined with ", ".
        assertEquals("Россия, Франция", ((TextView) filter.getCustomView().findViewById(R.id.filter_countries)).getText().toString());
        filter.getCustomView().findViewWithTag("0").performClick();
        assertArrayEquals(new Integer[]{0, 3}, dialog().getSelectedIndices());
        // Closes the picker, so dialog() refers to the filter again.
        dialog().dismiss();

        // The negative button clears the filter, and all four titles come back.
        filter.getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> titles(list2).size() == 4);
    }

    @Test
    public void gridChosenFromTheMenuIsShownAgainAfterARestart() throws Exception {
        FilmixMain main = catalogue();
        View list = main.findViewById(R.id.new_main_items_list), grid = main.findViewById(R.id.grid_items_view);
        assertEquals(asList(View.VISIBLE, View.GONE), asList(list.getVisibility(), grid.getVisibility()));
        shadowOf(main).clickMenuItem(R.id.filmix_list_type);
        // The menu item swaps which of the two views is visible.
        assertEquals(asList(View.GONE, View.VISIBLE), asList(list.getVisibility(), grid.getVisibility()));

        // A fresh FilmixMain opens on the grid stored by the toggle.
        FilmixMain again = catalogue();
        assertEquals(View.GONE, again.findViewById(R.id.new_main_items_list).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.grid_items_view).getVisibility());
        // The toggle item is titled "Сетка" while the grid is shown.
        assertEquals("Сетка", ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filmix_list_type).getTitle().toString());
    }
}
