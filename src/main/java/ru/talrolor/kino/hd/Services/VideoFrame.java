/*
 * Activity that takes an id from its launch intent, loads the matching embed page from the video
 * host, and works its way to one HLS variant URL to play through VideoLauncher. Responses from Get
 * (OkHttp) and GetM3U (Ion) go to Parse, which dispatches on the STAGE string: PAGE parses HTML,
 * M3U8 reads a JSON object holding a playlist URL, and FILE splits the master playlist into
 * quality variants. A series page yields a season list, then an episode list, both in one ListView
 * whose click handler switches mode on SERIAL_TYPE. Back and up navigation return from the episode
 * list to the season list. A movie page instead goes through a token request, a 15-second
 * countdown and a second request before reaching the same M3U8 and FILE stages. STAGE is read only
 * when a response arrives, so each caller sets it to match the request it starts.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class VideoFrame extends AppCompatActivity {

    /**
     * Static, so these outlive the activity instance and are overwritten by each onCreate or
     * season click; CHECKED_SEASON holds the 1-based season number as text.
     */
    private static String CHECKED_SEASON, FID;
    /**
     * Playback id passed to VideoLauncher: "v_" plus FID for a movie, or with an
     * "s<season>e<episode>" suffix, both zero-based, once an episode is picked.
     */
    private static String ID = "0";
    private OkHttpClient client = new OkHttpClient();
    private ListView lst;
    /**
     * hasEpisodes is true while the episode list is showing; SERIAL_TYPE decides whether a list
     * click picks a season (false) or an episode (true).
     */
    private boolean hasEpisodes, TYPE, SERIAL_TYPE;
    /**
     * STAGE is one of "PAGE", "M3U8" or "FILE" and tells Parse how to read the next response for
     * URI. HLS_PATH is the directory prefix of the last playlist URL, used to resolve relative
     * variant paths. POST_URI_ST is the series stats URL template, with |id| left open until an
     * episode is chosen.
     */
    private String URI, STAGE = "PAGE", PLAYER_NAME = "", HLS_PATH, POST_URI_ST = "";
    /**
     * EPISODE_IDS runs parallel to the rows of the episode list, and SEASONS_URL and SEASONS_TITLE
     * run parallel to the rows of the season list.
     */
    private ArrayList<String> EPISODE_IDS, SEASONS_URL, SEASONS_TITLE;
    private static ArrayList<String> EP_TITLES;
    private static String TV_ID, NAME = "";
    /**
     * Shared progress dialog, built in onCreate without being shown; GetM3U shows it and its
     * callback dismisses it.
     */
    MaterialDialog md;
    /**
     * Counts returns from the player while a series is open.
     */
    private int RETURNS_SINCE_AD;
    /**
     * Loading overlay, shown by Get and hidden by Parse.
     */
    RelativeLayout ld;
    /**
     * Kept so onDestroy can cancel the countdown; otherwise onFinish could still start LoadVideos
     * after the activity is gone.
     */
    private CountDownTimer loadTimer;

    /**
     * Fills each |x| placeholder in POST_URI with the value of a matching single-quoted attribute
     * in the page (data-cost, data-translate, data-st, data-sid, data-valid) or the double-quoted
     * videoId, then requests the result. A lookup that throws is skipped and leaves its
     * placeholder in the URL.
     */
    private void Fetch(String res) {
        try {
            // The offset is the length of the search text, so the substring starts at the value,
            // which ends at the next quote. Example: data-cost='5' gives "5".
            String c = res.substring(res.indexOf("data-cost='") + 11);
            c = c.substring(0, c.indexOf("'"));
            POST_URI = POST_URI.replace("|c|", c);
        } catch (Exception ex) {

        }
        try {
            String t = res.substring(res.indexOf("data-translate='") + 16);
            t = t.substring(0, t.indexOf("'"));
            POST_URI = POST_URI.replace("|t|", t);
        } catch (Exception ex) {

        }
        try {
            String k = res.substring(res.indexOf("data-st='") + 9);
            k = k.substring(0, k.indexOf("'"));
            POST_URI = POST_URI.replace("|k|", k);
        } catch (Exception ex) {

        }
        try {
            String id = res.substring(res.indexOf("data-sid='") + 10);
            id = id.substring(0, id.indexOf("'"));
            POST_URI = POST_URI.replace("|id|", id);
        } catch (Exception ex) {

        }
        try {
            String key = res.substring(res.indexOf("data-valid='") + 12);
            key = key.substring(0, key.indexOf("'"));
            POST_URI = POST_URI.replace("|key|", key);
        } catch (Exception ex) {

        }
        try {

            String y = res.substring(res.indexOf("{videoId:\"") + 10);
            y = y.substring(0, y.indexOf("\""));
            POST_URI = POST_URI.replace("|y|", y);
        } catch (Exception ex) {

        }
        // GetM3U reads URI, so URI is set first. STAGE changes right after the request starts but
        // is read only when the response reaches Parse, where M3U8 expects a JSON object with a
        // url.
        URI = POST_URI;
        GetM3U();
        STAGE = "M3U8";

    }

    /**
     * Templates whose |...| markers are replaced by Fetch; onCreate resets them for each activity.
     */
    private String POST_URI = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=sid&k=|k|&key=|key|";
    private String POST_URI_S = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";

    /**
     * Splits the embed page. A page with a seasons block becomes a season list or, once a season
     * is chosen, an episode list, and its stats parameters are read into POST_URI_ST. Any other
     * page is treated as a movie and passed to MovieParse.
     */
    private void PageParse(String str) {
        Log.e("Res", str);
        // Full page, kept for reading the stats parameters after the list is parsed
        String page = str;
        if (str.contains("<div class='seasons'>")) {
            Log.e("serial", "true");
            if (!SERIAL_TYPE) {
                // Cut str down to the seasons block, up to its first closing div, so the loop
                // below sees only season links.
                str = str.substring(str.indexOf("<div class='seasons'>"));
                str = str.substring(0, str.indexOf("</div>"));
                SEASONS_URL = new ArrayList<>();
                SEASONS_TITLE = new ArrayList<>();
                // Each pass consumes one link. For href='/tv/123/2/'>Season 2</a> the link is
                // "/tv/123/2/", the +2 skips the quote and '>', and the title "Season 2" is read
                // up to the next '<'.
                while (str.contains("href='")) {
                    str = str.substring(str.indexOf("href='") + 6);
                    String s = str.substring(str.indexOf("'") + 2);
                    String link = str.substring(0, str.indexOf("'"));
                    SEASONS_URL.add(link);
                    // The same id is rewritten for every link, so the last season's value is kept.
                    // For link = "/tv/123/2/" this gives "123".
                    TV_ID = link.substring(4);
                    TV_ID = TV_ID.substring(0, TV_ID.indexOf("/"));
                    int titleEnd = s.indexOf("<");
                    // str continues from the '<' after the title, so the next search finds the
                    // following href.
                    str = s.substring(titleEnd);
                    s = s.substring(0, titleEnd);
                    SEASONS_TITLE.add(s);
                }
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
                lst.setAdapter(adapter);
            } else {
                EP_TITLES = new ArrayList<>();
                List<Map<String, String>> data = new ArrayList<>();
                EPISODE_IDS = new ArrayList<>();
                // Episode rows sit between the items block and the first script tag.
                str = str.substring(str.indexOf("<div class='items'>"));
                str = str.substring(0, str.indexOf("<script>"));
                int count = 0;
                // Each row gives its data-id, data-num and title attributes in that order, and
                // every search continues from where the previous value ended.
                while (str.contains("data-id='")) {
                    Map<String, String> datum = new HashMap<>(2);
                    str = str.substring(str.indexOf("data-id='") + 9);
                    String s = str.substring(str.indexOf("'"));
                    String episodeId = str.substring(0, str.indexOf("'"));
                    EPISODE_IDS.add(episodeId);
                    s = s.substring(s.indexOf("data-num='") + 10);
                    String se = s.substring(s.indexOf("'"));
                    String episodeNumber = s.substring(0, s.indexOf("'"));
                    // count is the zero-based row index, the same index the click handler stores
                    // with Sql.Seasons.set, so a row marked there gets the eye prefix.
                    if (Sql.Seasons.get("v_" + FID, CHECKED_SEASON, Integer.toString(count)))
                        episodeNumber = getResources().getString(R.string.eye) + " " + episodeNumber;
                    // The keys "episode" and "title" map to text1 and text2 of the two-line list
                    // item below.
                    datum.put("episode", episodeNumber + " - серия");
                    count++;
                    se = se.substring(se.indexOf("title='") + 7);
                    str = se.substring(se.indexOf("'>"));
                    String episodeTitle = se.substring(0, se.indexOf("'>"));
                    datum.put("title", episodeTitle);
                    data.add(datum);
                    EP_TITLES.add(episodeTitle);
                }
                setTitle(R.string.mw_choose_episode);
                SimpleAdapter adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                        new String[]{"episode", "title"},
                        new int[]{android.R.id.text1,
                                android.R.id.text2});
                lst.setAdapter(adapter);
            }
            // |id| is left unreplaced here; the episode click fills it with TV_ID and the chosen
            // episode id.
            POST_URI_ST = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";
            try {
                String c = page.substring(page.indexOf("data-cost='") + 11);
                c = c.substring(0, c.indexOf("'"));
                POST_URI_ST = POST_URI_ST.replace("|c|", c);
            } catch (Exception ex) {

            }
            try {
                String t = page.substring(page.indexOf("data-translate='") + 16);
                t = t.substring(0, t.indexOf("'"));
                POST_URI_ST = POST_URI_ST.replace("|t|", t);
            } catch (Exception ex) {

            }
            try {
                String k = page.substring(page.indexOf("data-st='") + 9);
                k = k.substring(0, k.indexOf("'"));
                POST_URI_ST = POST_URI_ST.replace("|k|", k);
            } catch (Exception ex) {

            }
            try {
                String key = page.substring(page.indexOf("data-valid='") + 12);
                key = key.substring(0, key.indexOf("'"));
                POST_URI_ST = POST_URI_ST.replace("|key|", key);
            } catch (Exception ex) {

            }
            try {

                String y = page.substring(page.indexOf("{videoId:\"") + 10);
                y = y.substring(0, y.indexOf("\""));
                POST_URI_ST = POST_URI_ST.replace("|y|", y);
            } catch (Exception ex) {

            }
        } else {
            // No seasons block means a single movie, and str is still the whole page at this
            // point.
            MovieParse(str);
        }
    }


    /**
     * Opens URL without following redirects. It hands the Location of a 302 reply to
     * VideoLauncher, or URL itself for any other status. On any exception it shows a toast and
     * closes through the base back handler.
     */
    private void Get302(final String URL) {
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.getting_links)
                .progress(true, 0).progressIndeterminateStyle(true)
                .show();
        try {
            java.net.URL url = new URL(URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the 302 Location header stays readable.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
            conn.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Host", Uri.parse(URL).getHost());
            conn.setRequestProperty("Range", "bytes=0-");
            conn.setRequestProperty("Referer", Uri.parse(URL).getScheme() + "://" + Uri.parse(URL).getHost());
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                VideoLauncher.Launch(this, conn.getHeaderField("Location"), PLAYER_NAME, null, ID, null);
            } else {
                VideoLauncher.Launch(this, URL, PLAYER_NAME, null, ID, null);
            }
            md.dismiss();
            conn.disconnect();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            // super.onBackPressed skips this class's override, so the activity closes even while
            // an episode list is shown.
            super.onBackPressed();
            md.dismiss();
        }

    }

    /**
     * Fetches URI with Ion and passes the body to Parse, which reads it according to STAGE. A
     * failed request shows a toast and finishes the activity.
     */
    private void GetM3U() {

        // The check avoids showing md twice when a caller, such as the episode click, has already
        // shown it.
        if (!md.isShowing())
            md.show();
        Ion.with(this).load(URI)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (md.isShowing())
                            md.dismiss();
                        if (e == null) {
                            Parse(result.getResult());
                        } else {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Dispatches a response on STAGE. The literal body "Sorry, not found" counts as a miss only at
     * the PAGE stage, and any other STAGE value drops the response.
     */
    private void Parse(String resp) {
        ld.setVisibility(View.GONE);
        if (STAGE.equals("PAGE")) {
            if (resp.equals("Sorry, not found")) {
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            } else
                PageParse(resp);
        } else if (STAGE.equals("M3U8")) {
            M3U8(resp);
        } else if (STAGE.equals("FILE")) {
            FILE(resp);
        }
    }

    private void M3U8(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String url = obj.getString("url");
            HLS_PATH = url.substring(0, url.lastIndexOf("/") + 1);
            URI = url;
            STAGE = "FILE";
            GetM3U();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the variant streams of the master playlist into two parallel lists, labels and
     * absolute URLs, then plays one according to the quality setting: "0" asks the user, "1" takes
     * the second variant and "2" the last. Other setting values start nothing.
     */
    private void FILE(String result) {

        final ArrayList<String> videoLinks = new ArrayList<>();
        List<String> videoQuality = new ArrayList<>();

        try {
            // Collect the variant streams listed in the HLS master playlist
            while (result.contains("RESOLUTION=")) {

                // Skip past RESOLUTION= and take the text before the next "./" path as the label.
                // Example: RESOLUTION=1280x720 followed by ./720/index.m3u8 gives "1280x720", then
                // "720" after the x, labelled "720p (Высокое)".
                result = result.substring(result.indexOf("RESOLUTION=") + 11);
                int pathStart = result.indexOf("./");
                String lastTitle = result;
                result = lastTitle.substring(pathStart);
                lastTitle = lastTitle.substring(0, pathStart).trim();
                lastTitle = lastTitle.substring(lastTitle.indexOf("x") + 1);
                String quality = lastTitle;
                // Heights not listed here keep the bare number as their label.
                switch (lastTitle) {
                    case "240":
                        quality = "240p (Низкое)";
                        break;
                    case "360":
                        quality = "360p (Низкое)";
                        break;
                    case "480":
                        quality = "480p (Среднее)";
                        break;
                    case "720":
                        quality = "720p (Высокое)";
                        break;
                    case "1080":
                        quality = "1080p (Высокое)";
                        break;
                }
                videoQuality.add(quality);
                int end = result.indexOf(".m3u8");
                lastTitle = result.substring(0, end) + ".m3u8";
                result = result.substring(end);
                videoLinks.add((HLS_PATH + lastTitle.substring(2)).replace(":hls:manifest.m3u8", ""));
            }
            // With no variants found, cases "1" and "2" call get(-1), which throws and ends in the
            // catch toast, while case "0" shows an empty dialog.
            switch (Settings.Quality.GetQuality(this)) {
                case "0":
                    new MaterialDialog.Builder(this)
                            .items(videoQuality)
                            .title(R.string.mw_choose_quality)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int item, CharSequence text) {
                                    VideoLauncher.Launch(VideoFrame.this, videoLinks.get(item), PLAYER_NAME, null, ID, null);
                                }
                            }).cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A movie closes when the choice is cancelled; a series stays on its
                            // episode list.
                            if (!hasEpisodes)
                                finish();
                        }
                    })
                            .show();
                    break;
                case "1":
                    // Setting "1" takes the second variant in playlist order, or the only one.
                    VideoLauncher.Launch(this, videoLinks.get(Math.min(1, videoLinks.size() - 1)), PLAYER_NAME, null, ID, null);
                    break;
                case "2":
                    // The last variant in playlist order.
                    VideoLauncher.Launch(this, videoLinks.get(videoLinks.size() - 1), PLAYER_NAME, null, ID, null);
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads data-token and data-type from the movie page and posts them as a form. The
     * show.youtube.validate value of the JSON reply goes to LoadVideo. Any failure, from a missing
     * attribute to an unreadable reply, ends in the not-found toast and the activity stays open.
     */
    private void MovieParse(String str) {

        try {
            // Order matters: data-type is searched only in what remains of str after the token.
            str = str.substring(str.indexOf("data-token='") + 12);
            String token = str.substring(0, str.indexOf("'"));
            str = str.substring(str.indexOf("data-type='") + 11);
            String type = str.substring(0, str.indexOf("'"));
            Ion.with(this)
                    .load("http://videoframe.online/loadvideo")
                    .noCache()
                    .addHeader("Accept", "*/*").addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Origin", "http://videoframe.online")
                    .addHeader("Referer", "http://videoframe.online/")
                    .addHeader("User-Agent", "Android 6.0 / Chrome (Linux)")
                    .addHeader("X-REF", "media-portal.example")
                    .setBodyParameter("token", token)
                    .setBodyParameter("type", type)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            // The exception e is not checked on its own; a failed request also
                            // ends in the catch, because no JSON can be built from its result.
                            try {
                                JSONObject object = new JSONObject(result.getResult());
                                JSONObject show = object.getJSONObject("show");
                                JSONObject youtube = show.getJSONObject("youtube");
                                String validate = youtube.getString("validate");
                                LoadVideo(validate);
                            } catch (Exception ex) {
                                Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception ex) {
            Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the page at URI with OkHttp and hands the body to Parse on the main thread; wl
     * controls only the loading overlay. A failure or a non-2xx status shows a toast and closes
     * through the base back handler.
     */
    public void Get(boolean wl) {
        if (wl)
            ld.setVisibility(View.VISIBLE);
        MemoryCache.loadAds(this);
        Request request = new Request.Builder()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Referer", String.format("http://media-portal.example/video/%s/page.html", FID))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .url(URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // VideoFrame.super skips this class's onBackPressed, which would only
                        // switch from episodes to seasons, so the activity closes.
                        VideoFrame.super.onBackPressed();
                    }
                });

            }

            @Override
            public void onResponse(final Call call, final okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The body is read before posting, so the network read stays off
                                // the main thread.
                                Parse(body);
                                if (md.isShowing())
                                    md.dismiss();
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    // The unread body is closed to release the connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a non-cancelable 15-step progress dialog for 15 seconds, then calls LoadVideos with
     * the token.
     */
    public void LoadVideo(final String token) {
        final MaterialDialog mds = new MaterialDialog.Builder(this).
                cancelable(false).
                content(R.string.loading_data)
                .progress(false, 15, false).show();
        loadTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed whole seconds: 12000 ms left sets 3, and 1000 ms left sets 14.
                mds.setProgress(15 - (int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (mds.isShowing())
                    mds.dismiss();
                LoadVideos(token);
            }
        }.start();

    }

    /**
     * Sends the token in an X-CSRF-TOKEN header with a GET to the load endpoint and passes the
     * reply to M3U8, which expects a JSON url for the playlist. A failure or a non-2xx status
     * shows a toast and closes the activity.
     */
    public void LoadVideos(String token) {
        final MaterialDialog mdl = new MaterialDialog.Builder(this)
                .content(R.string.parsing_data)
                .progress(true, 0).progressIndeterminateStyle(true)
                .show();
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Origin", "http://videoframe.online")
                .addHeader("Referer", "http://videoframe.online/")
                .addHeader("User-Agent", "Android 6.0 / Chrome (Linux)")
                .addHeader("X-REF", "media-portal.example")
                .addHeader("X-CSRF-TOKEN", token)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .url("http://videoframe.online/loadvideo")
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mdl.isShowing())
                            mdl.dismiss();

                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        VideoFrame.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final okhttp3.Response response) throws IOException {
                if (mdl.isShowing())
                    mdl.dismiss();
                if (response.isSuccessful()) {
                    // Read on the network thread before posting, as in Get.
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                M3U8(result);
                            } catch (Exception ex) {
                                // Errors at this point are only logged.
                                Log.e("asc", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }


    /**
     * Posts a multipart form with an empty video_token field to POST_URI, which holds whatever
     * Fetch filled in or the raw template, and passes the reply to M3U8.
     */
    public void PostIt() {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("video_token", "")
                .build();
        Request request = new Request.Builder()
                .url(POST_URI)
                .addHeader("Accept", "*/*")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        VideoFrame.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                M3U8(response.body().string());
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * For a series the ad counter runs 0→1→2→0, and a video ad is shown only when the counter was
     * 0. That means the first return and every third return after it. A movie shows it every
     * time, with true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ID tells VideoLauncher which movie or episode the result belongs to.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if(hasEpisodes)
        {
            if(RETURNS_SINCE_AD==0)
            {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD++;
            }
            else if(RETURNS_SINCE_AD==2)
            {
                RETURNS_SINCE_AD = 0;
            }
            else
                RETURNS_SINCE_AD++;
        }
        else
            MemoryCache.ShowVideoAd(this,true);
    }

    /**
     * From the episode list, returns to the season list rebuilt from SEASONS_TITLE and resets the
     * flags so the next click picks a season; otherwise it leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            STAGE = "PAGE";
            SERIAL_TYPE = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the views are built with
        // it; a setting containing neither word keeps the default theme.
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_frame);
        // State is reset here as well as in field initialisers, and the static fields must be,
        // since they survive from an earlier activity.
        RETURNS_SINCE_AD = 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        POST_URI_ST = "";
        setTitle(getString(R.string.video_from_iframe));
        ld = (RelativeLayout) findViewById(R.id.vf_loading);
        md = new MaterialDialog.Builder(this)
                .content(R.string.gettings_link)
                .progress(true, 0).progressIndeterminateStyle(true)
                .cancelable(false)
                .build();
        // The intent must carry the extras "t", the display name, and "kp", the id used in every
        // URL; an intent without extras makes getExtras return null and this line throw.
        NAME = getIntent().getExtras().getString("t");
        PLAYER_NAME = NAME;
        getSupportActionBar().setSubtitle(NAME);
        POST_URI = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=sid&k=|k|&key=|key|";
        POST_URI_S = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";
        hasEpisodes = false;
        STAGE = "PAGE";
        FID = getIntent().getExtras().getString("kp");
        ID = "v_" + FID;
        // Entry page, loaded by Get(true) at the end of onCreate with STAGE "PAGE".
        URI = "https://videoframe.online/kp/" + FID + "/";
        TYPE = false;
        SERIAL_TYPE = false;
        SEASONS_TITLE = new ArrayList<>();
        SEASONS_URL = new ArrayList<>();
        EPISODE_IDS = new ArrayList<>();
        lst = (ListView) findViewById(R.id.vf_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Season mode stores the 1-based season, switches to episode mode and loads the
                // season page, which PageParse now reads as an episode list.
                if (!SERIAL_TYPE) {
                    CHECKED_SEASON = Integer.toString(position + 1);
                    SERIAL_TYPE = true;
                    URI = "https://videoframe.online" + SEASONS_URL.get(position);
                    hasEpisodes = true;
                    STAGE = "PAGE";
                    Get(true);
                } else {
                    // Example: NAME "Show", season "2" and position 0 give "Show (2x1). " followed
                    // by the episode title.
                    PLAYER_NAME = NAME + " (" + CHECKED_SEASON + "x" + Integer.toString(position + 1) + "). " + EP_TITLES.get(position);
                    String episodeId = TV_ID + "_" + EPISODE_IDS.get(position);
                    // With TV_ID "123" and episode id "456" the stats URL gets id=123_456.
                    URI = POST_URI_ST.replace("|id|", episodeId);
                    md.show();
                    // Marks the zero-based episode index as watched for this season; PageParse
                    // checks the same index for the eye prefix.
                    Sql.Seasons.set("v_" + FID, CHECKED_SEASON, Integer.toString(position));
                    GetM3U();
                    // The response is parsed only after this assignment, so it is read at the M3U8
                    // stage.
                    STAGE = "M3U8";
                    // Zero-based season and episode: season "2" with position 0 gives v_<FID>s1e0.
                    ID = "v_" + FID + "s" + (Integer.parseInt(CHECKED_SEASON) - 1) + "e" + position;
                }
            }
        });

        // Starts the first page load with the overlay shown.
        Get(true);
    }

    /**
     * Mirrors onBackPressed for the action bar's up arrow and always reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            STAGE = "PAGE";
            SERIAL_TYPE = false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // loadTimer stays null unless LoadVideo has run.
        if (loadTimer != null)
            loadTimer.cancel();
        super.onDestroy();
    }
}
