/*
 * Taps the view tagged "3" on KPMain and checks that it opens KPList at navigation index 3. That
 * list fetches the Russian serials updates and pages on by itself. Page 2 repeats "Берег", yet the
 * list ends with three titles in order. Tapping the third row opens Kinopoisk with that film's id.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pellato.filmix.Views.Others.Kinopoisk;
import com.pellato.kinopoisk.Views.KPList;
import com.pellato.kinopoisk.Views.KPMain;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class KPListTest extends SiteTest {
    @Test
    public void aRowsMoreButtonListsThatRowAndPagesOnAtTheEnd() throws Exception {
        String serials = "/streamguard.cc/api/serials_updates.json?api_token=YOUR_API_TOKEN&category=Russian";
        pages.put(serials + "&page=2", "{\"updates\":[{\"serial\":" + film(22, "Берег") + "}," + film(2, "Волна") + "]}");
        pages.put(serials, "{\"updates\":[{\"serial\":" + film(21, "Аист") + "},{\"serial\":" + film(22, "Берег") + "}]}");
        KPMain main = Robolectric.buildActivity(KPMain.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("3").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(KPList.class.getName(), open.getComponent().getClassName());

        KPList list = Robolectric.buildActivity(KPList.class, open).setup().get();
        assertEquals(3, list.getSupportActionBar().getSelectedNavigationIndex());
        ListView rows = list.findViewById(R.id.kp_list_list);
        // The first page's two rows fill the screen, so its end is reached and page 2 is asked for at once.
        waitFor(() -> titles(rows).size() == 3);
        assertEquals("[Аист, Берег, Волна]", titles(rows).toString());
        // Position 2 is "Волна", built with id 2, which is why "2" is expected below.
        rows.performItemClick(null, 2, 2);
        Intent title = shadowOf(list).getNextStartedActivity();
        assertEquals(Kinopoisk.class.getName(), title.getComponent().getClassName());
        assertEquals("2", title.getStringExtra("id"));
    }
}
