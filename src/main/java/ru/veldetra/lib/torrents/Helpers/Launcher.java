/*
 * Builds a view intent for either a torrent file link, tagged with the bittorrent MIME type, or a
 * magnet URI. Both go through one helper that starts the intent and shows a short toast when no
 * installed app can handle it.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.talrolor.kino.hd.R;

/**
 * Hands a .torrent link or a magnet to an installed torrent client; without one, says so.
 */
public class Launcher {
    public static void Torrent(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType keeps both values; calling setData and then setType separately would
        // clear the URI.
        intent.setDataAndType(Uri.parse(url), "application/x-bittorrent");
        Open(activity, intent);
    }

    public static void Magnet(Activity activity, String magnet) {
        Open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)));
    }

    private static void Open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.torrent_client_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
