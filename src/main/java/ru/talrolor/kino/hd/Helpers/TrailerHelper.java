/*
 * Turns a trailer URL into a YouTube video id and, when the trailer source setting is 0, fetches a
 * playable link for it and hands it to VideoLauncher. Launch takes the id from a youtu.be short
 * link or through ParseLink's pattern, and any other source setting does nothing. Get does the
 * blocking HTTP read on the calling thread and then the launch.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;

public class TrailerHelper {

    private static void Get(String videoId, Context context, String name) {
        String url = "https://video-links.example/youtube/g.php?v="+videoId+"&link_only=1";

        InputStream is = null;
        try {
            is = new URL(url).openStream();
            BufferedReader rd;
            rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            // The whole response body is taken as the link, and any failure while fetching or
            // launching is caught with nothing shown.
            String Link = readAll(rd);
            is.close();
            // The context must be an Activity for this cast.
            VideoLauncher.Launch((Activity) context, Link,"Трейлер для "+name,null,"0",null);
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void Launch(Context context, String url, String name) {
        //https://www.youtube.com/embed/xZglXI8h_ug
        //https://youtu.be/xZglXI8h_ug

        String videoId;

        if (url.contains("youtu.be")) {
            videoId = url.replace("https://youtu.be/","").split("[#&?]")[0];
        }
        else {
            videoId = ParseLink(url);
        }
        if (Settings.TRAILERS_SOURCE.get(context) == 0) {
            TrailerHelper.Get(videoId, context, name);
        }
    }

    // Extracts the video id from a YouTube URL
    private static String ParseLink(String url) {
        // The look-behind accepts ids after "watch?v=", "/videos/" or "embed/" and stops at "#",
        // "&" or "?". With no match, "" is returned and Get is still called with it.
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";

        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);

        if(matcher.find()){
            return matcher.group();

        }

        return "";

    }
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
}
