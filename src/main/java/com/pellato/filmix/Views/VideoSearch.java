/*
 * Searches several remote sources for one title and year, merges the hits into one list, and logs
 * the link of whichever row is tapped. onCreate starts three requests without waiting on each
 * other: a page search that yields an identifier, and two title searches. When the page search
 * finds an identifier, it starts two more requests keyed by that identifier. Each asynchronous
 * callback parses its reply, appends a display entry to MOVIES and a link entry to URLS together,
 * and rebuilds the list adapter, so rows appear in whatever order replies arrive and a row's
 * position is the shared index into both lists.
 */
package com.pellato.filmix.Views;

import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pellato.filmix.Adapters.VideoSources;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;

/**
 * All search state lives in static fields, so it is shared by every instance of the activity.
 * onCreate resets MOVIES and URLS, while KPID keeps its last value until a page search overwrites
 * it.
 */
public class VideoSearch extends AppCompatActivity {


    /**
     * Identifier taken from the page search. Moonwalk and HDGo read it, and in the shown code both
     * run only after Kinopoisk has set it. HDGo also skips its request when the value is null.
     */
    private static String KPID;
    /**
     * Title and year sent to every search. YEAR is also compared as text with the year in the
     * Kinokiwi reply, so "2012" matches only the exact string "2012".
     */
    private static String QUERY = "Revolution";
    private static String YEAR = "2012";

    /**
     * Display entries, one JSON string per row with service, title, quality and translator keys,
     * in the order the adapter shows them.
     */
    private static ArrayList<String> MOVIES;
    /**
     * Link entries with service and url keys. Each is added right after its MOVIES entry, so
     * URLS.get(position) gives the link for the tapped row.
     */
    private static ArrayList<String> URLS;
    /**
     * Two %s slots filled by String.format: the encoded title first, then the year.
     */
    private static String KODIK_SEARCH_API = "https://kodikapi.com/search?token=YOUR_KODIK_TOKEN&strict=true&title=%s&year=%s";
    /**
     * The search term is appended as is, so the caller must encode it first.
     */
    private static String KINOKIWI_SEARCH_API = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
    /**
     * The kinopoisk_id value is appended at the end of this string.
     */
    private static String HDGO_SEARCH_API = "http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=";
    private static String MOONWALK_SEARCH_API = "http://moonwalk.cc/api/videos.json?api_token=YOUR_MOONWALK_TOKEN&kinopoisk_id=";
    /**
     * The %q and %y placeholders must be filled with String.replace rather than String.format. The
     * URL also contains the percent escapes %5B and %5D, which String.format would read as
     * conversions.
     */
    private static String KP_API = "https://www.kinopoisk.ru/s/type/film/find/%q/m_act%5Byear%5D/%y/";

