/*
 * Tests the updates screen opened from the catalogue drawer. That screen fills a movies row and a
 * Russian row from two feeds served through the `pages` map: the overall feed and the same request
 * with a Russian category. The first test opens the screen twice and checks the row counts, the
 * hidden ads and the serials card. It then follows a Russian row into the `Kinopoisk` title screen
 * and inspects that screen's menu. The second test serves a record that carries only an id and
 * checks that its card opens nothing.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.Others.Kinopoisk;
import com.pellato.kinopoisk.Views.KPMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class KPMainTest extends SiteTest {

    @Test
    public void theDrawersEntryOpensTheUpdateRowsEachTitleShownOnceByWholeId() throws Exception {
        // `all` is the overall feed's key; the Russian feed's key is the same string with
        // "&category=Russian" appended.
        String all = "movies_updates.json?api_token=YOUR_API_TOKEN";
        // Russian ids 12 and 1, overall ids 11 and 12. Id 12 already sits in the movies row, so
        // only id 1 stays Russian. Because "1" is a prefix of "11" and "12", a partial id match
        // would drop it as well.
        pages.put(all + "&category=Russian", "{\"updates\":[" + film(12, "Бег") + "," + film(1, "Высота") + "]}");
        pages.put(all, "{\"updates\":[" + film(11, "Аист") + "," + film(12, "Бег") + "]}");
        FilmixMain main = catalogue();
        KPMain kp = null;
        // The second opening must begin from the first row again.
        for (int opening = 0; opening < 2; opening++) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_kp, 0);
            // `kp` ends up holding the second opening's screen; `shown` is an effectively final
            // copy that the lambda can capture.
            KPMain shown = kp = Robolectric.buildActivity(KPMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // The loading view turning GONE marks the end of loading.
            waitFor(() -> shown.findViewById(R.id.kp_loading).getVisibility() == View.GONE);
        }
        assertEquals(View.GONE, kp.findViewById(R.id.kp_main_ads).getVisibility());
        assertEquals(View.GONE, kp.findViewById(R.id.kp_main_y_ads).getVisibility());

        RecyclerView movies = kp.findViewById(R.id.kp_movies_list), russian = kp.findViewById(R.id.kp_rus_movies_list);
        // Ids 11 and 12.
        assertEquals(2, movies.getAdapter().getItemCount());
        // Only id 1, since 12 is already in the movies row.
        assertEquals(1, russian.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, kp.findViewById(R.id.kp_rus_movies_card).getVisibility());
        assertEquals(View.GONE, kp.findViewById(R.id.kp_serials_card).getVisibility());

        russian.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent title = shadowOf(kp).getNextStartedActivity();
        assertEquals(Kinopoisk.class.getName(), title.getComponent().getClassName());
        // The extra carries the record's id as a string.
        assertEquals("1", title.getStringExtra("id"));
        // No site id is known for a Kinopoisk title, so its menu offers no site comments or reviews.
        Kinopoisk screen = Robolectric.buildActivity(Kinopoisk.class, title).setup().get();
        // A `RoboMenu` lets `onCreateOptionsMenu` be called directly so the resulting items can be
        // inspected.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.kp_menu_reviews));
        assertNull(menu.findItem(R.id.kp_menu_comments));
    }

    @Test
    public void aCardWhoseRecordHasNoRussianTitleOpensNothingWhenTapped() throws Exception {
        // A record with `kinopoisk_id` and no title fields.
        pages.put("movies_updates.json?api_token=YOUR_API_TOKEN", "{\"updates\":[{\"kinopoisk_id\":\"5\"}]}");
        FilmixMain main = catalogue();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_kp, 0);
        KPMain kp = Robolectric.buildActivity(KPMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> kp.findViewById(R.id.kp_loading).getVisibility() == View.GONE);

        View card = ((RecyclerView) kp.findViewById(R.id.kp_movies_list)).findViewHolderForAdapterPosition(0).itemView;
        // The missing Russian title leaves the card with no content description.
        assertNull(card.getContentDescription());
        card.performClick();
        // Tapping the card starts no activity.
        assertNull(shadowOf(kp).getNextStartedActivity());
    }
}
