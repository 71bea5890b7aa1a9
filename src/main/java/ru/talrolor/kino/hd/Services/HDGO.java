/*
 * Takes a page URL and a title from the intent extras, downloads that page, pulls a player iframe
 * URL out of it, then loads and scrapes the player page. A player page with a season select
 * becomes a season list and then an episode list. A page with a media list offers quality choices,
 * and the chosen stream URL has a 302 resolved before VideoLauncher plays it. The current list
 * kind, root URL, chosen season and pending-episode flag live in static fields. The click
 * listener, Get's callback and the back handlers all read and write those fields, so HDGO_URI must
 * be set before each Get call.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class HDGO extends AppCompatActivity {
    /**
     * One client serves every Get request made by this instance.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * True only until the first successful response, which goes to Reverse instead of the page
     * parsers.
     */
    private boolean first;
    RelativeLayout loadingLayout;
    ListView listView;
    /**
     * These fields are static, so their values outlive a single activity instance. onCreate resets
     * only some of them (first, seasonTitles, ITEMS_TYPE, episodeFetchPending, hasEpisodes).
     */
    private static boolean episodeFetchPending;
    /**
     * Set once a season row is clicked. While true, back and up return to the season list, and
     * neither a cancelled quality dialog nor a return from the player closes the activity.
     */
    private static boolean hasEpisodes;
    private static ArrayList<String> seasonTitles = new ArrayList<>();
    private static ArrayList<String> episodeUrls = new ArrayList<>();
    private static String PLAYER_NAME, TITLE, KPID, filmId;
    private static String LAST_SEASON, CHECKED_SEASON;
    /**
     * "s" means the list rows are seasons and "e" means episodes. It picks the click behaviour
     * and, in Parse, which parser handles a page that has a season select.
     */
    private static String ITEMS_TYPE = "s";
    private static String HDGO_URI, HDGO_ROOT;
    /**
     * Key passed to VideoLauncher. onCreate sets it to "h_" + filmId, and an episode click extends
     * it with season and episode indices.
     */
    private static String ID = "0";

    // Resolves a single 302 redirect (if any) and launches the player with the final URL.
    private void Get302(final String url) {
        // The dialog stays up until the UI-thread callback dismisses it, on success and on error
        // alike.
        final MaterialDialog loading = new MaterialDialog.Builder(this)
                .content(R.string.getting_links)
                .progress(true, 0).progressIndeterminateStyle(true).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                    // Redirects are not followed so the Location header of a 302 can be read and
                    // launched directly.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
                    connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
                    connection.setRequestProperty("Connection", "keep-alive");
                    connection.setRequestProperty("Host", Uri.parse(url).getHost());
                    connection.setRequestProperty("Range", "bytes=0-");
                    connection.setRequestProperty("Referer", (Uri.parse(url).getScheme()) + "://" + (Uri.parse(url).getHost()));
                    connection.connect();
                    // Only a 302 swaps the URL; any other status code launches the original url
                    // unchanged.
                    final String target = connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ? connection.getHeaderField("Location") : url;
                    connection.disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoLauncher.Launch(HDGO.this, target, PLAYER_NAME, null, ID, null);
                            loading.dismiss();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                            // Calling the superclass method skips the overridden onBackPressed, so
                            // the activity closes even while an episode list is shown.
                            HDGO.super.onBackPressed();
                            Log.e("ex", e.getMessage());
                            loading.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Chooses the parser for a page. A pending episode request always goes to ShowVideo, even
     * though that page also carries the season select. Otherwise a page with a season select is
     * parsed as seasons or episodes according to ITEMS_TYPE, and any other page is treated as a
     * film and goes to ShowVideo.
     */
    private void Parse(String s) {
        if (episodeFetchPending) {
            ShowVideo(s);
            // Cleared only after ShowVideo returns, by which point a quality dialog or a Get302
            // thread may already be running.
            episodeFetchPending = false;
        } else if (s.contains("id=\"season\"")) {
            if (ITEMS_TYPE.equals("s")) ParseSeasons(s);
            else ParseEpisode(s);
        } else ShowVideo(s);
    }

    /**
     * Keeps only the episode select, from id="episode" to its </select>, and reads each option in
     * turn. For `value="5">Episode 5</option>` the url is "5"; skipping its length plus 2 drops
     * the closing quote and the '>', which leaves "Episode 5" as the text up to the next '<'. A
     * missing marker makes substring throw, and Get's UI-thread catch then shows a toast and
     * closes the activity.
     */
    private void ParseEpisode(String s) {
        // A new list replaces the old one, so its indices match the rows of the adapter built
        // below; onItemClick reads it by position.
        episodeUrls = new ArrayList<>();
        ArrayList<String> title = new ArrayList<>();
        s = s.substring(s.indexOf("id=\"episode\""));
        s = s.substring(0, s.indexOf("</select>"));
        int i = 0;
        while (s.contains("value=\"")) {
            s = s.substring(s.indexOf("value=\"") + 7);
            String url = s.substring(0, s.indexOf("\""));
            String tmp = s.substring(url.length() + 2);
            episodeUrls.add(url);
            s = tmp.substring(tmp.indexOf("<"));
            String titleS = tmp.substring(0, tmp.indexOf("<"));
            // Mark episodes that were already watched
            if (Sql.Seasons.get("h_" + filmId, CHECKED_SEASON, Integer.toString(i)))
                titleS = getResources().getString(R.string.eye) + " " + titleS;
            title.add(titleS);
            // i is the zero-based row index, the same value onItemClick stores through
            // Sql.Seasons.set, so the watched lookup uses matching keys.
            i++;
        }
        loadingLayout.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> listViewAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, title);
        listView.setAdapter(listViewAdapter);
    }

    private void ParseOld(String s) {
        try {
            s = s.substring(s.indexOf("file:\"") + 6);
            s = s.substring(0, s.indexOf(".mp4"));
            VideoLauncher.Launch(HDGO.this, s + ".mp4", PLAYER_NAME, null, ID, null);
            // The activity closes right after the player is launched.
            super.onBackPressed();
        } catch (Exception ex) {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Uses the same option loop as ParseEpisode but keeps only the titles. onItemClick requests a
     * season by its 1-based row position, not by the option value.
     */
    private void ParseSeasons(String s) {
        seasonTitles = new ArrayList<>();
        ArrayList<String> title = new ArrayList<>();
        s = s.substring(s.indexOf("id=\"season\""));
        s = s.substring(0, s.indexOf("</select>"));
        while (s.contains("value=\"")) {
            s = s.substring(s.indexOf("value=\"") + 7);
            String url = s.substring(0, s.indexOf("\""));
            String tmp = s.substring(url.length() + 2);
            s = tmp.substring(tmp.indexOf("<"));
            String titleS = tmp.substring(0, tmp.indexOf("<"));
            title.add(titleS);
            // seasonTitles receives the visible titles. onBackPressed and onSupportNavigateUp reuse
            // this list to redraw the season list without a new request.
            seasonTitles.add(titleS);
        }
        loadingLayout.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choos_season));
        ArrayAdapter<String> listViewAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, title);
        listView.setAdapter(listViewAdapter);
    }

    // Extracts the player iframe URL from the first page and loads it.
    private void Reverse(String s) {
        try {
            // The offset 19 is the length of the `<body><iframe src="` marker, so src starts at
            // the URL itself.
            String src = s.substring(s.indexOf("<body><iframe src=\"") + 19);
            String iframeUrl = src.substring(0, src.indexOf("\""));
            if (iframeUrl.startsWith("//"))
                iframeUrl = "https:" + iframeUrl;
            HDGO_URI = iframeUrl.trim();
            // The root is kept separately because season and episode requests append their query
            // strings to it, while HDGO_URI changes per request.
            HDGO_ROOT = HDGO_URI;
            // first is already false at this point, so this second response goes to the page
            // parsers.
            Get();
            Log.e("uri", HDGO_ROOT);
        } catch (Exception e) {
            Log.e("catch", e.getMessage());
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Cuts the text from "media: [" to the first "]". Each "http" up to the next single quote is
     * one stream URL. For ".../video/ab/3/x.mp4" the part after "/video/" is "ab/3/x.mp4";
     * dropping the text through the first '/' leaves "3/x.mp4", and the text up to the next '/' is
     * "3", which maps to the 720p label. An unknown code gets an empty label, so items and urls
     * stay index-aligned.
     */
    private void ShowVideo(String page) {
        loadingLayout.setVisibility(View.GONE);
        try {
            String media = page.substring(page.indexOf("media: ["));
            media = media.substring(0, media.indexOf("]"));
            final ArrayList<String> items = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();
            String url, item;
            while (media.contains("http")) {
                media = media.substring(media.indexOf("http"));
                String rest = media.substring(media.indexOf("'"));
                url = media.substring(0, media.indexOf("'"));
                urls.add(url);
                media = rest;
                // The path segment after "/video/<id>/" encodes the quality
                String qualityCode = url.substring(url.indexOf("/video/") + 7);
                qualityCode = qualityCode.substring(qualityCode.indexOf("/") + 1);
                qualityCode = qualityCode.substring(0, qualityCode.indexOf("/"));
                item = "";
                switch (qualityCode) {
                    case "1":
                        item = getString(R.string._360p);
                        break;
                    case "2":
                        item = getString(R.string._480p);
                        break;
                    case "3":
                        item = getString(R.string._720p);
                        break;
                    case "4":
                        item = getString(R.string._1080p);
                        break;
                }
                items.add(item);
            }
            // "0" asks the user, "1" takes the first entry, "2" the last one
            switch (Settings.Quality.GetQuality(this)) {
                case "0":
                    MaterialDialog quality = new MaterialDialog.Builder(HDGO.this).items(items)
                            .title(R.string.mw_choose_quality).cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Inside a series the user stays on the episode list; for a
                                    // film, cancelling closes the activity.
                                    if (!hasEpisodes) HDGO.super.onBackPressed();
                                }
                            }).itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // which indexes items, which line up one-to-one with urls.
                                    Get302(urls.get(which));
                                }
                            }).show();
                    break;
                case "1":
                    // An empty urls list makes get throw, and the catch below shows a toast and
                    // closes the activity. The same happens with index -1 in the last-entry case.
                    Get302(urls.get(0));
                    break;
                case "2":
                    Get302(urls.get(urls.size() - 1));
                    break;
            }
        } catch (Exception ex) {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Sends HDGO_URI through OkHttp and handles the result on the UI thread. The first response
     * goes to Reverse. After that, a body with "media: [" goes to Parse and one with file:" goes
     * to ParseOld; anything else, a network failure or a non-2xx status shows a toast and closes
     * the activity. The Host header is taken from the current URI.
     */
    public void Get() {
        loadingLayout.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(HDGO_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("Host", Uri.parse(HDGO_URI).getHost())
                .addHeader("Referer", "https://hdgo.cx/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Compress", "null")
                .build();
        // MemoryCache.loadAds runs before each page request.
        MemoryCache.loadAds(this);
        // enqueue returns at once. The result is posted to the UI thread, so it cannot run before
        // the click handler that called Get has finished setting its flags.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        HDGO.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException exception) {
                        // A body read error takes the same path as a network failure.
                        onFailure(call, exception);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("result", body);
                                // first is checked before the body content, so the first page
                                // always goes to Reverse whatever it contains.
                                if (first) {
                                    first = false;
                                    Reverse(body);
                                } else if (body.contains("media: ["))
                                    Parse(body);
                                else if (body.contains("file:\""))
                                    ParseOld(body);
                                else {
                                    Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                    HDGO.super.onBackPressed();
                                }
                            } catch (Exception ex) {
                                Log.e("err", ex.getMessage());
                                Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                HDGO.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // The success path consumes the body with string(), which closes it; this
                    // branch has to close the response itself.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        // A film's activity finishes once the player returns, while a series stays on its episode
        // list.
        if (!hasEpisodes) finish();
    }

    @Override
    public void onBackPressed() {
        // While episodes are shown, back redraws the stored season titles without a request and
        // restores season mode. hasEpisodes is already true while a season request is still
        // loading.
        if (!hasEpisodes) super.onBackPressed();
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> listViewAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, seasonTitles);
            listView.setAdapter(listViewAdapter);
            ITEMS_TYPE = "s";
            episodeFetchPending = false;
            hasEpisodes = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the inflated views use it.
        if (Settings.Theme.GetTheme(HDGO.this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(HDGO.this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // These static fields still hold values from an earlier instance, so they are reset here.
        first = true;
        seasonTitles = new ArrayList<>();
        ITEMS_TYPE = "s";
        episodeFetchPending = false;
        hasEpisodes = false;
        loadingLayout = (RelativeLayout) findViewById(R.id.hdgo_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.hdgo_2_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (ITEMS_TYPE) {
                    case "s":
                        CHECKED_SEASON = Integer.toString(position);
                        // Row 0 requests "?season=1" and stores CHECKED_SEASON "0" and LAST_SEASON
                        // "1".
                        HDGO_URI = HDGO_ROOT + "?season=" + (position + 1);
                        Get();
                        LAST_SEASON = Integer.toString(position + 1);
                        // Set after Get(), but the response runs only after this handler returns,
                        // so Parse sees "e" and calls ParseEpisode.
                        ITEMS_TYPE = "e";
                        hasEpisodes = true;
                        break;
                    case "e":
                        // The option value read by ParseEpisode for this row becomes the e
                        // parameter, for example "?season=2&e=5".
                        HDGO_URI = HDGO_ROOT + "?season=" + LAST_SEASON + "&e=" + episodeUrls.get(position);
                        Get();
                        // Flagged so Parse sends this page to ShowVideo even though it still
                        // contains the season select.
                        episodeFetchPending = true;
                        PLAYER_NAME = TITLE + " (" + LAST_SEASON + "x" + (position + 1) + ")";
                        // With filmId "123", LAST_SEASON "2" and position 4, ID is "h_123s1e4" and
                        // PLAYER_NAME is "Title (2x5)".
                        ID = "h_" + filmId + "s" + (Integer.parseInt(LAST_SEASON) - 1) + "e" + position;
                        // Recorded under the same key that ParseEpisode checks to add the eye
                        // prefix.
                        Sql.Seasons.set("h_" + filmId, CHECKED_SEASON, Integer.toString(position));
                        break;
                }
            }
        });
        HDGO_URI = getIntent().getExtras().getString("hdgo");
        HDGO_ROOT = HDGO_URI;
        try {
            // filmId is the last path segment, ignoring one trailing slash: ".../film/123/" and
            // ".../film/123" both give "123".
            if (HDGO_URI.endsWith("/")) {
                String tmp = HDGO_URI.substring(0, HDGO_URI.length() - 1);
                filmId = tmp.substring(tmp.lastIndexOf("/") + 1);
                ID = "h_" + filmId;
            } else {
                filmId = HDGO_URI.substring(HDGO_URI.lastIndexOf("/") + 1);
                ID = "h_" + filmId;
            }
        } catch (Exception ex) {
        }
        TITLE = getIntent().getExtras().getString("t");
        PLAYER_NAME = TITLE;
        setTitle(TITLE);
        // first is true, so this response is handed to Reverse to find the iframe URL.
        Get();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) super.onBackPressed();
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> listViewAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, seasonTitles);
            listView.setAdapter(listViewAdapter);
            ITEMS_TYPE = "s";
            episodeFetchPending = false;
            hasEpisodes = false;
        }
        return true;
    }
}
