/*
 * Turns torrent data into JSON strings. Get builds the row format that the Torrents adapter
 * parses, and Magnet pairs such a string with a magnet link. On an exception each returns "{}".
 */
package ru.veldetra.lib.torrents.Helpers;

import org.json.JSONObject;

public class Json {

    public static String Get (String Title, String Size, String Seeds, String Leachers, String Server) {

        String Torrent = "{}";

        try {

            JSONObject mObject = new JSONObject();

            // A null argument leaves its key out, because JSONObject.put removes a key set to
            // null.
            mObject.put("title", Title);
            mObject.put("size", Size);
            mObject.put("seeds", Seeds);
            mObject.put("leachers", Leachers);
            mObject.put("server", Server);

            Torrent = mObject.toString();

        } catch (Exception e) {
        }

        return Torrent;
    }

    public static String Magnet (String Torrent, String Magnet) {

        String Response = "{}";

        try {

            JSONObject mObject = new JSONObject();

            // This is stored as a string, so JSON passed in becomes escaped text, not a nested
            // object.
            mObject.put("torrent", Torrent);
            mObject.put("magnet", Magnet);

            Response = mObject.toString();

        } catch (Exception e) {
        }

        return Response;
    }

}
