/*
 * Tests the title screen `Profile`'s trailer button and site link. For a title with a trailer, the
 * button starts the player on the link's best quality, named after the title. For a title without
 * one, the button shows a toast and starts nothing. That title's site-link menu item then goes
 * through `ProfileFilmix` and back into a fresh `Profile` for the same title.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.ProfileFilmix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class ProfileTest extends SiteTest {

    @Test
    public void theTrailerButtonPlaysTheBestQualityOfTheTitlesEncodedTrailerLink() throws Exception {
        Profile profile = open(catalogue(), 3);
        assertEquals("Северный ветер", text(profile, R.id.filmix_api_title));
        // The profile's ads view stays GONE.
        assertEquals(View.GONE, profile.findViewById(R.id.filmix_api_profile_ads).getVisibility());

        click(profile, R.string.filmix_trailer);
        Intent player = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        // The _720 file is the best quality the encoded trailer link offers.
        assertEquals(site.url() + "/v/101/trailer_720.mp4", player.getDataString());
        // The player's title extra is the title followed by " - трейлер".
        assertEquals("Северный ветер - трейлер", player.getStringExtra("title"));
    }

    @Test
    public void titleWithoutATrailerSaysNoneWasFoundAndItsSiteLinkOpensItAgain() throws Exception {
        Profile profile = open(catalogue(), 5);
        assertEquals("Горные тропы", text(profile, R.id.filmix_api_title));
        // FilmixMain's storage permission request is still queued.
        while (shadowOf(profile).getNextStartedActivity() != null) ;
        click(profile, R.string.filmix_trailer);
        assertEquals(profile.getString(R.string.trailer_not_founded), ShadowToast.getTextOfLatestToast());
        // After the toast, no activity has been started.
        assertNull(shadowOf(profile).getNextStartedActivity());

        // The title's own site link, without the slug, comes back in through ProfileFilmix's link filter.
        shadowOf(profile).clickMenuItem(R.id.menu_open_site);
        // `create()` alone is enough for `ProfileFilmix` to handle the link and start `Profile`.
        ProfileFilmix link = Robolectric.buildActivity(ProfileFilmix.class, shadowOf(profile).getNextStartedActivity()).create().get();
        Profile again = Robolectric.buildActivity(Profile.class, shadowOf(link).getNextStartedActivity()).setup().get();
        // The title text is loaded after `setup()`, so it is polled.
        waitFor(() -> text(again, R.id.filmix_api_title).equals("Горные тропы"));
    }
}
