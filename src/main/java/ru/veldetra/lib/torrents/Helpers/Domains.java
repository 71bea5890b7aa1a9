/*
 * Returns the base address of each torrent source. TORRENTINO and FAST read stored overrides from
 * Prefs, while RUTOR reads the app's Settings helper.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;

public class Domains  {


    public static String TORRENTINO (Context context) {

        return Prefs.Domains.Torrentino.Get(context);
    }


    public static String RUTOR (Context context) {

        return Settings.DEFAULT_RUTOR_DOMAIN.get(context);
    }


    public static String FAST (Context context) {

        return Prefs.Domains.Fast.Get(context);
    }

}
