/*
 * Exercises the Account screen, opened from FilmixMain's login menu item, against the stub
 * CatalogueSite. The cases are showing the user and logging out, a session the restarted site no
 * longer knows, a site that is down, and the social login screen. Each account test logs in first,
 * and account() drains intents started earlier so the next one is the Account intent. The stored
 * login is checked through the Settings values afterwards.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.pellato.filmix.Views.Account;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.WebView.Auth;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import catalogue.CatalogueSite;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class AccountScreenTest extends SiteTest {

    /** The account screen, opened from the user's name in FilmixMain's menu. */
    private static Account account(FilmixMain main) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Clicked only after the queue is drained, so the next intent read is the one this click
        // started.
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Account.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Account.class, next).setup().get();
    }

    @Test
    public void showsTheLoggedInUserFromTheSiteAndLogsOut() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        Account account = account(main);
        TextView name = account.findViewById(R.id.user_name);
        // The user's name is loaded from the site, so the test polls for it.
        waitFor(() -> name.getText().toString().equals("Тестер"));
        assertEquals("tester", ((TextView) account.findViewById(R.id.user_login)).getText().toString());
        assertEquals("Тестер (tester)", account.getSupportActionBar().getSubtitle().toString());
        // No pro date is shown for this user.
        assertEquals(View.GONE, account.findViewById(R.id.user_pro_date).getVisibility());

        // In this confirm dialog, the negative button is the one that ends the session, as the
        // assertions after it show.
        click(account, R.string.logout);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(account.isFinishing());
        assertFalse(Settings.HAS_USER.get(context));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Once logged out, the login item opens a login dialog instead of starting an activity.
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(dialog().findViewById(R.id.d_login));
    }

    @Test
    public void aSessionTheSiteNoLongerKnowsIsForgottenAndTheScreenCloses() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        // The site restarts and has forgotten every session.
        site.stop();
        // The restarted site has no sessions, and its address may differ, so the stored domain is
        // set again.
        site = CatalogueSite.start(Paths.get("stubs/site/catalogue.json"));
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, site.url());

        Account account = account(main);
        // Waits until the dialog text is the auth error.
        waitFor(() -> dialog().getContentView() != null
                && dialog().getContentView().getText().toString().equals(account.getString(R.string.auth_err)));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.isFinishing());
        assertFalse(Settings.HAS_USER.get(context));
        // The stored hash becomes "deleted" once the session is rejected.
        assertEquals("deleted", Settings.USER_HASH.get(context));
    }

    @Test
    public void anUnreachableSiteClosesTheScreenAndKeepsTheStoredLogin() throws Exception {
        FilmixMain main = catalogue();
        login(main, "tester", "kino2018");
        // No restart, so every request fails to connect.
        site.stop();

        Account account = account(main);
        waitFor(account::isFinishing);
        // A failed connection closes the screen but keeps every stored login value with its cookie
        // prefix.
        assertTrue(Settings.HAS_USER.get(context));
        assertEquals("tester", Settings.USER_NAME.get(context));
        assertTrue(Settings.USER_HASH.get(context).startsWith("dle_hash="));
        assertTrue(Settings.USER_LOGIN.get(context).startsWith("dle_user_id="));
        assertTrue(Settings.USER_PASS.get(context).startsWith("dle_password="));
    }

    @Test
    public void socialLoginAsksTheConfiguredSiteAndClosesWhenItGivesNoProviderAddress() throws Exception {
        // Started with no extras. With no provider address from the site, the screen closes after
        // asking the configured site's social_data path.
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        waitFor(auth::isFinishing);
        assertTrue(requested.contains(site.url() + "/api/auth/social_data"));
    }
}
