/*
 * Finds a title on kinokiwi, lets the user pick what to play, and hands the chosen stream URL to
 * VideoLauncher. onCreate either takes a site id from the intent or runs Search, which accepts the
 * first result only if its year matches. GetEpisodes then tells a film from a serial. A film goes
 * through GetPlaylist to ParseFilm and a quality dialog. A serial goes through ParseSerial to a
 * season list; a season click runs GetPlaylist and ParseEpisodes, and an episode click opens a
 * quality dialog. The static flags SERIAL, hasEpisodes and isFilm, shared by these callbacks,
 * record which list is shown and how a playlist is parsed.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * The list view shows seasons or episodes. Static fields keep their values across instances of
 * this screen, so onCreate resets the URL templates before it appends an id to them.
 */
public class Kinokiwi extends AppCompatActivity {

    /**
     * True while the list shows seasons, so a click picks a season. False while it shows episodes,
     * so a click opens that episode's quality dialog.
     */
    private static boolean SERIAL = true;
    /**
     * True while the episode list is shown. Back and up return to the seasons, and
     * onActivityResult uses the three-step ad counter.
     */
    private static boolean hasEpisodes = false;
    /**
     * Set by GetEpisodes before GetPlaylist runs, so the playlist callback knows whether to call
     * ParseFilm or ParseEpisodes.
     */
    private static boolean isFilm = false;

    /**
     * Counts returns from the player while an episode list is open. onActivityResult keeps it in
     * the range 0 to 2.
     */
    private int RETURNS_SINCE_AD = 0;

    ListView lst;

    private static String RUS_TITLE;
    private static String ENG_TITLE;
    private static String YEAR;
    private static String KINOKIWI_ID;

    /**
     * Key passed to VideoLauncher.activityResult. It is "kw_" plus the site id for a film, and the
     * per-episode key once an episode has been launched.
     */
    private String FILM_ID;

    /**
     * Season number starting at 1 (list position + 1). It is the group parameter of the playlist
     * URL and part of the seen-episode keys.
     */
    private static int SELECTED_SEASON;

    // URLs
    private static String SEARCH_URL = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
    /**
     * Search and onCreate append KINOKIWI_ID here, so the value holds the id only once per
     * onCreate reset.
     */
    private static String MOVIE_URL = "http://www.kinokiwi.com/movies/";
    private static String EPISODES_URL = "http://www.kinokiwi.com/services/get_episodes.php?movie_id=";
    /**
     * The first %s takes KINOKIWI_ID and the second takes SELECTED_SEASON. For a film the group is
     * whatever SELECTED_SEASON holds, which is 0 when no season has been picked.
     */
    private static String PLAYLIST_URL = "http://www.kinokiwi.com/playlist.php?movie_id=%s&activeseria=0&group=%s&language=&start=null&disablesubs=0";

    private static ArrayList<String> SEASONS_LIST;
    private static ArrayList<String> EPISODES_LIST;
    /**
     * Parallel to EPISODES_LIST. Entry i is a JSON object string whose keys hd, high and medium
     * hold the stream URLs of episode i.
     */
    private static ArrayList<String> EPISODES_URI_LIST;

    /**
     * Built in onCreate and reused by GetPlaylist. It is dismissed by ParseSerial or the playlist
     * callback, not by the search.
     */
    MaterialDialog LOADING;


    /**
     PROXY
     */
    private static Integer PROXY_PORT_2 = 0;
    /**
     * Written only by GetProxy, together with the stored proxy settings.
     */
    private static String PROXY_SERVER = "";

    private OkHttpClient client = new OkHttpClient();

