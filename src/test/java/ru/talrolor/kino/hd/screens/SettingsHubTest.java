/*
 * Checks that the drawer's settings entry opens a hub with four rows, and that each row opens a
 * page whose action bar subtitle equals the row's text. Each page's class is loaded by name from
 * the intent the row queued, so one loop covers every page.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.pellato.filmix.Views.FilmixMain;

import net.pellato.Views.new_settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class SettingsHubTest extends SiteTest {
    @Test
    public void theDrawersSettingsOpenTheHubWhoseRowsOpenThePagesTheyName() throws Exception {
        FilmixMain main = catalogue();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        new_settings hub = Robolectric.buildActivity(new_settings.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ListView rows = hub.findViewById(R.id.new_settings_list);
        assertEquals(4, rows.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Each click's intent is read at once, so the pages' intents never mix.
            rows.performItemClick(null, i, i);
            Intent page = shadowOf(hub).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<AppCompatActivity> type = (Class<AppCompatActivity>) Class.forName(page.getComponent().getClassName());
            AppCompatActivity opened = Robolectric.buildActivity(type, page).setup().get();
            // The row's item text must equal the opened page's subtitle.
            assertEquals(rows.getAdapter().getItem(i), opened.getSupportActionBar().getSubtitle().toString());
        }
    }
}