    /**
     * Downloads the search result page as HTML and pulls the first data-id attribute out as KPID.
     * Only when that works does it start Moonwalk and HDGo, so both see a set KPID. Every failure
     * path logs NOT_FOUND under the KPID tag and starts nothing further.
     */
    private void Kinopoisk(){
        // With QUERY "Revolution" and YEAR "2012", the loaded address ends in
        // /find/Revolution/m_act%5Byear%5D/2012/.
        Ion.with(this)
                .load(KP_API.replace("%q", Uri.encode(QUERY)).replace("%y", YEAR))
                .noCache()
                .addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", "https://www.kinopoisk.ru/s/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()

                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            try{
                                String data = result.getResult();
                                // A plain text search: only the first data-id on the page is used,
                                // whatever element it belongs to.
                                int at = data.indexOf("data-id=\"");
                                if (at < 0){
                                    Log.e("KPID", "NOT_FOUND");
                                    return;
                                }
                                // The marker data-id=" is nine characters long, so at+9 is the
                                // first character of the value. For data-id="12345" the result is
                                // KPID "12345". If no closing quote follows, indexOf returns -1,
                                // substring throws, and the catch logs it.
                                String rest = data.substring(at+9);
                                KPID = rest.substring(0, rest.indexOf("\"")).trim();
                                // Both requests start back to back, so their rows can interleave
                                // in the list.
                                Next("moonwalk");
                                Next("hdgo");
                            } catch (Exception f){
                                Log.e("KPID", "NOT_FOUND");
                            }
                        } else {
                            Log.e("KPID", "NOT_FOUND");
                        }
                    }
                });
    }

    /**
     * Title search whose JSON reply holds a results array. Each element of that array becomes one
     * row.
     */
    private void Kodik(){
        // Requests the encoded title and year. The :path header parses the unencoded URL and keeps
        // only its path, "/search", so neither the query nor the token appears in that header.
        Ion.with(this)
                .load("GET", String.format(KODIK_SEARCH_API, Uri.encode(QUERY), YEAR))
                .noCache()
                .addHeader("accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("cache-control","max-age=0")
                .addHeader("upgrade-insecure-requests","1")
                .addHeader("user-agent",AnyHelper.RNDUserAgent(this))
                .addHeader(":authority","kodikapi.com")
                .addHeader(":method","GET")
                .addHeader(":path", Uri.parse(String.format(KODIK_SEARCH_API, QUERY, YEAR)).getPath())
                .addHeader(":scheme","https")
                .addHeader("accept-encoding","gzip, deflate, br")
                .asString(Charset.forName("ISO-8859-1")).withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            String data = result.getResult();
                            try {
                                // The body was decoded as ISO-8859-1, which maps each byte to
                                // exactly one char. Re-encoding with the same charset gives back
                                // the original bytes, which are then read as UTF-8. For example,
                                // the two UTF-8 bytes of one Cyrillic letter become two Latin-1
                                // chars and then one letter again.
                                String decoded = new String(data.getBytes("ISO-8859-1"), "UTF-8");
                                JSONObject json = new JSONObject(decoded);
                                // A reply without a results key throws here and is logged below,
                                // adding no rows.
                                JSONArray results = json.getJSONArray("results");
                                for (int i = 0; i < results.length(); i++){
                                    JSONObject video = results.getJSONObject(i);
                                    JSONObject object = new JSONObject();
                                    object.put("service","Kodik");
                                    // The title depends on which of title_orig and year are
                                    // present. With title "X", title_orig "Y" and year "2012", the
                                    // result is "X / Y (2012)"; with no year it is "X / Y"; with
                                    // neither it is just "X".
                                    if (video.isNull("title_orig")){
                                        if (video.isNull("year")){
                                            object.put("title",video.getString("title"));
                                        } else {
                                            object.put("title",String.format("%s (%s)", video.getString("title"), video.getString("year")));
                                        }
                                    } else if (video.isNull("year")){
                                        object.put("title",String.format("%s / %s", video.getString("title"), video.getString("title_orig")));
                                    } else {
                                        object.put("title",String.format("%s / %s (%s)", video.getString("title"), video.getString("title_orig"), video.getString("year")));
                                    }

                                    // Missing or null quality and translation become empty
                                    // strings, so every entry carries all four keys.
                                    if (!video.isNull("quality")){
                                        object.put("quality", video.getString("quality"));
                                    } else {
                                        object.put("quality", "");
                                    }

                                    if (video.isNull("translation")){
                                        object.put("translator", "");
                                    } else {
                                        // Only the title field of the nested translation object is
                                        // kept.
                                        object.put("translator", String.format("%s", video.getJSONObject("translation").getString("title")));
                                    }

                                    MOVIES.add(object.toString());

                                    JSONObject object2 = new JSONObject();
                                    // The lowercase service name stored here is what the click
                                    // handler reads back as its log tag.
                                    object2.put("service", "kodik");
                                    object2.put("url", video.getString("link"));
                                    URLS.add(object2.toString());

                                    // Runs once per result inside the loop, so the adapter is
                                    // rebuilt once for each row added.
                                    UpdateListView();
                                }
                            } catch (Exception g){
                                Log.e("kodik_search_err", "Any error: "+g.getMessage());
                            }
                        } else {
                            Log.e("kodik_search_err", "Network error: "+e.getMessage());
                        }
                    }
                });
    }
    /**
     * Searches by title and year as one term, looks only at the first hit, and adds it only when
     * its year equals YEAR exactly.
     */
    private void Kinokiwi(){
        // "Revolution" and "2012" join to "Revolution 2012", which encodes to "Revolution%202012".
        String url = KINOKIWI_SEARCH_API + Uri.encode(String.format("%s %s", QUERY, YEAR));
        // Puts a proxy script address in front of the site address, so the request goes to the
        // proxy with the target URL as its query string.
        url = url.replace("http://www.kinokiwi.com/","http://proxy.example/proxy.php?http://www.kinokiwi.com/");
        // Accept-Encoding "identity" asks for an uncompressed body.
        Ion.with(this)
                .load(url)
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e == null){
                    try{
                        String res = result.getResult();
                        // Logs the whole raw reply at error level before parsing.
                        Log.e("res", res);
                        // Drops any text before the first '[' so the rest can parse as an array. A
                        // reply with no '[' makes indexOf return -1; substring then throws and the
                        // catch logs it.
                        if (!res.startsWith("[")){
                            res = res.substring(res.indexOf("["));
                        }
                        JSONArray resa = new JSONArray(res);
                        if (resa.length() > 0){
                            // Only the first element is used; any later hits are ignored.
                            JSONObject jo = resa.getJSONObject(0);
                            String pid = jo.getString("id");
                            String year = jo.getString("year");
                            String title = jo.getString("value");
                            if (year.equals(YEAR)){
                                JSONObject object = new JSONObject();
                                object.put("service", "Kinokiwi");
                                object.put("title", String.format("%s (%s)", title, year));

                                // The reply gives neither translator nor quality, so "-" fills
                                // both keys.
                                object.put("translator", "-");
                                object.put("quality", "-");

                                MOVIES.add(object.toString());

                                JSONObject object2 = new JSONObject();
                                object2.put("service", "kinokiwi");
                                // The stored "url" is the hit's id, not an address.
                                object2.put("url", pid);
                                URLS.add(object2.toString());
                                UpdateListView();

                            } else {
                                Log.e("kinokiwi_search", "year_error");
                            }
                        } else {
                            Log.e("kinokiwi_search", "empty_json");
                        }
                    } catch (Exception f){
                        Log.e("kinokiwi_search", "err_while_parse_json: "+f.getMessage());
                    }
                } else {
                    Log.e("kinokiwi_search", "err_while_download_json: "+e.getMessage());
                }
            }
        });
    }
    /**
     * Sends the request only when KPID is set. It builds one row per element of the reply array,
     * then rebuilds the list once after the loop.
     */
    private void HDGo(){
        if (KPID != null){
            Ion.with(this)
                    .load(HDGO_SEARCH_API + KPID)
                    .noCache()
                    .asString()
                    .withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    if (e == null){
                        String data = result.getResult();
                        try {
                            // The reply must be a top-level JSON array. An object or error text
                            // throws here and is logged with "/ skipping;".
                            JSONArray array = new JSONArray(data);
                            for (int i = 0; i < array.length(); i++){
                                JSONObject video = array.getJSONObject(i);
                                JSONObject object = new JSONObject();
                                object.put("service","HDGo");
                                // The title is taken as is, with no year or second title added.
                                object.put("title",String.format("%s", video.getString("title")));

                                if (video.isNull("quality")){
                                    object.put("quality", "");
                                } else {
                                    object.put("quality", video.getString("quality"));
                                }

                                if (video.isNull("translator")){
                                    object.put("translator", "");
                                } else {
                                    object.put("translator", video.getString("translator"));
                                }

                                MOVIES.add(object.toString());

                                JSONObject object2 = new JSONObject();
                                object2.put("service", "hdgo");
                                object2.put("url", video.getString("iframe_url"));
                                URLS.add(object2.toString());

                            }
                            UpdateListView();
                        } catch (Exception f){
                            Log.e("hdgo_search_err", f.getMessage() + " / skipping;");
                        }
                    } else {
                        Log.e("hdgo_search_err", e.getMessage() + " / skipping;");
                    }
                }
            });
        } else {
            Log.e("hdgo_search_err", "KPID is empty, skipping;");
        }
    }
    /**
     * Fetches entries by KPID. If the first element's type is "serial", only that element is
     * added, with its translator suffixed by ", ...". Otherwise every element is added as its own
     * row.
     */
    private void Moonwalk(){
        Ion.with(this)
                .load("GET", String.format("%s%s", MOONWALK_SEARCH_API, KPID))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            String data = result.getResult();
                            try {
                                JSONArray array = new JSONArray(data);
                                // An empty array throws here, which is logged under moonwalk_error
                                // and adds no rows.
                                JSONObject video = array.getJSONObject(0);
                                // Only the first element's type decides which branch handles the
                                // whole array.
                                if (video.getString("type").equals("serial")){
                                    JSONObject object = new JSONObject();
                                    object.put("service","Moonwalk");
                                    // Same title rule as in Kodik, using title_ru and title_en.
                                    // For example, title_ru "X" and title_en "Y" with no year give
                                    // "X / Y".
                                    if (video.isNull("title_en")){
                                        if (video.isNull("year")){
                                            object.put("title",video.getString("title_ru"));
                                        } else {
                                            object.put("title",String.format("%s (%s)", video.getString("title_ru"), video.getString("year")));
                                        }
                                    } else if (video.isNull("year")){
                                        object.put("title",String.format("%s / %s", video.getString("title_ru"), video.getString("title_en")));
                                    } else {
                                        object.put("title",String.format("%s / %s (%s)", video.getString("title_ru"), video.getString("title_en"), video.getString("year")));
                                    }

                                    // source_type is what fills the quality key.
                                    if (!video.isNull("source_type")){
                                        object.put("quality", video.getString("source_type"));
                                    } else {
                                        object.put("quality", "");
                                    }

                                    if (video.isNull("translator")){
                                        object.put("translator", "");
                                    } else {
                                        // A translator "Z" is shown as "Z, ...".
                                        object.put("translator", String.format("%s, ...", video.getString("translator")));
                                    }

                                    MOVIES.add(object.toString());

                                    JSONObject object2 = new JSONObject();
                                    object2.put("service", "moonwalk");
                                    object2.put("url", video.getString("iframe_url"));
                                    URLS.add(object2.toString());
                                    UpdateListView();
                                } else {
                                    // Every element, including the first, is added here without
                                    // the ", ..." suffix.
                                    for (int i = 0; i < array.length(); i++){
                                        JSONObject video2 = array.getJSONObject(i);
                                        JSONObject object = new JSONObject();
                                        object.put("service","Moonwalk");
                                        if (video2.isNull("title_en")){
                                            if (video2.isNull("year")){
                                                object.put("title",video2.getString("title_ru"));
                                            } else {
                                                object.put("title",String.format("%s (%s)", video2.getString("title_ru"), video2.getString("year")));
                                            }
                                        } else if (video2.isNull("year")){
                                            object.put("title",String.format("%s / %s", video2.getString("title_ru"), video2.getString("title_en")));
                                        } else {
                                            object.put("title",String.format("%s / %s (%s)", video2.getString("title_ru"), video2.getString("title_en"), video2.getString("year")));
                                        }

                                        if (!video2.isNull("source_type")){
                                            object.put("quality", video2.getString("source_type"));
                                        } else {
                                            object.put("quality", "");
                                        }

                                        if (video2.isNull("translator")){
                                            object.put("translator", "");
                                        } else {
                                            object.put("translator", video2.getString("translator"));
                                        }

                                        MOVIES.add(object.toString());

                                        JSONObject object2 = new JSONObject();
                                        object2.put("service", "moonwalk");
                                        object2.put("url", video2.getString("iframe_url"));
                                        URLS.add(object2.toString());
                                    }
                                    // Rebuilds the list once, after all rows from this reply are
                                    // in.
                                    UpdateListView();
                                }
                            } catch (Exception g){
                                Log.e("moonwalk_error", g.getMessage() + " ;");
                            }
                        } else {
                            Log.e("moonwalk_error", e.getMessage() + " ;");
                        }
                    }
                });
    }


    /**
     * Copies MOVIES into an array, builds a fresh VideoSources adapter and sets it, replacing the
     * previous one. Rows keep MOVIES order, which matches URLS index for index.
     */
    private void UpdateListView(){
        // Pre-sizing the array lets toArray fill it in place instead of allocating another.
        String[] movies = new String[MOVIES.size()];
        movies = MOVIES.toArray(movies);

        VideoSources video_sources = new VideoSources(this, movies);
        // These notifications go to an adapter that is not yet attached to the list.
        video_sources.notifyDataSetChanged();
        video_sources.notifyDataSetInvalidated();
        lst.setAdapter(video_sources);
    }

    /**
     * Assigned in onCreate before any request starts, because every callback reaches it through
     * UpdateListView.
     */
    ListView lst;


    /**
     * Maps a group name to the method that starts that request. A name that matches no case does
     * nothing.
     */
    private void Next(String group){
        switch(group){
            case "kp":
                Kinopoisk();
                break;
            case "moonwalk":
                Moonwalk();
                break;
            case "hdgo":
                HDGo();
                break;
            case "kodik":
                Kodik();
                break;
            case "kinokiwi":
                Kinokiwi();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_search);
        // A policy that permits everything means StrictMode reports no disk or network access on
        // this thread from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        lst = (ListView) findViewById(R.id.video_sources_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes URLS directly, relying on the two lists being filled together.
                String entry = URLS.get(position);
                try{
                    JSONObject all = new JSONObject(entry);
                    String service = all.getString("service");
                    String url = all.getString("url");
                    // The link is only logged, with the service name as the tag.
                    Log.e(service, url);

                } catch (Exception e){
                    // A malformed entry makes the JSON parse throw, and a short toast is shown
                    // instead.
                    Toast.makeText(VideoSearch.this, R.string.video_sources_url_get_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Both lists must exist before any request starts, since every callback appends to them.
        // Because they are static, recreating them also drops rows left by an earlier instance.
        MOVIES = new ArrayList<>();
        URLS = new ArrayList<>();

        // The three requests are asynchronous, so they run side by side. Kinopoisk's callback
        // later starts the Moonwalk and HDGo requests.
        Next("kp");
        Next("kodik");
        Next("kinokiwi");
    }
}
