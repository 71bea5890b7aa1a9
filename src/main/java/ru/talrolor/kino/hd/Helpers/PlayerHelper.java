/*
 * Builds the list of player names offered for selection and finds the position of the stored
 * choice in that list. GetPlayers always starts with a fixed first entry and adds the built-in
 * player only on armeabi-v7a. It then probes a fixed list of packages in order, adding a name only
 * when its package is installed. GetSelectedItem looks the stored name up in that same list, so
 * this order decides the index it returns.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class PlayerHelper {
    public static ArrayList<String> GetPlayers(Context c){
        ArrayList<String> players = new ArrayList<>();
        try {
            players.add("Всегда спрашивать");
            if (ProcessorHelper.isARMV7()) {
                players.add("Встроенный плеер");
            }
            PackageManager pm = c.getPackageManager();
            // Each probe catches the not-found exception, so a missing package only skips its
            // name.
            try {
                // MXPLAYER_PACKAGE returns "0" when neither variant is installed; no package has
                // that name, so getPackageInfo throws and the entry is skipped.
                pm.getPackageInfo(MXPLAYER_PACKAGE(c), 0);
                players.add("MX Player");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("org.videolan.vlc", 0);
                players.add("VLC Player");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("net.gtvbox.videoplayer", 0);
                players.add("ViMu Player");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.kmplayer", 0);
                players.add("KMPlayer");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("my.bhul.video.player", 0);
                players.add("321 Player");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.bsplayer.bspandroid.free", 0);
                players.add("BSPlayer");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.clov4r.android.nil.noplug", 0);
                players.add("MoboPlayer");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.gretech.gomplayerko", 0);
                players.add("GOM Player");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.google.android.apps.photos", 0);
                players.add("Google Фото");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.miui.videoplayer", 0);
                players.add("Mi Видео");
            } catch (Exception ignored) {
            }

            try {
                pm.getPackageInfo("com.wiseplay", 0);
                players.add("Wiseplay");
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            Log.e("brrr", e.getMessage());
        }
        return players;
    }

    public static String MXPLAYER_PACKAGE(Context c){
        // Both variants are checked in turn, and a later success overwrites PLAYER, so with both
        // installed the ".ad" package is returned.
        String PLAYER = "0";
        try {
            PackageManager PM = c.getPackageManager();
            try {
                PM.getPackageInfo("com.mxtech.videoplayer.pro", 0);
                PLAYER = "com.mxtech.videoplayer.pro";
            } catch (Exception ignored) {
            }
            try {
                PM.getPackageInfo("com.mxtech.videoplayer.ad", 0);
                PLAYER = "com.mxtech.videoplayer.ad";
            }
            catch (Exception ignored) {}
        }
        catch (Exception e) {
            Log.e("PLEX", e.getMessage());
        }
        return PLAYER;
    }

    public static Integer GetSelectedItem(ArrayList<String> tPlayers, Context c){
        // indexOf gives -1 when the stored name is not in the list, for example after that player
        // is uninstalled; the default 1 is kept only if the lookup throws.
        int position = 1;
        try {
            position = tPlayers.indexOf(ru.talrolor.kino.hd.Helpers.Settings.Player.Get(c));
        }
        catch (Exception ignored) {

        }
        return position;
    }
}
