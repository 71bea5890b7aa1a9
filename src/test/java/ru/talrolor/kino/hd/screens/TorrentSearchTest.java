/*
 * Tests the torrent search started from a title's profile. The tracker domain is set and a results
 * page is served with one hit in the tracker's markup. The `Search` screen lists that hit together
 * with the site's own file rows. Tapping the tracker row shows a dialog whose option 2 opens the
 * magnet link and option 1 saves the .torrent file. The magnet needs an installed client: without
 * one it shows a toast, and with one it starts ACTION_VIEW.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellato.filmix.Views.API.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;
import ru.veldetra.lib.torrents.gui.Search;

import java.util.ArrayList;
import java.util.List;

public class TorrentSearchTest extends SiteTest {
    /**
     * Appears both in the served page and in the intent asserted at the end.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:101";

    @Test
    public void aTitlesTorrentsAreFoundAndAMagnetNeedsAnInstalledClient() throws Exception {
        // The tracker's domain (settings_4) and one hit on its results page, in the markup its parser reads.
        Settings.DEFAULT_RUTOR_DOMAIN.set(context, outside);
        // Markup for one hit: a download link, the magnet link, the title link, the size 1.40 GB,
        // 12 seeders and 3 leechers.
        pages.put("/search/0/0/000/2/", "<a class=\"downgif\" href=\"/download/101\"></a><a href=\"" + MAGNET + "\"><img></a>"
                + "<a href=\"/torrent/101\">Северный ветер (2017) WEB-DL 1080p</a></td><td>1</td><td align=\"right\">1.40&nbsp;GB</td>"
                + "<td><span class=\"green\"><img alt=\"S\" />12</span><span class=\"red\">&nbsp;3</span></td>");
        Profile profile = open(catalogue(), 3);
        click(profile, R.string.filmix_torrents);
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(Search.class.getName(), open.getComponent().getClassName());

        Search search = Robolectric.buildActivity(Search.class, open).setup().get();
        ListView hits = search.findViewById(R.id.torrents_list);
        // The tracker's hit and the site's own files page, one file per quality of the title.
        waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View row = hits.getAdapter().getView(i, null, hits);
            rows.add(((TextView) row.findViewById(R.id.torrent_title)).getText() + " | " + ((TextView) row.findViewById(R.id.torrent_size)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.torrent_server)).getText());
        }
        // Passing `rows.toString()` as the message prints every row on failure. The site row shows
        // the title, year, quality and size.
        assertTrue(rows.toString(), rows.contains("Северный ветер (2017) 1080p (1.12 GB) | 1.12 GB | FILMIX"));
        int tracker = 0;
        while (!rows.get(tracker).contains("WEB-DL 1080p")) tracker++;

        // With activity checking on, starting an intent that no activity resolves throws, which
        // drives the no-client toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        hits.performItemClick(null, tracker, 0);
        // Option 2 opens the magnet link.
        pick(dialog(), 2);
        assertEquals(context.getString(R.string.torrent_client_not_found), ShadowToast.getTextOfLatestToast());

        // Saving the .torrent file goes under the public Downloads directory.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        hits.performItemClick(null, tracker, 0);
        // With the permission now granted, option 1 saves the .torrent file.
        pick(dialog(), 1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download request was queued.
        assertEquals(1, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().contains("/Download/PellaTo/Torrents/Северный"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET));
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "torrent.client";
        client.activityInfo.name = "torrent.client.Open";
        // Registers a resolver for the magnet ACTION_VIEW intent, so the next start succeeds.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, client);
        hits.performItemClick(null, tracker, 0);
        pick(dialog(), 2);
        // The magnet intent is started from the `Search` screen.
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(MAGNET, started.getDataString());
    }
}
