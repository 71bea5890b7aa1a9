/*
 * Sends a film URL to a downloader chosen by the stored setting, downloads a torrent file through
 * the system DownloadManager, and detects which external download apps are installed. Film.Get
 * reads the setting: "0" enqueues a system download into the public Downloads folder, while "1"
 * and "2" hand the URL to an external app whose package comes from Downloaders.Check. When Check
 * finds no package, it stores "0" and returns an empty string, so Film.Get calls itself again and
 * takes the DownloadManager branch. Each system download registers a one-shot completion receiver
 * that shows a toast.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import ru.talrolor.kino.hd.R;

@SuppressWarnings("deprecation")
public class Download {
    public static class Film {
        public static void Get(final Context context, String Url) {
            PackageManager manager = context.getPackageManager();
            String DownloadFileName = Url.substring(Url.lastIndexOf("/")).substring(1);
            String downloaderType = Settings.DownloadMaster.GetDownloader(context);

                // Only "0", "1" and "2" are handled, so any other stored value matches no branch
                // and the call does nothing.
                if (downloaderType.equals("0")) {
                    Uri uri = Uri.parse(Url);
                    // A new receiver is registered on every call; it waits for this download to
                    // complete and then unregisters itself.
                    final long[] downloadId = new long[]{-1};
                    // The one-element array lets the anonymous receiver read the id that enqueue
                    // assigns later. Registering before enqueue means the receiver is already
                    // listening when the download finishes; until enqueue returns, the id is -1.
                    final BroadcastReceiver onComplete = new BroadcastReceiver() {
                        public void onReceive(Context ctxt, Intent intent) {
                            // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so events
                            // for other ids are ignored and the receiver stays registered.
                            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) return;
                            context.unregisterReceiver(this);
                            Toast.makeText(ctxt, R.string.f_load_completed, Toast.LENGTH_SHORT).show();
                        }
                    };
                    context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    DownloadManager manager_download = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setTitle(DownloadFileName);
                    request.setDescription(context.getString(R.string.film_downloading));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DownloadFileName);
                    request.setVisibleInDownloadsUi(true);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    downloadId[0] = manager_download.enqueue(request);

                } else if (downloaderType.equals("1")) {
                    // Check returns the first installed package, or an empty string after
                    // resetting the setting to "0". The length test separates those cases, and the
                    // recursive call then follows the "0" branch, so it recurses only once.
                    if (Downloaders.Check.DVGet(context).length() > 1) {
                        Intent intent = manager.getLaunchIntentForPackage(Downloaders.Check.DVGet(context));
                        // The launch intent is reused, but its component is replaced with the
                        // package's ".AEditor" class, which receives the URL as EXTRA_TEXT.
                        intent.setClassName(Downloaders.Check.DVGet(context), Downloaders.Check.DVGet(context) + ".AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, Url);
                        context.startActivity(intent);
                    } else {
                        Get(context, Url);
                    }
                } else if (downloaderType.equals("2")) {
                    if (Downloaders.Check.ADM(context).length() > 1) {
                        Intent intent = manager.getLaunchIntentForPackage(Downloaders.Check.ADM(context));
                        intent.setClassName(Downloaders.Check.ADM(context), Downloaders.Check.ADM(context) + ".AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, Url);
                        context.startActivity(intent);
                    } else {
                        Get(context, Url);
                    }
                }
        }
    }
    public static class Torrent {
        /**
         * Saves to the public Downloads folder under the given name, with the same one-shot
         * completion receiver as Film.Get but a torrent toast.
         */
        public static void Get(final Context context,Uri uri, String Name) {
            final long[] downloadId = new long[]{-1};
            final BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) return;
                    context.unregisterReceiver(this);
                    Toast.makeText(ctxt, R.string.t_load_completed, Toast.LENGTH_SHORT).show();
                }
            };
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The Referer header is set to the download URL itself.
            request.addRequestHeader("Referer",uri.toString());
            request.setTitle(Name);
            request.setDescription(context.getString(R.string.torrent_downloading));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Name);
            request.setVisibleInDownloadsUi(true);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // haveStoragePermission casts the context to an Activity and, when permission is
            // missing, asks for it and returns false. The receiver is then removed and nothing is
            // enqueued, so the caller must call Get again after the grant.
            if(Storage.haveStoragePermission(context)){downloadId[0] = manager.enqueue(request);}
            else{context.unregisterReceiver(onComplete);Toast.makeText(context,R.string.add_write_permisson_toast,Toast.LENGTH_SHORT).show();}
        }
    }

    public static class Downloaders {

        // Проверка на загрузчики (dvget/dvget.pro и adm)
        public static class Check {

            /**
             * Tries three package names in a fixed order and returns the first that has a launch
             * intent; when none has one, it also stores downloader "0", which Film.Get relies on.
             */
            public static String ADM(Context context) {
                PackageManager manager = context.getPackageManager();
                if ((manager.getLaunchIntentForPackage("com.dv.adm")) != null) {
                    return "com.dv.adm";
                } else if (manager.getLaunchIntentForPackage("com.dv.adm.old") != null) {
                    return "com.dv.adm.old";
                } else if (manager.getLaunchIntentForPackage("com.dv.adm.pay") != null) {
                    return "com.dv.adm.pay";
                } else {
                    Settings.DownloadMaster.SetDownloader(context, "0");
                    return "";
                }
            }

            public static String DVGet(Context context) {
                PackageManager manager = context.getPackageManager();
                if ((manager.getLaunchIntentForPackage("com.dv.get")) != null) {
                    return "com.dv.get";
                } else if ((manager.getLaunchIntentForPackage("com.dv.get.old")) != null) {
                    return "com.dv.get.old";
                } else if ((manager.getLaunchIntentForPackage("com.dv.get.pro")) != null) {
                    return "com.dv.get.pro";
                } else {
                    Settings.DownloadMaster.SetDownloader(context, "0");
                    return "";
                }
            }
        }
    }
}
