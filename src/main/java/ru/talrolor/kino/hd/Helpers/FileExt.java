package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

public class FileExt {

    /**
     * The check looks for a whole "|name|" entry in the "Seeing" file. A trailing comma is
     * stripped before the test, but Set stores names without doing that, so an entry with the
     * comma also counts.
     */
    public static Boolean Get(Context ctx, String url) {
        String prevSeen = Storage.ReadString(ctx, "Seeing");
        String filename = url.substring(url.lastIndexOf("/")).substring(1);
        if (filename.endsWith(",")) {
            filename = filename.substring(0,filename.length()-1);
        }
        // If the file is missing, ReadString returns "err", which holds no entries.
        if(prevSeen.contains("|" + filename + "|") || prevSeen.contains("|" + filename + ",|")) {
            return true;
        }
        return false;
    }

    /**
     * Prepends "|name|" to the stored list and never removes duplicates. A read error ("err") or
     * an empty file starts a fresh list.
     */
    public static void Set(Context ctx, String url) {
        String prevSeen = Storage.ReadString(ctx, "Seeing");
        //File exist
        if (!prevSeen.startsWith("err") && prevSeen.length() != 0) {
            String filename = url.substring(url.lastIndexOf("/")).substring(1);
            String formatted = "|" + filename + "|";
            formatted = formatted + prevSeen;
            Storage.WriteFile(ctx, "Seeing", formatted);
        }
        else {
            String filename = url.substring(url.lastIndexOf("/")).substring(1);
            String formatted = "|" + filename + "|";
            Storage.WriteFile(ctx, "Seeing", formatted);
        }
    }

    //Profile work - this space for history

    public static class Profile {

        /**
         * Same entry lookup as FileExt.Get, but against the "FilmHistory" file.
         */
        public static Boolean Get(Context ctx, String url) {
            String prevSeen = Storage.ReadString(ctx, "FilmHistory");
            String filename = url.substring(url.lastIndexOf("/")).substring(1);
            if (filename.endsWith(",")) {
                filename = filename.substring(0,filename.length()-1);
            }
            if(prevSeen.contains("|" + filename + "|") || prevSeen.contains("|" + filename + ",|")) {
                return true;
            }
            return false;
        }

        /**
         * Same prepend-only format as FileExt.Set, written to "FilmHistory".
         */
        public static void Set(Context ctx, String url) {
            String prevSeen = Storage.ReadString(ctx, "FilmHistory");
            //File exist
            if (!prevSeen.startsWith("err") && prevSeen.length() != 0) {
                String filename = url.substring(url.lastIndexOf("/")).substring(1);
                String formatted = "|" + filename + "|";
                formatted = formatted + prevSeen;
                Storage.WriteFile(ctx, "FilmHistory", formatted);
            }
            else {
                String filename = url.substring(url.lastIndexOf("/")).substring(1);
                String formatted = "|" + filename + "|";
                Storage.WriteFile(ctx, "FilmHistory", formatted);
            }
        }
    }
}
