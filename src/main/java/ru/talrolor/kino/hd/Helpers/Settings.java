/*
 * Wraps one SharedPreferences file, "Global", opened in private mode, as typed getters and setters
 * grouped into static nested classes, one class per setting. Every accessor goes through prefs and
 * one of the six typed helpers, so each read looks the preferences up again and each write is a
 * synchronous commit of a single key. The class keeps no state of its own: a value written through
 * one class is seen at once by any reader of the same key. Some keys are built from a film id or a
 * prefix, and FILTERS parses its stored index lists on every read.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings, kept in the "Global" preferences like NewVersionSettings and Prefs. Each value is
 * stored under its member name unless noted; string getters never return null.
 */
public class Settings {

    /**
     * Android hands back the same SharedPreferences instance for the same name within a process,
     * so repeating this lookup on every call reads the in-memory copy and does not reread the
     * file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    /**
     * def also stands in when getString yields null. A key that holds a value of another type,
     * such as an int written by setI, makes getString throw ClassCastException; getI and getB do
     * the same when the stored type differs.
     */
    private static String getS(Context c, String key, String def) {
        String v = prefs(c).getString(key, def);
        return v == null ? def : v;
    }

    private static int getI(Context c, String key, int def) {
        return prefs(c).getInt(key, def);
    }

    private static boolean getB(Context c, String key, boolean def) {
        return prefs(c).getBoolean(key, def);
    }

    /**
     * commit writes the file before it returns, so it blocks the calling thread, and its boolean
     * result is not read. Each setter opens its own editor, so two setters called one after the
     * other make two separate writes.
     */
    private static void setS(Context c, String key, String v) {
        prefs(c).edit().putString(key, v).commit();
    }

    private static void setI(Context c, String key, int v) {
        prefs(c).edit().putInt(key, v).commit();
    }

    private static void setB(Context c, String key, boolean v) {
        prefs(c).edit().putBoolean(key, v).commit();
    }

    // Keys "Theme" and "Quality" are the ones Modifier writes.
    public static class Theme {
        /**
         * The default "White" is what new_settings matches with contains("White"), so a fresh
         * install gets AppTheme there.
         */
        public static String GetTheme(Context c) { return getS(c, "Theme", "White"); }
        public static void SetTheme(Context c, String v) { setS(c, "Theme", v); }
        /**
         * Same key and default as GetTheme, so both methods always return the same value.
         */
        public static String LGetTheme(Context c) { return GetTheme(c); }
    }

    // Quality spinner position: "0" ask, "1" lowest, "2" highest.
    public static class Quality {
        public static String GetQuality(Context c) { return getS(c, "Quality", "0"); }
        public static void SetQuality(Context c, String v) { setS(c, "Quality", v); }
        /**
         * Same key and default as GetQuality.
         */
        public static String LGetQuality(Context c) { return GetQuality(c); }
    }

    public static class Player {
        /**
         * The default is a fixed Russian phrase, the same text VIDEO_SOURCES_DEFAULT uses,
         * although the two settings are stored under separate keys.
         */
        public static String Get(Context c) { return getS(c, "Player", "Всегда спрашивать"); }
        public static void Set(Context c, String v) { setS(c, "Player", v); }
    }

    /**
     * Read-only here: UserID, Pass and HasAccount have no setters in this class. These keys are
     * distinct from USER_LOGIN, USER_PASS and HAS_USER, so values written through those classes do
     * not show up here.
     */
    public static class Account {
        public static String GetUserID(Context c) { return getS(c, "UserID", ""); }
        public static String GetPass(Context c) { return getS(c, "Pass", ""); }
        public static boolean GetHasAccount(Context c) { return getB(c, "HasAccount", false); }
    }

    // "0" system DownloadManager, "1" DVGet, "2" ADM.
    public static class DownloadMaster {
        public static String GetDownloader(Context c) { return getS(c, "Downloader", "0"); }
        public static void SetDownloader(Context c, String v) { setS(c, "Downloader", v); }
    }

