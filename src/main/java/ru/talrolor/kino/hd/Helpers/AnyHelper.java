/*
 * Static helpers that do string work. One picks a random user agent from a string-array resource.
 * One cuts the items object out of an episodes response and rewrites it as a JSON array. One trims
 * extra parts off a film title.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import java.util.Random;

import ru.talrolor.kino.hd.R;

public class AnyHelper {
    public static String RNDUserAgent(Context context){
        // nextInt(length) returns an index from 0 to length-1. An empty array makes nextInt throw
        // IllegalArgumentException.
        String [] useragents = context.getResources().getStringArray(R.array.user_agents);
        return useragents[new Random().nextInt(useragents.length)];
    }
    public static class ZonaHelper{
        // Rebuilds the "items" object of the episodes response as a JSON array of episode objects
        public static String GetRightEpisodes(String data){
            String episodes = "";
            // If the items marker is absent, indexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException. This method does not catch it.
            data = data.substring(data.indexOf("{\"items\":{"));
            int index = data.indexOf(",\"count\":");
            String item = data.substring(0,index);
            // Each pass copies the text from the next {"title" up to the first closing brace, so
            // an episode object with nested braces would be cut short. Example:
            // `{"title":"A"},{"title":"B"}` yields `{"items":[{"title":"A"},{"title":"B"}]}`.
            while (item.contains("{\"title\"")) {
               String rest = item.substring(item.indexOf("{\"title\""));
                int ind = rest.indexOf("}");
                // item moves up to the closing brace just used, so the next search starts past the
                // episode already taken.
                item = rest.substring(ind);
               String episode = rest.substring(0,ind) + "}";
                if(episodes.length() == 0){episodes = episode;}else{
                    episodes = episodes+","+episode;
                }
            }
                episodes = "{\"items\":["+episodes+"]}";
            return episodes;
        }
        /**
         * Cuts at the first "(" and then at the first "/", trimming each time: "Name (2010) /
         * Other" becomes "Name". A null name throws inside the try, and the catch returns it
         * unchanged as null.
         */
        public static String RightFilmName(String name){
            try {
                if (name.contains("(")) {
                    name = name.substring(0, name.indexOf("(")).trim();
                }
                if (name.contains("/")) {
                    name = name.substring(0, name.indexOf("/")).trim();
                }
            }catch (Exception e){}
            return name;
        }
    }
}
