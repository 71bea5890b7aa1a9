/*
 * Tests the screens the catalogue drawer opens: the randomizer, About, the FAQ, and the settings
 * chain down to the services switch. `drawer()` fires a drawer entry and returns the intent it
 * queued, and each test builds its target activity from that intent. The last test switches a
 * video service off and then checks that the play button's source list drops that service's rows
 * while keeping the others.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.Spinner;

import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.About;
import com.pellato.filmix.Views.FAQ;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.Others.ServicesSetting;
import com.pellato.filmix.Views.Randomizer;

import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.new_settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class MenuScreensTest extends SiteTest {

    /**
     * Fires the entry as a tap would, then returns the next started intent that has not yet been
     * read.
     */
    private static Intent drawer(FilmixMain main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theRandomizerOpensARandomTitleMatchingTheChosenTypeAndGenre() throws Exception {
        Randomizer random = Robolectric.buildActivity(Randomizer.class, drawer(catalogue(), R.id.nav_random)).setup().get();
        ((Spinner) random.findViewById(R.id.randomizer_spinner)).setSelection(1);
        ((Spinner) random.findViewById(R.id.randomizer_genres_spinner)).setSelection(5);
        // Idling the main looper runs the spinners' selection callbacks (type 1, genre 5) before
        // the button reads them.
        shadowOf(Looper.getMainLooper()).idle();
        random.findViewById(R.id.randomizer_btn).performClick();
        // The one-element array lets the lambda store the intent it read, since a lambda may
        // capture only effectively final locals.
        Intent[] title = {null};
        // Past the storage permission ask its start may queue.
        waitFor(() -> (title[0] = shadowOf(random).getNextStartedActivity()) != null && title[0].getComponent() != null);
        assertEquals(Profile.class.getName(), title[0].getComponent().getClassName());
        // The only serial of the adventure genre.
        assertEquals("202", title[0].getStringExtra("u"));
    }

    @Test
    public void aRandomPickThatMatchesNothingSaysSoAndOpensNoTitle() throws Exception {
        Randomizer random = Robolectric.buildActivity(Randomizer.class, drawer(catalogue(), R.id.nav_random)).setup().get();
        // No title of the catalogue is of the last genre, "for adults".
        ((Spinner) random.findViewById(R.id.randomizer_genres_spinner)).setSelection(9);
        // Runs the genre selection's callback before the click.
        shadowOf(Looper.getMainLooper()).idle();
        random.findViewById(R.id.randomizer_btn).performClick();
        String notFound = random.getString(R.string.randomizer_not_found_film);
        Intent[] title = {null};
        // The wait ends on either outcome, so a wrongly opened title fails the assertions below
        // instead of timing out.
        waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast())
                || (title[0] = shadowOf(random).getNextStartedActivity()) != null && title[0].getComponent() != null);
        // Passes only when no intent was read or the intent read has no component; the ternary
        // avoids dereferencing null.
        assertEquals(null, title[0] == null ? null : title[0].getComponent());
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndThePlansOfTheNextOne() throws Exception {
        // The dialog joins "version" into its title, "Планы на версию 1.1", and shows "plan" as
        // its body.
        pages.put("/api/plans.json", "{\"status\":true,\"version\":\"1.1\",\"plan\":\"Новые источники\"}");
        About about = Robolectric.buildActivity(About.class, drawer(catalogue(), R.id.about_app)).setup().get();
        assertEquals("Версия 1.0.0", text(about, R.id.app_version));
        click(about, R.string.filmix_plans);
        waitFor(() -> dialog().getTitleView().getText().toString().equals("Планы на версию 1.1"));
        assertEquals("Новые источники", dialog().getContentView().getText().toString());
    }

    @Test
    public void theFaqsFirstAnswerNamesTheSiteInUse() throws Exception {
        FAQ faq = Robolectric.buildActivity(FAQ.class, drawer(catalogue(), R.id.faq)).setup().get();
        ListView list = faq.findViewById(R.id.faq_lst);
        assertEquals(faq.getString(R.string.faq_1_title), list.getAdapter().getItem(0));
        // Clicking position 0 with no row view is enough to open that question's answer dialog.
        list.performItemClick(null, 0, 0);
        // `faq_1` is a format string filled with the site's URL.
        assertEquals(String.format(faq.getString(R.string.faq_1), site.url()), dialog().getContentView().getText().toString());
    }

    @Test
    public void aServiceSwitchedOffIsSavedAndItsRowsLeaveTheSourceList() throws Exception {
        FilmixMain main = catalogue();
        new_settings hub = Robolectric.buildActivity(new_settings.class, drawer(main, R.id.settings)).setup().get();
        ((ListView) hub.findViewById(R.id.new_settings_list)).performItemClick(null, 2, 2);
        settings_3 page = Robolectric.buildActivity(settings_3.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        click(page, R.string.new_set_services);
        ServicesSetting services = Robolectric.buildActivity(ServicesSetting.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // One click turns the switch from on to off. Both the switch state and the stored setting
        // are asserted.
        services.findViewById(R.id.kodik_state).performClick();
        assertFalse(((SwitchCompat) services.findViewById(R.id.kodik_state)).isChecked());
        assertFalse(Settings.SERVICES.KODIK.get(context));

        pages.put("/kodikapi.com/search", "{\"results\":[{\"kinopoisk_id\":\"4001\",\"link\":\"//kodik.test/video/0\","
                + "\"quality\":\"BDRip\",\"translation\":{\"title\":\"Alpha\"}}]}");
        // One movie row whose translator is "Gamma".
        pages.put("/moonwalk.cc/", "[{\"type\":\"movie\",\"iframe_url\":\"//mw.test/0\",\"source_type\":\"WEB\",\"translator\":\"Gamma\"}]");
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ru.veldetra.lib.mw";
        // Registers the package as installed in Robolectric's package manager before the source
        // list is built.
        shadowOf(context.getPackageManager()).installPackage(plugin);
        Profile title = open(main, 3);
        click(title, R.string.filmix_play);
        // The latest dialog is the one the play button showed; its list fills asynchronously.
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.video_sources_list);
        // Kodik's answer is still read for the id the other lookups need; only its own rows go.
        waitFor(() -> sources.getAdapter().getCount() == 2);
        // The rows are the `Filmix` row followed by "Gamma"; no "Alpha" row comes from the
        // switched-off service.
        assertTrue(sources.getAdapter().getItem(0).toString().contains("\"Filmix\""));
        assertTrue(sources.getAdapter().getItem(1).toString().contains("\"Gamma\""));
    }
}
