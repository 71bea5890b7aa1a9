/*
 * Robolectric tests drive the `Filmix` player screen through its voice and quality dialogs and
 * check the ACTION_VIEW intent it starts for the chosen file. A test reaches the screen in one of
 * two ways: from a title's play button, or by building it directly with `serial()`, whose extras
 * carry the page link and the title. The lookups are answered from SiteTest's `pages` map, and a
 * test may register pages of its own before the screen is built. Settings written before the build
 * choose the path: the services switch skips the source list, and a remembered voice skips the
 * voice dialog. `pick` chooses a row in the latest dialog, and `waitFor` polls until background
 * loading has filled a list or dialog.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Views.API.Profile;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class FilmixSourceTest extends SiteTest {

    @Test
    public void playOpensTheCatalogueSourceWhichPlaysTheVoiceAndQualityPicked() throws Exception {
        // settings_3's switch: the catalogue's own source only, without the source list.
        Settings.SERVICES_DISABLER.set(context, true);
        // Opens catalogue row 3; the file URL asserted below lies under that title's id, 101.
        Profile profile = open(catalogue(), 3);
        click(profile, R.string.filmix_play);
        // With the switch on, the play button starts the `Filmix` screen itself instead of showing
        // a source dialog.
        Intent source = shadowOf(profile).getNextStartedActivity();
        assertEquals(Filmix.class.getName(), source.getComponent().getClassName());

        // `setup()` takes the activity through create, start and resume, so the screen begins
        // loading its voices at once.
        Filmix screen = Robolectric.buildActivity(Filmix.class, source).setup().get();
        waitFor(() -> dialog().getItems() != null);
        assertEquals("[Дубляж, Многоголосый]", dialog().getItems().toString());
        // Index 1 is "Многоголосый". The quality list that follows belongs to that voice, and
        // index 2 in it is "720p (Высокий)", which is why the URL ends in _720.
        pick(dialog(), 1);
        assertEquals("[360p (Средний), 480p (Средний), 720p (Высокий), 1080p (Высокий)]", dialog().getItems().toString());
        pick(dialog(), 2);
        // The player is started for a result, so it is read with `getNextStartedActivityForResult`
        // rather than `getNextStartedActivity`.
        Intent player = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(site.url() + "/v/101/1/film_720.mp4", player.getDataString());
    }

    /**
     * Each call builds a new activity instance for the same serial page, so any voice remembered
     * by one call's screen must outlive that screen for the next call to see it.
     */
    private Filmix serial() {
        return Robolectric.buildActivity(Filmix.class, new Intent(context, Filmix.class).putExtra("live", true)
                .putExtra("u", site.url() + "/201-gorodskie-ogni.html").putExtra("t", "Городские огни")).setup().get();
    }

    @Test
    public void aSerialsVoiceRememberedOnceIsPlayedWithoutAskingUntilReset() throws Exception {
        serial();
        // `dialog()` can be null until loading ends, so the wait checks that the dialog exists
        // before checking its items.
        waitFor(() -> dialog() != null && dialog().getItems() != null);
        MaterialDialog voices = dialog();
        assertEquals("[Дубляж, Субтитры]", voices.getItems().toString());
        // Checking the prompt box before the pick is what asks for the choice to be remembered.
        voices.setPromptCheckBoxChecked(true);
        // Picks "Субтитры".
        pick(voices, 1);

        Filmix again = serial();
        ListView list = again.findViewById(R.id.filmix_list_view);
        waitFor(() -> list.getAdapter() != null);
        // The latest dialog is still the first screen's dialog, so the second screen asked nothing
        // and used the remembered voice.
        assertSame(voices, dialog());
        assertEquals(again.getString(R.string.mw_choos_season), again.getTitle().toString());
        // The first click on row 0 opens season 1, and the second opens its first episode. Quality
        // index 2 then yields the s1e1_720 file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        pick(dialog(), 2);
        assertEquals(site.url() + "/v/201/1/s1e1_720.mp4", shadowOf(again).getNextStartedActivityForResult().intent.getDataString());
        // A third screen opens directly on the season list; a single Back must finish it instead
        // of stepping back to a voice stage.
        Filmix seasons = serial();
        waitFor(() -> ((ListView) seasons.findViewById(R.id.filmix_list_view)).getAdapter() != null);
        seasons.onBackPressed(); // one Back leaves the season list it opened on
        assertTrue(seasons.isFinishing());

        MenuItem reset = ((Toolbar) again.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_filmix_default_translations);
        assertTrue(reset.isVisible());
        // Clearing the remembered voice makes the next `serial()` ask again. The wait spots the
        // new dialog by comparing identity with the old one.
        shadowOf(again).clickMenuItem(R.id.action_filmix_default_translations);
        serial();
        waitFor(() -> dialog() != voices && dialog().isShowing());
    }

    @Test
    public void aSerialWithoutSeasonsPlaysTheEpisodeAndQualityPicked() throws Exception {
        // Episodes directly under the playlist, no season level; the site's API at another address.
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, "http://filmix.test");
        // Only one voice is offered, and its value is the encoded playlist link. The test picks no
        // voice before the episode list appears.
        pages.put("/api/movies/player_data", "{\"message\":{\"translations\":{\"pl\":\"yes\",\"flash\":{\"Дубляж\":\""
                + encoded("http://filmix.test/pl/201") + "\"}}}}");
        // The playlist body is itself encoded. Each entry's file carries a bracketed quality list:
        // "e2_[480,720].mp4" becomes the dialog rows 480p and 720p, and picking 720 gives
        // "e2_720.mp4".
        pages.put("/pl/201", encoded("{\"playlist\":[{\"comment\":\"Серия 1\",\"file\":\"http://v.test/e1_[480,720].mp4\"},"
                + "{\"comment\":\"Серия 2\",\"file\":\"http://v.test/e2_[480,720].mp4\"}]}"));
        Filmix screen = serial();
        ListView list = screen.findViewById(R.id.filmix_list_view);
        waitFor(() -> list.getAdapter() != null);
        // The title shows the episode prompt, not the season prompt, because the playlist entries
        // have no season level.
        assertEquals(screen.getString(R.string.mw_choose_episode), screen.getTitle().toString());
        // Row 1 is "Серия 2".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("[480p (Средний), 720p (Высокий)]", dialog().getItems().toString());
        pick(dialog(), 1);
        assertEquals("http://v.test/e2_720.mp4", shadowOf(screen).getNextStartedActivityForResult().intent.getDataString());
    }

    /** The site's player link encoding, as the stand-in writes it: a leading character, then three hex digits a character. */
    private static String encoded(String s) {
        // Each UTF-16 char becomes three lowercase hex digits after the "#". For example, 'A' (65)
        // gives "041" and 'С' (0x421) gives "421". Any char above 0xfff would take four digits.
        return "#" + s.chars().mapToObj(c -> String.format("%03x", c)).collect(Collectors.joining());
    }
}