    // True once FilmixChoosedVoice.Set has stored a voice for the film.
    public static class hasFilmixVoices {
        /**
         * The key includes the film id, so id "4521" gives "hasFilmixVoices_4521". A null id is
         * joined in as "null", so every null id shares a single key.
         */
        public static boolean Get(Context c, String id) { return getB(c, "hasFilmixVoices_" + id, false); }
        public static void Set(Context c, boolean v, String id) { setB(c, "hasFilmixVoices_" + id, v); }
    }

    public static class FilmixChoosedVoice {
        /**
         * A film that was never set also reads 0, so a stored voice 0 looks the same as no choice;
         * hasFilmixVoices.Get tells the two apart.
         */
        public static int Get(Context c, String id) { return getI(c, "FilmixChoosedVoice_" + id, 0); }

        /**
         * Writes the voice first and the flag second, as two separate commits. This method only
         * ever sets the flag to true.
         */
        public static void Set(Context c, int v, String id) {
            setI(c, "FilmixChoosedVoice_" + id, v);
            hasFilmixVoices.Set(c, true, id);
        }
    }

    public static class statistics_user_info {
        public static boolean Get(Context c) { return getB(c, "statistics_user_info", false); }
        public static void Set(Context c, boolean v) { setB(c, "statistics_user_info", v); }
    }

    public static class Ads {
        public static int Get(Context c) { return getI(c, "Ads", 0); }
        public static void Set(Context c, int v) { setI(c, "Ads", v); }
    }

