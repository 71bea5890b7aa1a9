/*
 * Starts the two companion screens, one for a film URL and one for a torrent search query, passing
 * the theme flag and, for the first, the stored quality as extras, and checks whether the two
 * companion packages are installed.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import ru.veldetra.lib.torrents.gui.Search;

public class Launchers {
    public static void Moonwalk(Context ctx, String url, String filmName) {
        // The flag defaults to true; only a theme name containing "Dark" and not "White" sets it
        // to false.
        Boolean whiteTheme = true;
        if (Settings.Theme.GetTheme(ctx).contains("White")) {
            whiteTheme = true;
        }
        else if(Settings.Theme.GetTheme(ctx).contains("Dark")) {
            whiteTheme = false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("ru.veldetra.lib.mw");
        // The intent names an explicit component in the "ru.veldetra.lib.mw" package, so
        // startActivity throws when that package is absent; checkMW can be called first.
        intent.setComponent(new ComponentName("ru.veldetra.lib.mw", "ru.veldetra.lib.mw.gui.Moonwalk"));
        intent.putExtra("u", url);
        intent.putExtra("t", whiteTheme);
        intent.putExtra("n", filmName);
        intent.putExtra("q", Settings.Quality.GetQuality(ctx));
        ctx.startActivity(intent);
    }

    public static void Torrent(Context ctx, String query, String type) {
        Boolean whiteTheme = true;
        if (Settings.Theme.GetTheme(ctx).contains("White")) {
            whiteTheme = true;
        } else if (Settings.Theme.GetTheme(ctx).contains("Dark")) {
            whiteTheme = false;
        }
        // The component is Search in this app's own package.
        Intent intent = new Intent(ctx, Search.class);
        intent.putExtra("q", query);
        intent.putExtra("t", whiteTheme);
        intent.putExtra("type", type);
        ctx.startActivity(intent);
    }

    public static boolean checkMW(Context ctx) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws when the package is not installed, and the catch turns that
            // into false.
            packageInfo = ctx.getPackageManager().getPackageInfo("ru.veldetra.lib.mw", 0);
        } catch (Exception e) {
            return  false;
        }
        return packageInfo != null;
    }

    public static boolean checkTorrent(Context ctx) {
        PackageInfo packageInfo;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo("ru.veldetra.lib.torrents", 0);
        } catch (Exception e) {
            return  false;
        }
        return packageInfo != null;
    }
}
