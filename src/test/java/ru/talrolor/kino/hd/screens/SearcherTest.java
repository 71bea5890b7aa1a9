/*
 * Tests the search history. Two searches run on one `Searcher` screen. A second screen, built from
 * the same intent, offers both searches when its box gains focus, the newest first, and tapping
 * one runs it again. `titles()` from SiteTest reads the result list for each comparison.
 */
package ru.talrolor.kino.hd.screens;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.Searcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class SearcherTest extends SiteTest {

    @Test
    public void aPastSearchIsOfferedOnTheNextVisitAndTappingItRunsItAgain() throws Exception {
        FilmixMain main = catalogue();
        shadowOf(main).clickMenuItem(R.id.filmix_search);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The catalogue's search menu item starts `Searcher`.
        assertEquals(Searcher.class.getName(), open.getComponent().getClassName());

        Searcher first = Robolectric.buildActivity(Searcher.class, open).setup().get();
        AutoCompleteTextView box = first.findViewById(R.id.autoCompleteTextView);
        ListView results = first.findViewById(R.id.searcher_filmix_list);
        // A query inside an earlier one is a search of its own in the history.
        for (String query : new String[]{"Северный ветер", "ветер"}) {
            box.setText(query);
            // Runs the search as the keyboard's search key would.
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Each query must finish with only "Северный ветер" shown before the next query is
            // typed.
            waitFor(() -> titles(results).equals(singletonList("Северный ветер")));
        }

        Searcher again = Robolectric.buildActivity(Searcher.class, open).setup().get();
        // Focusing the box brings up the history list.
        again.findViewById(R.id.autoCompleteTextView).requestFocus();
        ListView offered = again.findViewById(R.id.search_listView);
        // Two entries: "ветер" is kept separately even though it lies inside the earlier query.
        waitFor(() -> offered.getVisibility() == View.VISIBLE && offered.getAdapter().getCount() == 2);
        // History items are JSON strings with a "title" field; position 0 holds the latest search.
        assertEquals("ветер", new JSONObject(offered.getAdapter().getItem(0).toString()).getString("title"));
        offered.performItemClick(null, 0, 0);
        ListView results2 = again.findViewById(R.id.searcher_filmix_list);
        waitFor(() -> titles(results2).equals(singletonList("Северный ветер")));
    }
}