    // Stores the version name without dots; isNew compares it with the running one.
    public static class Version {
        /**
         * Strips the dots from versionName, so "2.4.1" becomes "241", and compares the result with
         * the stored string. On a first run the stored value is "", so the result is true. Any
         * exception, including a package that is not found or a null versionName, gives false.
         */
        public static boolean isNew(Context c) {
            try {
                String current = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName.replace(".", "");
                return !current.equals(getS(c, "Version", ""));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Stores v unchanged, so isNew turns false only if the caller passes the dotless name, for
         * example "241" and not "2.4.1".
         */
        public static void Set(Context c, String v) { setS(c, "Version", v); }
    }

    public static class Launched {
        /**
         * Starts at 0. This class does no counting itself; the caller reads the value and sets the
         * new total.
         */
        public static int get(Context c) { return getI(c, "Launched", 0); }
        public static void set(Context c, int v) { setI(c, "Launched", v); }
    }

    public static class DonateBtn {
        public static boolean get(Context c) { return getB(c, "DonateBtn", false); }
        /**
         * Takes no value: it can only set the flag to true, and nothing in this class clears it.
         */
        public static void set(Context c) { setB(c, "DonateBtn", true); }
    }

    /**
     * Like FILMIX_COOKIE and the USER_* classes below, stores a string under its own class name
     * and reads back "" when it was never set.
     */
    public static class XFXTOKEN {
        public static String get(Context c) { return getS(c, "XFXTOKEN", ""); }
        public static void set(Context c, String v) { setS(c, "XFXTOKEN", v); }
    }

    public static class FILMIX_COOKIE {
        public static String get(Context c) { return getS(c, "FILMIX_COOKIE", ""); }
        public static void set(Context c, String v) { setS(c, "FILMIX_COOKIE", v); }
    }

    public static class USER_LOGIN {
        public static String get(Context c) { return getS(c, "USER_LOGIN", ""); }
        public static void set(Context c, String v) { setS(c, "USER_LOGIN", v); }
    }

    public static class USER_PASS {
        public static String get(Context c) { return getS(c, "USER_PASS", ""); }
        public static void set(Context c, String v) { setS(c, "USER_PASS", v); }
    }

    public static class USER_HASH {
        public static String get(Context c) { return getS(c, "USER_HASH", ""); }
        public static void set(Context c, String v) { setS(c, "USER_HASH", v); }
    }

    public static class USER_NAME {
        public static String get(Context c) { return getS(c, "USER_NAME", ""); }
        public static void set(Context c, String v) { setS(c, "USER_NAME", v); }
    }

    public static class HAS_USER {
        /**
         * A separate key from Account.GetHasAccount, so setting one does not change the other.
         */
        public static boolean get(Context c) { return getB(c, "HAS_USER", false); }
        public static void set(Context c, boolean v) { setB(c, "HAS_USER", v); }
    }

    public static class FILMIX_SYNC {
        public static boolean get(Context c) { return getB(c, "FILMIX_SYNC", false); }
        public static void set(Context c, boolean v) { setB(c, "FILMIX_SYNC", v); }
    }

    // 0 play, 1 cast, 2 download.
    public static class DEFAULT_PLAY_ACTION {
        public static int get(Context c) { return getI(c, "DEFAULT_PLAY_ACTION", 0); }
        public static void set(Context c, int v) { setI(c, "DEFAULT_PLAY_ACTION", v); }
    }

    // "no" means no cast player chosen.
    public static class DEFAULT_CAST_PLAYER {
        public static String get(Context c) { return getS(c, "DEFAULT_CAST_PLAYER", "no"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_CAST_PLAYER", v); }
    }

    public static class VIDEO_SOURCES_DEFAULT {
        public static String get(Context c) { return getS(c, "VIDEO_SOURCES_DEFAULT", "Всегда спрашивать"); }
        public static void set(Context c, String v) { setS(c, "VIDEO_SOURCES_DEFAULT", v); }
    }

    public static class DOWNLOADER_SERVICE {
        /**
         * Stores free text with a text default, unlike DownloadMaster, which keeps an index string
         * under a different key.
         */
        public static String get(Context c) { return getS(c, "DOWNLOADER_SERVICE", "Системный"); }
        public static void set(Context c, String v) { setS(c, "DOWNLOADER_SERVICE", v); }
    }

    // 0 Filmix, 1 Kinopoisk, 2 YouTube.
    public static class TRAILERS_SOURCE {
        public static int get(Context c) { return getI(c, "TRAILERS_SOURCE", 0); }
        public static void set(Context c, int v) { setI(c, "TRAILERS_SOURCE", v); }
    }

    public static class DISABLE_IMAGES {
        /**
         * This flag and the three below it, through BETA_SEARCH, read false until they are set.
         */
        public static boolean get(Context c) { return getB(c, "DISABLE_IMAGES", false); }
        public static void set(Context c, boolean v) { setB(c, "DISABLE_IMAGES", v); }
    }

    public static class CAMRIP_SETTINGS {
        public static boolean get(Context c) { return getB(c, "CAMRIP_SETTINGS", false); }
        public static void set(Context c, boolean v) { setB(c, "CAMRIP_SETTINGS", v); }
    }

    public static class CONTENT_FOR_18 {
        public static boolean get(Context c) { return getB(c, "CONTENT_FOR_18", false); }
        public static void set(Context c, boolean v) { setB(c, "CONTENT_FOR_18", v); }
    }

    public static class BETA_SEARCH {
        public static boolean get(Context c) { return getB(c, "BETA_SEARCH", false); }
        public static void set(Context c, boolean v) { setB(c, "BETA_SEARCH", v); }
    }

    public static class SEARCH_HISTORY_STATE {
        /**
         * Reads true until it is set, as NOTIFICATIONS_STATE and DOMAIN_CHECK do.
         */
        public static boolean get(Context c) { return getB(c, "SEARCH_HISTORY_STATE", true); }
        public static void set(Context c, boolean v) { setB(c, "SEARCH_HISTORY_STATE", v); }
    }

    public static class NOTIFICATIONS_STATE {
        public static boolean get(Context c) { return getB(c, "NOTIFICATIONS_STATE", true); }
        public static void set(Context c, boolean v) { setB(c, "NOTIFICATIONS_STATE", v); }
    }

    public static class NOTIFICATIONS_COUNT {
        public static int get(Context c) { return getI(c, "NOTIFICATIONS_COUNT", 0); }
        public static void set(Context c, int v) { setI(c, "NOTIFICATIONS_COUNT", v); }
    }

    public static class DOMAIN_CHECK {
        public static boolean get(Context c) { return getB(c, "DOMAIN_CHECK", true); }
        public static void set(Context c, boolean v) { setB(c, "DOMAIN_CHECK", v); }
    }

    public static class SERVICES_DISABLER {
        public static boolean get(Context c) { return getB(c, "SERVICES_DISABLER", false); }
        public static void set(Context c, boolean v) { setB(c, "SERVICES_DISABLER", v); }
    }

    // Column count; 0 means auto-fit.
    public static class GRID_COLUMS {
        public static int get(Context c) { return getI(c, "GRID_COLUMS", 0); }
        public static void set(Context c, int v) { setI(c, "GRID_COLUMS", v); }
    }

    public static class GRID_COLUMS_LAND {
        /**
         * Stored apart from GRID_COLUMS, with the same default of 0.
         */
        public static int get(Context c) { return getI(c, "GRID_COLUMS_LAND", 0); }
        public static void set(Context c, int v) { setI(c, "GRID_COLUMS_LAND", v); }
    }

    public static class DEFAULT_TOPBAR_PAGE {
        public static int get(Context c) { return getI(c, "DEFAULT_TOPBAR_PAGE", 0); }
        public static void set(Context c, int v) { setI(c, "DEFAULT_TOPBAR_PAGE", v); }
    }

    // "Список" or "Сетка", as in new_items_list_types_array.
    public static class DEFAULT_NEW_LIST_TYPE {
        public static String get(Context c) { return getS(c, "DEFAULT_NEW_LIST_TYPE", "Список"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_NEW_LIST_TYPE", v); }
    }

    public static class DEFAULT_NEW_SORTING {
        /**
         * Stored as free text, so whatever string the caller passes comes back unchanged; the
         * default is "date".
         */
        public static String get(Context c) { return getS(c, "DEFAULT_NEW_SORTING", "date"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_NEW_SORTING", v); }
    }

    public static class DEFAULT_NEW_SORTING_BY_YEAR {
        /**
         * Stored as a string, not an int; "0" comes back when nothing was set.
         */
        public static String get(Context c) { return getS(c, "DEFAULT_NEW_SORTING_BY_YEAR", "0"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_NEW_SORTING_BY_YEAR", v); }
    }

    // Domains are "scheme://host" without a trailing slash.
    public static class DEFAULT_FILMIX_DOMAIN {
        /**
         * When nothing is stored, get returns this built-in domain; once set, the stored domain is
         * returned from then on.
         */
        public static String get(Context c) { return getS(c, "DEFAULT_FILMIX_DOMAIN", "https://filmix.gold"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_FILMIX_DOMAIN", v); }
    }

    public static class DEFAULT_ZONA_DOMAIN {
        public static String get(Context c) { return getS(c, "DEFAULT_ZONA_DOMAIN", "https://zonavideo.org"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_ZONA_DOMAIN", v); }
    }

    public static class DEFAULT_KODIK_DOMAIN {
        public static String get(Context c) { return getS(c, "DEFAULT_KODIK_DOMAIN", "https://kodikapi.com"); }
        public static void set(Context c, String v) { setS(c, "DEFAULT_KODIK_DOMAIN", v); }
    }

    // Shares the key of Prefs.Domains.Rutor.
    public static class DEFAULT_RUTOR_DOMAIN {
        public static String get(Context c) { return getS(c, "rutor_domain", "http://rutor.is"); }
        public static void set(Context c, String v) { setS(c, "rutor_domain", v); }
    }

    public static class DEFAULT_ONLAINFILM_DOMAIN {
        /**
         * Read-only here: no setter in this class writes this key, so get returns a stored value
         * only if something else has written one under it.
         */
        public static String get(Context c) { return getS(c, "DEFAULT_ONLAINFILM_DOMAIN", "http://onlainfilm.club"); }
    }

    public static class LAST_DOMAIN {
        /**
         * Write-only in this class: LAST_DOMAIN, PROXY_HOST, PROXY_PORT and PROXY_STATE have
         * setters but no getters here.
         */
        public static void set(Context c, String v) { setS(c, "LAST_DOMAIN", v); }
    }

    public static class PROXY_HOST {
        public static void set(Context c, String v) { setS(c, "PROXY_HOST", v); }
    }

    public static class PROXY_PORT {
        /**
         * The port is stored as an int, so it must be read back with getInt; calling getString on
         * this key throws ClassCastException.
         */
        public static void set(Context c, int v) { setI(c, "PROXY_PORT", v); }
    }

    public static class PROXY_STATE {
        public static void set(Context c, boolean v) { setB(c, "PROXY_STATE", v); }
    }

    // Each video service is on until switched off.
    public static class SERVICES {
        /**
         * Each key gets a SERVICES_ prefix, for example SERVICES_ZONA, so these keys stay distinct
         * from DEFAULT_ZONA_DOMAIN and the other top-level keys.
         */
        public static class AVIDEO {
            public static boolean get(Context c) { return getB(c, "SERVICES_AVIDEO", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_AVIDEO", v); }
        }

        public static class HDGO {
            public static boolean get(Context c) { return getB(c, "SERVICES_HDGO", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_HDGO", v); }
        }

        public static class KINOSTRANA {
            public static boolean get(Context c) { return getB(c, "SERVICES_KINOSTRANA", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_KINOSTRANA", v); }
        }

        public static class KODIK {
            public static boolean get(Context c) { return getB(c, "SERVICES_KODIK", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_KODIK", v); }
        }

        public static class MOONWALK {
            public static boolean get(Context c) { return getB(c, "SERVICES_MOONWALK", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_MOONWALK", v); }
        }

        public static class SEASONVAR {
            public static boolean get(Context c) { return getB(c, "SERVICES_SEASONVAR", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_SEASONVAR", v); }
        }

        public static class ZONA {
            public static boolean get(Context c) { return getB(c, "SERVICES_ZONA", true); }
            public static void set(Context c, boolean v) { setB(c, "SERVICES_ZONA", v); }
        }
    }

    // The main screen's filter dialog: display texts, chosen indices and the category JSON.
    public static class FILTERS {

        // Indices are stored space-separated, e.g. "0 3"; "" reads back as an empty array.
        private static Integer[] indices(Context c, String key) {
            // Trimming first and then splitting on runs of spaces tolerates extra spacing: " 0  3
            // " gives {0, 3}. Any part that is not a whole number makes parseInt throw
            // NumberFormatException, which reaches the caller. Each call returns a new array.
            String s = getS(c, key, "").trim();
            if (s.isEmpty()) return new Integer[0];
            String[] parts = s.split(" +");
            Integer[] result = new Integer[parts.length];
            for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i]);
            return result;
        }

        public static class COUNTRIES {
            public static String get(Context c) { return getS(c, "FILTERS_COUNTRIES", ""); }
            public static void set(Context c, String v) { setS(c, "FILTERS_COUNTRIES", v); }
        }

        public static class GENRES {
            public static String get(Context c) { return getS(c, "FILTERS_GENRES", ""); }
            public static void set(Context c, String v) { setS(c, "FILTERS_GENRES", v); }
        }

        public static class YEARS {
            public static String get(Context c) { return getS(c, "FILTERS_YEARS", ""); }
            public static void set(Context c, String v) { setS(c, "FILTERS_YEARS", v); }
        }

        public static class FILTER_CATEGORIES {
            /**
             * The key adds the FILTERS_ prefix to the class name, giving
             * "FILTERS_FILTER_CATEGORIES".
             */
            public static String get(Context c) { return getS(c, "FILTERS_FILTER_CATEGORIES", ""); }
            public static void set(Context c, String v) { setS(c, "FILTERS_FILTER_CATEGORIES", v); }
        }

        public static class SELECTED_COUNTRIES {
            public static Integer[] get(Context c) { return indices(c, "FILTERS_SELECTED_COUNTRIES"); }
            /**
             * Stores v as given. It must be space-separated integers for get to parse it, for
             * example "0 3" and not "0,3"; the same rule applies to the two classes below.
             */
            public static void set(Context c, String v) { setS(c, "FILTERS_SELECTED_COUNTRIES", v); }
        }

        public static class SELECTED_GENRES {
            public static Integer[] get(Context c) { return indices(c, "FILTERS_SELECTED_GENRES"); }
            public static void set(Context c, String v) { setS(c, "FILTERS_SELECTED_GENRES", v); }
        }

        public static class SELECTED_YEARS {
            public static Integer[] get(Context c) { return indices(c, "FILTERS_SELECTED_YEARS"); }
            public static void set(Context c, String v) { setS(c, "FILTERS_SELECTED_YEARS", v); }
        }
    }
}