    /**
     * Sends the search request through OkHttp and only logs the status and the body. The body is
     * read on the UI thread. A non-successful status shows the proxy error toast and falls back to
     * the normal Search.
     */
    private void LogSearch() {
        Request request = new Request.Builder()
                .url(SEARCH_URL.replace("http://www.kinokiwi.com/", "http://proxy.example/proxy.php?http://www.kinokiwi.com/"))
                .addHeader("Accept-Encoding", "identity")
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ioe", e.getMessage()+"/");
                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(Call call, final Response response) {
                Log.e("response", response.toString());
                if (response.isSuccessful()) {
                    Kinokiwi.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String res = response.body().string();
                                Log.e("res", res);
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage()+"/");
                                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                    Search();
                }
            }
        });
    }

    /**
     * Shows a progress dialog that cannot be cancelled and requests one proxy whose host and port
     * are read from the JSON reply. They are stored in Settings with PROXY_STATE set to true and
     * copied into the static proxy fields. Each outcome (network failure, error status, parse
     * failure or success) dismisses the dialog and then calls Search, so the search runs with or
     * without a proxy.
     */
    private void GetProxy() {
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.getting_proxy)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        final String url = "https://api.getproxylist.com/proxy?protocol[]=http&lastTested=600&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&allowsHttps=1&notCountry[]=RU&&notCountry[]=KZ&minDownloadSpeed=500";
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                md.dismiss();
                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                Search();
            }
            @Override
            public void onResponse(Call call, final Response response) {
                md.dismiss();
                if (response.isSuccessful()) {
                    // The body is read and the JSON is parsed inside runOnUiThread, so Settings
                    // and the toast run on the main thread.
                    Kinokiwi.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String res = response.body().string();
                                JSONObject js = new JSONObject(res);
                                String ip = js.getString("ip");
                                int port = js.getInt("port");
                                Settings.PROXY_HOST.set(Kinokiwi.this, ip);
                                Settings.PROXY_PORT.set(Kinokiwi.this, port);
                                Settings.PROXY_STATE.set(Kinokiwi.this, true);
                                PROXY_SERVER = ip;
                                PROXY_PORT_2 = port;
                                Search();
                            } catch (Exception e) {
                                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                                Search();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                    Search();
                }
            }
        });

    }

    /**
     * Fetches the episode data for KINOKIWI_ID. EPISODES_URL must already carry the id, which
     * Search or onCreate appends.
     */
    private void GetEpisodes() {
        Ion.with(this)
                .load(EPISODES_URL.replace("http://www.kinokiwi.com/", "http://proxy.example/proxy.php?http://www.kinokiwi.com/"))
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null) {
                            String json  = result.getResult().trim();
                            // A reply with no "{" is taken as a film and the playlist is loaded
                            // directly. Any JSON object is treated as a serial's season data. A
                            // download error closes the screen.
                            if (!json.contains("{")) {
                                isFilm = true;
                                GetPlaylist();
                            } else {
                                isFilm = false;
                                ParseSerial(json);
                            }
                        } else {
                            Log.e("kinokiwi_episodes", "err_while_download_json: " + e.getMessage());
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Loads the playlist XML for KINOKIWI_ID and SELECTED_SEASON behind the loading dialog.
     * isFilm, set earlier by GetEpisodes, chooses the parser.
     */
    private void GetPlaylist() {
        LOADING.setContent(R.string.downloading_playlist);
        LOADING.show();
        Ion.with(this)
                .load(String.format(PLAYLIST_URL.replace("http://www.kinokiwi.com/", "http://proxy.example/proxy.php?http://www.kinokiwi.com/"), KINOKIWI_ID, SELECTED_SEASON))
                .addHeader("Accept-Encoding", "identity")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e,  com.koushikdutta.ion.Response<String> response2) {
                        if (e == null) {
                            String result = response2.getResult();
                            LOADING.dismiss();
                            if (isFilm) { ParseFilm(result);} else { ParseEpisodes(result);}
                        } else {
                            Log.e("kinokiwi_playlist", "err_while_download_json: " + e.getMessage());
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Walks the playlist one <item> at a time, cutting each item off before the next search, so
     * each item becomes one episode. Inside an item every jwplayer source is read for its URL. A
     * URL containing _hd_, _high_ or _medium_ is stored under that key, and a later source of the
     * same quality overwrites an earlier one. Then the list switches to episodes by setting SERIAL
     * false and hasEpisodes true.
     */
    private void ParseEpisodes(String xml) {
        EPISODES_URI_LIST = new ArrayList<>();
        EPISODES_LIST = new ArrayList<>();
        int id = 0;
        String tmp = xml;
        while (tmp.contains("<item>")) {
            JSONObject localizations = new JSONObject();
            try {
                String item = tmp.substring(tmp.indexOf("<item>"));
                int end = item.indexOf("</item>");
                // The next search continues after the end of the current item.
                tmp = item.substring(end + "</item>".length());
                item = item.substring(0, end);
                // Example: if the lang text is RUS|x_hd_1.mp4|ENG|..., url becomes x_hd_1.mp4 (key
                // hd), and item continues from |ENG|..., where no further source tag may remain.
                while (item.contains("<jwplayer:source file=\"")) {
                    try {
                        String source = item.substring(item.indexOf("<jwplayer:source file=\""));
                        // A source URL is read from its lang attribute: the text after "RUS|" up
                        // to the next "|", with "&amp;" turned back into "&".
                        String url = source.substring(source.indexOf("lang=\"")+6);
                        url = url.substring(url.indexOf("RUS|")+4);
                        String rest = url.substring(url.indexOf("|"));
                        url = url.substring(0, url.indexOf("|")).replace("&amp;", "&");
                        if (url.contains("_hd_")) {
                            localizations.put("hd", url);
                        } else if (url.contains("_high_")) {
                            localizations.put("high", url);
                        } else if (url.contains("_medium_")) {
                            localizations.put("medium", url);
                        }
                        // Parsing continues from the "|" after the URL, so each pass consumes one
                        // source; a failing pass skips its source.
                        item = rest;
                    } catch (Exception e2) {
                        // Skipping one character past the tag's start makes the next indexOf find
                        // a later tag, so the loop still advances on malformed input.
                        item = item.substring(item.indexOf("<jwplayer:source file=\"") + 1);
                    }
                }
                EPISODES_URI_LIST.add(localizations.toString());

                // The seen key uses id before it is incremented (0-based), the same value the
                // click handler stores as position. The title shows id after the increment, so the
                // first episode is numbered 1.
                String seen = Sql.Seasons.get("kw_"+KINOKIWI_ID, Integer.toString(SELECTED_SEASON),
                        Integer.toString(id)) ? getResources().getString(R.string.eye): "";
                id += 1;
                EPISODES_LIST.add(String.format(getString(R.string.kinokiwi_episode_title),seen, id));
            } catch (Exception e3) {
            }
        }
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, EPISODES_LIST);
        lst.setAdapter(adapter);
        SERIAL = false;
        hasEpisodes = true;
    }

    /**
     * Collects the film's sources in document order with a Russian quality label each, then offers
     * them in a cancellable dialog. The dialog index picks from QUALITIES_URL, which stays aligned
     * with the labels because both lists grow together. Cancelling the dialog closes the screen.
     */
    private void ParseFilm(String xml) {
        String tmp = xml;
        ArrayList<String> QUALITIES_NAME = new ArrayList<>();
        final ArrayList<String> QUALITIES_URL = new ArrayList<>();
        while (tmp.contains("<jwplayer:source file=\"")) {
            try {
                String source = tmp.substring(tmp.indexOf("<jwplayer:source file=\""));
                String url = source.substring(source.indexOf("lang=\"")+6);
                url = url.substring(url.indexOf("RUS|")+4);
                String rest = url.substring(url.indexOf("|"));
                url = url.substring(0, url.indexOf("|")).replace("&amp;", "&");
                if (url.contains("_hd_")) {
                    QUALITIES_URL.add(url);
                    QUALITIES_NAME.add("Высокий (HD)");
                } else if (url.contains("_high_")) {
                    QUALITIES_URL.add(url);
                    QUALITIES_NAME.add("Высокий");
                } else if (url.contains("_medium_")) {
                    QUALITIES_URL.add(url);
                    QUALITIES_NAME.add("Средний");
                }
                tmp = rest;
            } catch (Exception ex) {
                tmp = tmp.substring(tmp.indexOf("<jwplayer:source file=\"") + 1);
            }
        }

        new MaterialDialog.Builder(this)
                .title(R.string.mw_choose_quality)
                .items(QUALITIES_NAME)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        String url = QUALITIES_URL.get(position);
                        // The film is launched under the key "kw_" plus the site id, the same form
                        // as FILM_ID.
                        VideoLauncher.Launch(Kinokiwi.this, url, RUS_TITLE, null, String.format("kw_%s", KINOKIWI_ID), null);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Builds one season title per key in the "episodes" object. Example: three keys give Season 1
     * to 3, and clicking position 1 sets SELECTED_SEASON to 2. Any parse error, such as a missing
     * episodes key, closes the screen.
     */
    private void ParseSerial(String json) {
        EPISODES_LIST = new ArrayList<>();
        SEASONS_LIST = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject episodes = obj.getJSONObject("episodes");
            if (episodes == null) {
                Toast.makeText(this, R.string.serial_deleted, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                int len = episodes.length();
                int id = 0;
                while (id<len) {
                    SEASONS_LIST.add(String.format(getString(R.string.kinokiwi_season_title), id+1));
                    id += 1;
                }
                // The loading dialog opened in onCreate stays up until the season list is ready.
                LOADING.dismiss();
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_LIST);
                lst.setAdapter(adapter);
                SERIAL = true;
            }
        } catch (Exception e) {
            Log.e("kinokiwi_seria_episodes", "err_while_parse_json: " + e.getMessage());
            Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Runs the title search and checks only the first result. Its id is accepted only when its
     * year string equals YEAR exactly; otherwise the screen closes with a not-found toast.
     */
    private void Search() {
        Ion.with(this)
                .load(SEARCH_URL.replace("http://www.kinokiwi.com/", "http://proxy.example/proxy.php?http://www.kinokiwi.com/"))
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                if (e == null) {
                    try {
                        String json  = result.getResult();
                        // Text before the first "[" is dropped so the array parses. A reply with
                        // no "[" makes substring throw and falls into the parse-error branch.
                        if (!json.startsWith("[")) {
                            json = json.substring(json.indexOf("["));
                        }
                        JSONArray jsonArray = new JSONArray(json);
                        if (jsonArray.length() > 0) {
                            JSONObject jObject = jsonArray.getJSONObject(0);
                            String KWID = jObject.getString("id");
                            String filmYear = jObject.getString("year");
                            if (filmYear.equals(YEAR)) {
                                KINOKIWI_ID = KWID;
                                FILM_ID = "kw_"+KINOKIWI_ID;
                                // The id is appended to the URL templates here, so GetEpisodes
                                // must run after this point.
                                MOVIE_URL += KINOKIWI_ID;
                                EPISODES_URL += KINOKIWI_ID;
                                GetEpisodes();
                            } else {
                                Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e2) {
                        Log.e("kinokiwi_search", "err_while_parse_json: " + e2.getMessage());
                        Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Log.e("kinokiwi_search", "err_while_download_json: " + e.getMessage());
                    Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FILM_ID is the key the last launch used, so the saved result goes to the film or to the
        // episode just played.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        // While an episode list is open the ad is shown only when the counter is 0; the counter
        // runs 0, 1, 2, 0, so it is shown on every third return from the player. Outside an
        // episode list it is shown on every return.
        if (hasEpisodes) {
            if (RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD += 1;
            } else if (RETURNS_SINCE_AD == 2) {
                RETURNS_SINCE_AD = 0;
            } else {
                RETURNS_SINCE_AD += 1;
            }
        } else {
            MemoryCache.ShowVideoAd(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from an episode list returns to the season list instead of leaving the screen;
        // SEASONS_LIST is still held from ParseSerial.
        if (hasEpisodes) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_LIST);
            lst.setAdapter(adapter);
            SERIAL = true;
            hasEpisodes = false;
        } else {
            super.onBackPressed();
        }
    }

    private static String PLAYER_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinokiwi);

        // The templates are reset because the static fields keep the id appended by an earlier
        // instance, and appending again would stack ids.
        SEARCH_URL = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
        MOVIE_URL = "http://www.kinokiwi.com/movies/";
        EPISODES_URL = "http://www.kinokiwi.com/services/get_episodes.php?movie_id=";
        PLAYLIST_URL = "http://www.kinokiwi.com/playlist.php?movie_id=%s&activeseria=0&group=%s&language=&start=null&disablesubs=0";

        // With the "live" extra the site id comes in "u" and the title in "t", so the search is
        // skipped. Otherwise the titles and year come from "ru", "en" and "y".
        if (getIntent().hasExtra("live")) {
            String url = getIntent().getExtras().getString("u");
            RUS_TITLE = getIntent().getExtras().getString("t");
            KINOKIWI_ID = url;
            FILM_ID = "kw_"+ KINOKIWI_ID;

            MOVIE_URL += KINOKIWI_ID;

            EPISODES_URL += KINOKIWI_ID;
            GetEpisodes();
        } else {
            RUS_TITLE = getIntent().getExtras().getString("ru");
            ENG_TITLE = getIntent().getExtras().getString("en");
            YEAR = getIntent().getExtras().getString("y");
            PLAYER_NAME = RUS_TITLE;
            if(ENG_TITLE!=null) {
                // The query is the English title and year if there is one, else the Russian title.
                // Example: Heat and 1995 encode to Heat%201995.
                SEARCH_URL += Uri.encode(String.format("%s %s", ENG_TITLE, YEAR));
            } else {
                SEARCH_URL += Uri.encode(String.format("%s %s", RUS_TITLE, YEAR));
            }
            Search();
        }

        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();

        lst = findViewById(R.id.kinokiwi_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // With the season list shown, list position p loads the playlist of season p + 1.
                if (SERIAL) {
                    SELECTED_SEASON = position+1;
                    GetPlaylist();
                } else {
                    String showUri = EPISODES_URI_LIST.get(position);
                    PLAYER_NAME = String.format("%s (%dx%d)", RUS_TITLE, SELECTED_SEASON, (position+1));
                    // Example: position 2 in season 1 gives the player name "(1x3)" and the key
                    // kw_1x2_<id>. The key keeps the 0-based position, matching the seen keys from
                    // ParseEpisodes.
                    final String KWID = String.format("kw_%dx%d_%s", SELECTED_SEASON, position, KINOKIWI_ID);
                    try {
                        final ArrayList<String> QUALITIES_NAME = new ArrayList<>();
                        final ArrayList<String> QUALITIES_URL = new ArrayList<>();
                        JSONObject qual = new JSONObject(showUri);
                        // Qualities are offered as medium, high, then hd, whatever order the
                        // playlist had. A missing key leaves that option out.
                        if (qual.has("medium")) {
                            QUALITIES_NAME.add("Средний");
                            QUALITIES_URL.add(qual.getString("medium"));
                        }
                        if (qual.has("high")) {
                            QUALITIES_NAME.add("Высокий");
                            QUALITIES_URL.add(qual.getString("high"));
                        }
                        if (qual.has("hd")) {
                            QUALITIES_NAME.add("Высокий (HD)");
                            QUALITIES_URL.add(qual.getString("hd"));
                        }

                        new MaterialDialog.Builder(Kinokiwi.this)
                                .title(R.string.mw_choose_quality)
                                .items(QUALITIES_NAME)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        String url = QUALITIES_URL.get(which);
                                        VideoLauncher.Launch(Kinokiwi.this, url, PLAYER_NAME, null, KWID, null);
                                        // onActivityResult saves the position under the key the
                                        // launch read it with.
                                        FILM_ID = KWID;
                                        // The episode is marked seen only if not already marked,
                                        // and the row gains the eye prefix once, so repeated plays
                                        // do not stack it.
                                        if (!Sql.Seasons.get("kw_"+KINOKIWI_ID, Integer.toString(SELECTED_SEASON),
                                                Integer.toString(position))) {
                                            Sql.Seasons.set("kw_"+KINOKIWI_ID, Integer.toString(SELECTED_SEASON),
                                                    Integer.toString(position));
                                        }
                                        AppCompatTextView textView = (AppCompatTextView) view;
                                        if (!textView.getText().toString().startsWith(getString(R.string.eye))) {
                                            textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                                        }
                                    }
                                })
                                .cancelable(true)
                                .show();
                    } catch (Exception ex) {
                    }
                }
            }
        });

        getSupportActionBar().setSubtitle(RUS_TITLE);
        setTitle(R.string.video_from_kinokiwi);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * MemoryCache.loadAds is called before super.onStart on each start.
     */
    @Override
    protected void onStart() {
        // The ads load before super.onStart on every start, including returns from the
        // player.
        MemoryCache.loadAds(this);
        super.onStart();
    }


    @Override
    public boolean onSupportNavigateUp() {
        if (hasEpisodes) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_LIST);
            lst.setAdapter(adapter);
            SERIAL = true;
            hasEpisodes = false;
        } else {
            Kinokiwi.super.onBackPressed();
        }
        return super.onSupportNavigateUp();
    }
}
