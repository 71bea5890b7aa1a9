/*
 * Starts a file download either through an installed download-manager app chosen in settings or
 * through Android's DownloadManager. Download normalises the file name, then sends an explicit
 * intent to the chosen app, falling back to the system service. Services lists the choices that
 * are actually installed, and GetSelectedService finds the saved choice in that list. The system
 * path also shows a toast when its own download completes.
 */
package com.pellato.filmix.Helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Downloaders {
    public static void Download(Context context, String URL, String Filename) {
        // The name is transliterated to Latin first, then given an .mp4 ending if it has none,
        // e.g. a name without that ending becomes "name.mp4".
        Filename = Text.cyrilicToLatin(Filename);

        if (!Filename.endsWith(".mp4")) {
            Filename += ".mp4";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Compares the saved label against the exact strings Services produces; a label matching
        // no case starts no download.
        switch (Settings.DOWNLOADER_SERVICE.get(context)) {
            // The first label in Services selects the built-in system downloader.
            case "Системный":
                StartSystemService(context, URL, Filename);
                break;
            case "DVGet":
                try {
                    // When the chosen app is not installed, or startActivity throws, the system
                    // downloader is used instead.
                    if (!Package.Check(context, "com.dv.get")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.get");
                        // An explicit component targets that app's editor activity; the URL and
                        // name go into several extras for the receiving app to read.
                        intent.setClassName("com.dv.get", "com.dv.get.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
            case "DVGet Holo":
                try {
                    // The other app cases repeat the same pattern with a different package: check
                    // it is installed, send the explicit intent, fall back on any failure.
                    if (!Package.Check(context, "com.dv.get.old")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.get.old");
                        intent.setClassName("com.dv.get.old", "com.dv.get.old.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
            case "DVGet Pro":
                try {
                    if (!Package.Check(context, "com.dv.get.pro")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.get.pro");
                        intent.setClassName("com.dv.get.pro", "com.dv.get.pro.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
            case "ADM":
                try {
                    if (!Package.Check(context, "com.dv.adm")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.adm");
                        intent.setClassName("com.dv.adm", "com.dv.adm.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
            case "ADM Holo":
                try {
                    if (!Package.Check(context, "com.dv.adm.old")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.adm.old");
                        intent.setClassName("com.dv.adm.old", "com.dv.adm.old.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
            case "ADM Pro":
                try {
                    if (!Package.Check(context, "com.dv.adm.pay")) {
                        StartSystemService(context, URL, Filename);
                    } else {
                        intent.setPackage("com.dv.adm.pay");
                        intent.setClassName("com.dv.adm.pay", "com.dv.adm.pay.AEditor");
                        intent.putExtra(Intent.EXTRA_TEXT, URL);
                        intent.putExtra("com.android.extra.filename", Filename);
                        intent.putExtra("filename", Filename);
                        intent.putExtra(Intent.EXTRA_TITLE, Filename);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, Filename);
                }
                break;
        }
    }

    /**
     * Gives the position of the saved label in the current Services list. indexOf returns -1 when
     * the saved app is no longer installed; 1 is used only if building the list throws.
     */
    public static Integer GetSelectedService(Context context) {
        int line;
        try {
            line = Services(context).indexOf(
                    Settings.DOWNLOADER_SERVICE.get(context)
            );
        } catch (Exception e) {
            line = 1;
        }
        return line;
    }

    /**
     * Index 0 is always the system-downloader label. Installed apps follow in a fixed order, e.g.
     * with only ADM installed the list is the system label then "ADM".
     */
    public static ArrayList<String> Services(Context context) {
        ArrayList<String> pkgs = new ArrayList<>();

        pkgs.add("Системный");

        PackageManager pm = context.getPackageManager();

        try {
            // getPackageInfo throws for a missing package; the empty catch skips that entry.
            if (pm.getPackageInfo("com.dv.get", 0) != null) {
                pkgs.add("DVGet");
            }
        } catch (Exception ignored) { }

        try {
            if (pm.getPackageInfo("com.dv.get.old", 0) != null) {
                pkgs.add("DVGet Holo");
            }
        } catch (Exception ignored) { }

        try {
            if (pm.getPackageInfo("com.dv.get.pro", 0) != null) {
                pkgs.add("DVGet Pro");
            }
        } catch (Exception ignored) { }

        try {
            if (pm.getPackageInfo("com.dv.adm", 0) != null) {
                pkgs.add("ADM");
            }
        } catch (Exception ignored) { }

        try {
            if (pm.getPackageInfo("com.dv.adm.old", 0) != null) {
                pkgs.add("ADM Holo");
            }
        } catch (Exception ignored) { }

        try {
            if (pm.getPackageInfo("com.dv.adm.pay", 0) != null) {
                pkgs.add("ADM Pro");
            }
        } catch (Exception ignored) { }

        return pkgs;
    }

    private static void StartSystemService(Context context, String URL, String Filename){
        Uri Download_Uri = Uri.parse(URL);

        // A receiver is registered for this download only and unregisters itself once it
        // has finished.
        final long[] downloadId = {-1};
        final Context appContext = context.getApplicationContext();
        BroadcastReceiver onComplete=new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Every download completion is broadcast here, so events for other IDs are
                // ignored. Until enqueue returns, the stored ID is still -1.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
                    return;
                }
                appContext.unregisterReceiver(this);
                Toast.makeText(ctxt, R.string.f_load_completed, Toast.LENGTH_SHORT).show();
            }
        };

        // Registered on the application context, so it does not hold the calling context.
        appContext.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The request shows a notification while it runs, saves into the public Downloads folder
        // under the file name, and may use Wi‑Fi or mobile data.
        DownloadManager downloadService = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(Filename);
        request.setDescription(context.getString(R.string.film_downloading));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Filename);
        request.setVisibleInDownloadsUi(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // The ID is stored after the receiver is registered, so the receiver is already listening
        // when the download starts.
        downloadId[0] = downloadService.enqueue(request);
    }
}
