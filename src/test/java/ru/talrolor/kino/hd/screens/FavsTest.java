/*
 * Marks a title viewed with its screen's check button, then opens the viewed list through the
 * drawer's history item. It checks the list's title and count, that tapping the row reopens the
 * title by its page address, and that clearing shows the empty page.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;

import net.pellato.Views.new_favs;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class FavsTest extends SiteTest {

    @Test
    public void aTitleMarkedViewedIsListedUnderViewedFromTheDrawerUntilTheListIsCleared() throws Exception {
        FilmixMain main = catalogue();
        // Catalogue entry 3 is the title stored at "/101-severnyy-veter.html".
        open(main, 3).findViewById(R.id.filmix_check_btn).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.history, 0);
        new_favs viewed = Robolectric.buildActivity(new_favs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(viewed.getString(R.string.viewed), viewed.getTitle().toString());
        // The count subtitle is favs_count formatted with 1.
        assertEquals(String.format(viewed.getString(R.string.favs_count), 1), viewed.getSupportActionBar().getSubtitle().toString());

        ListView list = viewed.findViewById(R.id.new_favs_list);
        list.performItemClick(null, 0, 0);
        Intent again = shadowOf(viewed).getNextStartedActivity();
        assertEquals(Profile.class.getName(), again.getComponent().getClassName());
        assertEquals(site.url() + "/101-severnyy-veter.html", again.getStringExtra("u"));

        shadowOf(viewed).clickMenuItem(R.id.favs_clear);
        // In the clear dialog, the negative button is the one that empties the list, as the next
        // assertion shows.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(View.VISIBLE, viewed.findViewById(R.id.new_favs_missing_page).getVisibility());
    }
}
