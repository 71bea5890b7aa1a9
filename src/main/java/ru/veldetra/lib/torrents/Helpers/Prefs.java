/*
 * Keeps the torrent module's settings in the private "Global" SharedPreferences file: the base
 * domain of each source and the number of results. Every Set writes one key with commit, which
 * blocks until the value is on disk. Every Get reads the key back, with a fixed default when it
 * was never written. The nested classes share the file but use distinct keys.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static class Domains {

        /**
         * Uses the key torrentino_domain. The default holds until Set is first called, and
         * Domains.TORRENTINO reads the value.
         */
        public static class Torrentino { // Дефолтный домен Торрентино

            public static void Set(Context context, String Value) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mPref.edit();

                mEditor.putString("torrentino_domain", Value);
                mEditor.commit();
            }

            public static String Get(Context context) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                return mPref.getString("torrentino_domain", "https://ww4.torrentino.net/");
            }

        }

        /**
         * Uses the key rutor_domain. Domains.RUTOR takes its value from another settings helper,
         * not from this class.
         */
        public static class Rutor { // Дефолтный домен Рутор

            public static void Set(Context context, String Value) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mPref.edit();

                mEditor.putString("rutor_domain", Value);
                mEditor.commit();
            }

            public static String Get(Context context) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                return mPref.getString("rutor_domain", "http://rutor.is");
            }

        }

        /**
         * Uses the key fast_domain, which Domains.FAST reads.
         */
        public static class Fast { // Дефолтный домен Fast-Torrent

            public static void Set(Context context, String Value) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mPref.edit();

                mEditor.putString("fast_domain", Value);
                mEditor.commit();
            }

            public static String Get(Context context) {

                SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                return mPref.getString("fast_domain", "http://fast-torrent.ru");
            }

        }
    }

    //
    // Кол-во раздач
    //
    public static class Count {

        /**
         * Count must not be null, because putInt takes a primitive int and unboxing null throws
         * NullPointerException.
         */
        public static void Set(Context context, Integer Count) {

            SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPref.edit();

            mEditor.putInt("Torrents_Count", Count);
            mEditor.commit();
        }

        public static Integer Get(Context context) {

            SharedPreferences mPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);

            // The default of 10 applies until the settings screen's seek bar first stores a value.
            return mPref.getInt("Torrents_Count", 10);
        }
    }

}
