/*
 * Exercises three support screens built directly with Robolectric: the plugin list, the donate
 * screen and the updater. Each test starts a screen, drives it through dialogs, switches or
 * buttons, and checks the intents it starts and the views it shows. The updater test also serves a
 * version feed and a download from SiteTest's pages, and checks the recorded request headers.
 */
package ru.talrolor.kino.hd.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;
import ru.talrolor.kino.hd.SplashScreen;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.UpdaterView;

/** The plugin, support and update screens that the menus of the main screens open. */
public class SupportScreensTest extends SiteTest {
    @Test
    public void pluginsOffersThePlayStoreLinkAndListsThePluginOnceInstalled() {
        Plugins screen = Robolectric.buildActivity(Plugins.class, new Intent()).setup().get();
        // With no plugin installed, the empty view shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.plugins_empty).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        // Two dialogs follow the fab, and the first item of each leads to the store link.
        pick(dialog(), 0);
        pick(dialog(), 0);
        Intent market = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=ru.veldetra.lib.mw", market.getDataString());

        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ru.veldetra.lib.mw";
        // The plugin package is installed in the shadow package manager. The result for the store
        // intent is then delivered, and the screen lists its plugins again.
        shadowOf(context.getPackageManager()).installPackage(plugin);
        shadowOf(screen).receiveResult(market, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.plugin_mw), ((ListView) screen.findViewById(R.id.plugins_list_view)).getAdapter().getItem(0));
        assertEquals(View.GONE, screen.findViewById(R.id.plugins_empty).getVisibility());
        // Once a plugin is listed, the fab hides as well.
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void donateOpensThePaymentPageAndTheAdsButtonGivesUpWhenNoAdLoads() {
        Donate screen = Robolectric.buildActivity(Donate.class, new Intent()).setup().get();
        click(screen, R.string.donate_qiwi);
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The payment page opens as a view intent typed text/html.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://qiwi.me/00000000-0000-0000-0000-000000000000", page.getDataString());
        assertEquals("text/html", page.getType());
        // The switch relaunches the app at its start screen.
        ((SwitchCompat) screen.findViewById(R.id.switch1)).setChecked(true);
        assertEquals(SplashScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The ads button first shows a waiting dialog.
        click(screen, R.string.donate_ads);
        MaterialDialog waiting = dialog();
        assertEquals(screen.getString(R.string.getting_ads), waiting.getContentView().getText().toString());
        // Neither the rewarded video nor the interstitial loads: the non-cancelable dialog must not stay up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(waiting.isShowing());
    }

    @Test
    public void updaterShowsTheFeedAndRefusesADownloadThatIsNotTheAppsOwn() throws Exception {
        // The feed gives version "210", shown as "2.1.0", and a size of 2500000 bytes: 2500000 /
        // 1000000 = 2.5, written with a dot or a comma as the locale decides.
        pages.put("/updates.example/api/khd/version.php", "{\"version\":\"210\",\"whats_new\":\"Исправления\","
                + "\"files\":\"http://files.test/app.apk\",\"update_size\":\"2500000\"}");
        // The download body is not a package, so installing it must fail.
        pages.put("/files.test/app.apk", "not an apk");
        // The storage permission is granted first so the download starts at once.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdaterView screen = Robolectric.buildActivity(UpdaterView.class, new Intent()).setup().get();
        waitFor(() -> text(screen, R.id.version_name).equals("2.1.0"));
        assertEquals("Исправления", text(screen, R.id.whats_new));
        assertTrue(text(screen, R.id.version_size), text(screen, R.id.version_size).matches("2[.,]5 МБ"));

        click(screen, R.string.update_from_server);
        // The button panel hides while the download runs and comes back when it ends.
        assertEquals(View.GONE, screen.findViewById(R.id.button_panel).getVisibility());
        waitFor(() -> screen.findViewById(R.id.button_panel).getVisibility() == View.VISIBLE);
        // headers records the request, which shows the download reached the server.
        assertTrue(headers.containsKey("/files.test/app.apk"));
        assertEquals(screen.getString(R.string.error_while_download_upd_file), text(screen, R.id.installing_text));
        // The download went to the app's own folder, where no other app can swap it, and was deleted there.
        assertTrue(new File(context.getFilesDir(), "Update").isDirectory());
        assertFalse(new File(context.getFilesDir(), "Update/app-release.apk").exists());
        // No installer activity is started for the bad file.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Without the storage grant a tap only asks for it, and the screen can still be left.
        shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, R.string.update_from_server);
        // Back must still finish the screen after the tap has only asked for the permission.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
