/*
 * Turns a packed link string into readable text, then expands it into a JSON array of quality
 * options. Unpack rebuilds the characters and Decode splits the result into a base link and a
 * bracketed quality list.
 */
package com.pellato.filmix.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Decoder {
    static String Unpack(String URI) {
        String s;
        // The first character is dropped. The rest must be a multiple of three characters long, or
        // substring below throws.
        String r = URI.substring(1);
        String w;
        int i = 0;
        String result = "";
        while (i < r.length()) {
            w = "\\u0";
            s = r.substring(i, i+3);
            result += w + s;
            i += 3;
        }
        String r1 = String.format("{\"res\":\"%s\"}", result);
        try {
            // JSON parsing resolves the escapes; if it fails, the wrapper text itself is returned
            // unparsed.
            r1 = new JSONObject(r1).getString("res");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return r1;
    }

    public static String Decode(String URI) {
        String r1 = Unpack(URI);
        // Everything from the last '[' onward is the quality list and everything before it is the
        // link prefix. These calls sit outside the try, so a string without '[' throws to the
        // caller.
        String qualities = r1.substring(r1.lastIndexOf("["));
        String prefix = r1.substring(0, r1.lastIndexOf("["));
        try {

            JSONObject v1 = new JSONObject();
            JSONArray save = new JSONArray();

            // Checks are substring matches and always run in 360, 480, 720 order, e.g. prefix
            // "h/v/" with "[720,360]" yields h/v/360.mp4 then h/v/720.mp4.
            if (qualities.contains("360")) {
                v1 = new JSONObject();
                String full_link = prefix + "360.mp4";
                v1.put("uri", full_link);
                v1.put("title", "360p (Низкая)");
                save.put(v1);
            }
            if (qualities.contains("480")) {
                v1 = new JSONObject();
                String full_link = prefix + "480.mp4";
                v1.put("uri", full_link);
                v1.put("title", "480p (Средняя)");
                save.put(v1);
            }
            if (qualities.contains("720")) {
                v1 = new JSONObject();
                String full_link = prefix + "720.mp4";
                v1.put("uri", full_link);
                v1.put("title", "720p (Высокая)");
                save.put(v1);
            }

            // If none of the three qualities matches, this is an empty array "[]".
            return save.toString();
        } catch (Exception e) {
            return r1;
        }
    }
}
