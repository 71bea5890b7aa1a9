/*
 * Keeps a five-slot search history in the private "SearchHistory" preferences, where each slot (s1
 * to s5) holds one JSON object with the keys "id", "title" and "subtitle". The public set writes
 * the newest entry into s1 and hands the entry it replaced down a chain of private setters. Each
 * of those setters does the same for its own slot, so every call moves the entries one slot older
 * and whatever was in s5 is lost. The nested get class reads the slots back, and get.all joins
 * them into one JSON array string whose titles exists compares.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHistoryDB {
    /**
     * Returns true when a stored entry's "title" is s1 as a whole; with no history it is false.
     */
    public static boolean exists(Context context, String s1)
    {
        try
        {
            JSONArray json = new JSONArray(get.all(context));
            for (int i = 0; i < json.length(); i++)
                if (json.getJSONObject(i).getString("title").equals(s1))
                    return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * SET METHODS
     */

    // Stores the entry in the newest slot and shifts the previous one down the chain
    public static void set(String title, String description, String img, Context context)
    {
        // The first argument is stored under "id", the second under "title" and the third under
        // "subtitle"; every setter uses this mapping and reads the shifted entry back in the same
        // order.
        try
        {
            JSONObject object = new JSONObject();
                               object.put("id", title);
                               object.put("title", description);
                               object.put("subtitle", img);
            // The old s1 value must be read before it is overwritten below, or the entry being
            // shifted to s2 would be lost.
            String str = get.get1(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
                                     e.putString("s1", object.toString());
                                     // The commit comes before the shift, so if parsing the old
                                     // entry fails, the new entry is still saved and the older
                                     // slots keep their values.
                                     e.commit();
            // An empty string means s1 was never written, so nothing is shifted; duplicates are
            // not checked, so setting the same entry twice fills two slots.
            if (str.length() > 0)
            {
                JSONObject obs = new JSONObject(str);
                String title1 = obs.getString("id");
                String des1 = obs.getString("title");
                String img1 = obs.getString("subtitle");
                set2(title1, des1, img1, context);
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Same steps as set, but for slot s2: it saves the shifted entry and passes the old s2 entry
     * on to set3.
     */
    private static void set2(String title, String description, String img, Context context)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("id", title);
            object.put("title", description);
            object.put("subtitle", img);
            String str = get.get2(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString("s2", object.toString());
            e.commit();
            if (str.length() > 0)
            {
                JSONObject obs = new JSONObject(str);
                String title1 = obs.getString("id");
                String des1 = obs.getString("title");
                String img1 = obs.getString("subtitle");
                set3(title1, des1, img1, context);
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Same steps for slot s3, passing its old entry on to set4.
     */
    private static void set3(String title, String description, String img, Context context)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("id", title);
            object.put("title", description);
            object.put("subtitle", img);
            String str = get.get3(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
                                     e.putString("s3", object.toString());
                                     e.commit();
            if (str.length() > 0)
            {
                JSONObject obs = new JSONObject(str);
                String title1 = obs.getString("id");
                String des1 = obs.getString("title");
                String img1 = obs.getString("subtitle");
                set4(title1, des1, img1, context);
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Same steps for slot s4, passing its old entry on to set5.
     */
    private static void set4(String title, String description, String img, Context context)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("id", title);
            object.put("title", description);
            object.put("subtitle", img);
            String str = get.get4(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString("s4", object.toString());
            e.commit();
            if (str.length() > 0)
            {
                JSONObject obs = new JSONObject(str);
                String title1 = obs.getString("id");
                String des1 = obs.getString("title");
                String img1 = obs.getString("subtitle");
                set5(title1, des1, img1, context);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Last slot: it overwrites s5 without reading it, so the oldest entry leaves the history here.
     * For example, after six calls to set, s1 holds the sixth entry and s5 the second, and the
     * first is gone.
     */
    private static void set5(String title, String description, String img, Context context)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("id", title);
            object.put("title", description);
            object.put("subtitle", img);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString("s5", object.toString());
            e.commit();
        } catch (Exception ignored) {
        }

    }

    /**
     * Reads each slot from the same preferences file; a slot that was never written reads as an
     * empty string.
     */
    public static class get {
        public static String all(Context context)
        {
            // Returned unchanged when every slot is empty, so callers always get JSON array text.
            String my = "[]";
            try
            {
                // Each slot goes to a fixed index, so the array is ordered newest first; org.json
                // pads with nulls if an empty slot precedes a filled one, but the shifting setters
                // only fill slots in order.
                JSONArray yt = new JSONArray();
                // Each slot is read twice, once to test for content and once to parse.
                if (get1(context).length() > 0)
                {
                    int index0 = 0;
                    yt.put(index0, new JSONObject(get1(context)));
                    // my is refreshed after every slot, so if a later slot fails to parse, the
                    // exception is swallowed and the array built from the earlier slots is
                    // returned.
                    my = yt.toString();
                }
                if (get2(context).length() > 0)
                {
                    int index0 = 1;
                    yt.put(index0, new JSONObject(get2(context)));
                    my = yt.toString();
                }
                if (get3(context).length() > 0)
                {

                    int index0 = 2;
                    yt.put(index0, new JSONObject(get3(context)));
                    my = yt.toString();
                }
                if (get4(context).length() > 0)
                {
                    int index0 = 3;
                    yt.put(index0, new JSONObject(get4(context)));
                    my = yt.toString();
                }
                if (get5(context).length() > 0)
                {
                    int index0 = 4;
                    yt.put(index0, new JSONObject(get5(context)));
                    my = yt.toString();
                }
            } catch (Exception ignored)
            {

            }
            return my;
        }

        /**
         * GET METHODS
         */
        private static String get1(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE );
            return sharedPreferences.getString("s1", "");
        }

        private static String get2(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE );
            return sharedPreferences.getString("s2", "");
        }
        private static String get3(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE );
            return sharedPreferences.getString("s3", "");
        }
        private static String get4(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE );
            return sharedPreferences.getString("s4", "");
        }
        private static String get5(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE );
            return sharedPreferences.getString("s5", "");
        }
    }

}
