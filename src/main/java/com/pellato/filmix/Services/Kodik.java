/*
 * Resolves a playable video stream for one title from Kodik pages and hands it to VideoLauncher.
 * onCreate gets a player page address, either straight from the "u" extra or by scraping an api.js
 * response for the "kp" id, and DOWNLOAD_KODIK fetches it. The fetched HTML goes to GetIframe,
 * which follows one more embedded frame, or to Parse. For a film, Parse scrapes the domain, hash
 * and id for GetFile. For a series, it walks translation, season and episode lists before calling
 * GetFile. GetFile posts to DOMAIN + "/get-video", and ProcessFile turns the JSON or HLS playlist
 * into quality choices. Progress and stage state live in static and instance fields that onCreate
 * resets.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * The static fields keep their values across instances of this activity, so onCreate resets the
 * stage flags and list type before any request starts. LAST_CHECKED_SEASON and the series lists
 * are not reset there; Parse and the season click replace them before they are read.
 */
public class Kodik extends AppCompatActivity {
    static final String SEARCH_URI = "https://4h0y.yohoho.cc/";
    /**
     * Base address for both the api.js lookup in onCreate and the "/get-video" POST in GetFile.
     * onCreate loads it from Settings.DEFAULT_KODIK_DOMAIN.
     */
    protected static String DOMAIN;
    /**
     * Address of the page DOWNLOAD_KODIK fetches next. Each stage overwrites it: the intent or the
     * api.js result, then the iframe src, then a chosen translation. Parse treats the title as a
     * series only when this address contains "/serial/".
     */
    private static String KODIKS_URI;
    private static String QUERY;
    /**
     * Prefixed to protocol-relative addresses that begin with "//", and to the "src" links in
     * ProcessFile.
     */
    private static String PROTOCOL = "https:";
    /**
     * True until the translation step of a series is done. While true, Parse scrapes translation
     * options instead of seasons.
     */
    private static boolean STAGE_TRNS = true;
    /**
     * Set once a translation is picked or no translation box exists. While true, Parse scrapes the
     * season list from the current page.
     */
    private static boolean STAGE_SEASON;
    /**
     * 0 while the list view shows seasons and 1 while it shows episodes. The item click handler
     * branches on it.
     */
    private static int SERIAL_LIST_TYPE;
    /**
     * 1-based number of the season whose episodes are shown. It is used in Sql.Seasons keys, the
     * display name and FILM_ID.
     */
    private static int LAST_CHECKED_SEASON;
    /**
     * EPISODE_TITLES and EPISODE_IDS are parallel: the entry at a list position is the label and
     * the episode page address for the same row.
     */
    private static ArrayList<String> EPISODE_TITLES = new ArrayList<>();
    private static ArrayList<String> EPISODE_IDS = new ArrayList<>();
    /**
     * One raw HTML fragment per season, at the same index as SEASONS and SEASON_IDS, holding that
     * season's episode options.
     */
    private static ArrayList<String> EPISODES = new ArrayList<>();
    private static ArrayList<String> SEASONS = new ArrayList<>();
    private static ArrayList<String> SEASON_IDS = new ArrayList<>();
    ListView lst;
    MaterialDialog LOADING;
    /**
     * Numeric part of the title id, scraped from the page or from the "/serial/" path. It is the
     * base of the "k_" keys used for watched marks.
     */
    private String FID;
    private String FILM_NAME;
    /**
     * Identifier passed to VideoLauncher and to activityResult. Films use "k_" + id; episodes
     * extend it with season and episode indexes.
     */
    private String FILM_ID;
    private String KPID;
    /**
     * Title as received in the intent. Episode names are rebuilt from it so they don't accumulate
     * suffixes.
     */
    private String READONLY_FILM_NAME;
    /**
     * True only while the episode list is shown. Back, up navigation and the quality-dialog cancel
     * use it to return to seasons instead of leaving.
     */
    private boolean hasEpisodes;
    /**
     * Once true, the next downloaded page goes straight to Parse, without another iframe lookup.
     */
    private boolean STAGE_FRAME;
    private OkHttpClient client = new OkHttpClient();
    /**
     * Position in the three-step ad cycle that onActivityResult advances after each return from
     * the player on a series.
     */
    private int RETURNS_SINCE_AD = 0;

    /**
     * Fetches KODIKS_URI asynchronously and routes the HTML to Parse or GetIframe on the UI
     * thread. Any network failure, non-2xx status or parsing exception shows a not-found toast and
     * leaves the activity.
     */
    private void DOWNLOAD_KODIK() {
        LOADING.setContent(R.string.kodik_process);
        LOADING.show();
        // The Referer header is set to the page's own address, and the User-agent comes from
        // AnyHelper.RNDUserAgent.
        Request request = new Request.Builder()
                .url(KODIKS_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", KODIKS_URI)
                .addHeader("Upgrade-insecure-requests", "1")
                .addHeader("User-agent", AnyHelper.RNDUserAgent(this))
                .build();
        // OkHttp calls onFailure and onResponse on a background thread, so every UI change inside
        // is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Log.e("ioe", ioe.getMessage() + "/");
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        // Kodik.super.onBackPressed calls the AppCompatActivity behaviour
                        // directly. This closes the activity even when the override below would
                        // only switch back to the season list.
                        Kodik.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                LOADING.dismiss();
                // A non-success status closes the response body here, because this branch never
                // reads it.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("else", response.toString());
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                } else {
                    // The body is read here, before switching to the UI thread.
                    final String html;
                    // The body read can fail after headers arrive. That case reuses onFailure, so
                    // it ends with the same toast and exit.
                    try {
                        html = response.body().string();
                    } catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After GetIframe has followed a frame, STAGE_FRAME forces
                                // parsing. Otherwise a page with the serial panel is parsed
                                // directly. Any other page is assumed to wrap the player in an
                                // iframe.
                                if (STAGE_FRAME) {
                                    Parse(html);
                                } else if (html.contains("<div class=\"serial-panel\">")) {
                                    Parse(html);
                                } else {
                                    GetIframe(html);
                                }
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage());
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the scraped domain, type, hash and id as a form to DOMAIN + "/get-video", then passes
     * the JSON reply to ProcessFile on the UI thread. Failures show a not-found toast and leave
     * the activity.
     */
    private void GetFile(String domain, String type, String hash, String id) {
        LOADING.setContent(R.string.kodik_getting_file);
        LOADING.show();

        // type is "video" for films and "seria" for episodes. bad_user is always sent as "false".
        RequestBody formBody = new FormBody.Builder()
                .add("domain", domain)
                .add("bad_user", "false")
                .add("type", type)
                .add("hash", hash)
                .add("id", id)
                .build();
        Request request = new Request.Builder()
                .url(DOMAIN + "/get-video")
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("referer", "https://4h0y.bitbucket.io/")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(Kodik.this))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                LOADING.dismiss();
                // Only a successful response is read, and the read happens inside the UI runnable.
                // A failing read is caught there and ends in the not-found exit.
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This may read from the network on the main thread, which the
                                // permissive thread policy set in onCreate allows.
                                String json_string = response.body().string();
                                ProcessFile(json_string);
                            } catch (Exception ignored) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Unsuccessful responses are closed without reading, then reported as not
                    // found.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }


    /**
     * Extracts the address assigned in "iframe.src = \"...\"" and downloads it as the next page.
     * 14 is the length of that marker. A page without the marker, or a missing closing quote, ends
     * in the not-found exit.
     */
    private void GetIframe(String html) {
        try {
            int pos = html.indexOf("iframe.src = \"");
            // pos > 0 rejects both a missing marker (-1) and one at the very start of the page.
            if (pos > 0) {
                String l = html.substring(pos + 14);
                l = l.substring(0, l.indexOf("\""));
                if (l.startsWith("//"))
                    l = String.format("http:%s", l);
                KODIKS_URI = l;
                DOWNLOAD_KODIK();
                // Setting the flag after the enqueue still works. The response is handed to the UI
                // thread with runOnUiThread, and that callback can only run after this UI-thread
                // code finishes.
                STAGE_FRAME = true;
            } else {
                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Handles a player page in two modes, chosen by whether KODIKS_URI contains "/serial/". Films
     * yield the GetFile arguments. Series go through the translation dialog, then fill the season
     * list, with the stage flags deciding which step runs for the current HTML.
     */
    private void Parse(String html) {
        // Film branch. Each of domain, hash and id is scraped independently. A missing marker or
        // closing quote leaves that value null rather than aborting the other two.
        if (!KODIKS_URI.contains("/serial/")) {
            Log.e("res", html);
            String domain, hash, id;
            try {
                // 14, 7 and 5 are the lengths of "var domain = \"", "hash: '" and "id: '", so each
                // substring starts at the value itself. For example, "hash: 'ab12'" yields "ab12".
                int domainPos = html.indexOf("var domain = \"");
                if (domainPos > 0) {
                    String l = html.substring(domainPos + 14);
                    domain = l.substring(0, l.indexOf("\"")).trim();
                } else {
                    domain = null;
                }
            } catch (Exception e) {
                domain = null;
            }
            try {
                int hashPos = html.indexOf("hash: '");
                if (hashPos > 0) {
                    String l = html.substring(hashPos + 7);
                    hash = l.substring(0, l.indexOf("'")).trim();
                } else {
                    hash = null;
                }
            } catch (Exception e) {
                hash = null;
            }
            try {
                int idPos = html.indexOf("id: '");
                if (idPos > 0) {
                    String l = html.substring(idPos + 5);
                    id = l.substring(0, l.indexOf("'")).trim();
                    // FID and FILM_ID are set only when an id is found, so a page without one
                    // keeps the values from earlier.
                    try {
                        FID = id;
                        FILM_ID = "k_" + id;
                    } catch (Exception ignored) {
                    }
                } else {
                    id = null;
                }
            } catch (Exception e) {
                id = null;
            }
            // GetFile receives whatever was found, including null for any value whose marker was
            // absent.
            GetFile(domain, "video", hash, id);
        } else {
            // First serial page: offer the translations. Picking one downloads that translation's
            // page, and the next Parse call goes straight to seasons.
            if (STAGE_TRNS) {
                try {
                    int POS = html.indexOf("<div class=\"serial-translations-box\">");
                    if (POS > 0) {
                        ArrayList<String> TRANSLATIONS = new ArrayList<>();
                        final ArrayList<String> TRANSLATION_IDS = new ArrayList<>();
                        // 37 is the length of "<div class=\"serial-translations-box\">". The box
                        // is cut at its first "</div>" so later options on the page are ignored.
                        String box = html.substring(POS + 37);
                        box = box.substring(0, box.indexOf("</div>"));
                        // Each pass consumes one option. Given <option value="//h/x">Dub</option>,
                        // the id becomes PROTOCOL + "//h/x" and the label "Dub". The box then
                        // resumes at the following "<", so the loop stops when no "<option
                        // value=\"" is left.
                        while (box.contains("<option value=\"")) {
                            int pp1 = box.indexOf("<option value=\"") + 15;
                            String total = box.substring(pp1);
                            pp1 = total.indexOf("\"");
                            String t = total.substring(pp1);
                            String l = total.substring(0, pp1);
                            if (l.startsWith("//")) l = PROTOCOL + l;
                            TRANSLATION_IDS.add(l.trim());
                            int pp2 = t.indexOf("\">") + 2;
                            total = t.substring(pp2);
                            pp2 = total.indexOf("<");
                            box = total.substring(pp2);
                            l = total.substring(0, pp2);
                            TRANSLATIONS.add(l.trim());
                        }
                        // With a box but no options, no dialog appears and the stage flags stay
                        // unchanged.
                        if (TRANSLATIONS.size() > 0)
                            new MaterialDialog.Builder(this)
                                    .title(R.string.mw_choose_voice)
                                    .items(TRANSLATIONS)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                            // The chosen row's address becomes the next page. The
                                            // flags are set after the enqueue, and they are still
                                            // applied before the response is parsed on the UI
                                            // thread.
                                            KODIKS_URI = TRANSLATION_IDS.get(position);
                                            DOWNLOAD_KODIK();
                                            STAGE_TRNS = false;
                                            STAGE_SEASON = true;
                                        }
                                    })
                                    .cancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the translation choice closes the
                                            // activity.
                                            finish();
                                        }
                                    })
                                    .show();
                    } else {
                        // Without a translation box, or if scraping it throws, the same HTML falls
                        // straight through to the season step below.
                        STAGE_TRNS = false;
                        STAGE_SEASON = true;
                    }
                } catch (Exception e) {
                    STAGE_TRNS = false;
                    STAGE_SEASON = true;
                }
            }
            // Scrapes the seasons from the current page and shows them. When the translation
            // dialog was just opened, this block does not run for the first page.
            if (STAGE_SEASON) {
                try {
                    String l = KODIKS_URI.substring(KODIKS_URI.indexOf("/serial/") + 8);
                    int d = l.indexOf("/");
                    l.substring(d + 1);
                    FID = l.substring(0, d).trim();
                    FILM_ID = "k_" + FID;
                } catch (Exception ignored) {
                }
                // The three lists are replaced, not cleared, so each Parse starts from empty
                // seasons.
                SEASON_IDS = new ArrayList<>();
                SEASONS = new ArrayList<>();
                EPISODES = new ArrayList<>();
                // 32 is the length of "<div class=\"serial-seasons-box\">". If the box is absent,
                // the lists stay empty and the view is not changed.
                int s = html.indexOf("<div class=\"serial-seasons-box\">");
                if (s > 0) {
                    String tails = html.substring(s + 32);
                    tails = tails.substring(0, tails.indexOf("</div>"));
                    while (tails.contains("<option value=\"")) {
                        int p = tails.indexOf("<option value=\"") + 15;
                        String total = tails.substring(p);
                        p = total.indexOf("\"");
                        String t = total.substring(p);
                        String l = total.substring(0, p);
                        // Unlike the translation loop, this one finds the label after the first
                        // ">" and does not prefix protocol-relative values, since season values
                        // are used only to locate the season divs.
                        SEASON_IDS.add(l);
                        p = t.indexOf(">") + 1;
                        total = t.substring(p);
                        p = total.indexOf("<");
                        tails = total.substring(p);
                        l = total.substring(0, p);
                        SEASONS.add(l);
                    }
                    // Each season's episode HTML is taken from "<div class=\"season-ID\">" up to
                    // its first "</div>". This keeps EPISODES index-aligned with SEASONS for the
                    // click handler.
                    if (SEASONS.size() > 0) {
                        for (int q = 0; q < SEASON_IDS.size(); q++) {
                            String temp = html.substring(html.indexOf("<div class=\"season-" + SEASON_IDS.get(q) + "\">"));
                            temp = temp.substring(0, temp.indexOf("</div>"));
                            EPISODES.add(temp);
                        }
                        // The season list is shown with SERIAL_LIST_TYPE 0, so a click opens that
                        // season's episodes.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
                        lst.setAdapter(adapter);
                        SERIAL_LIST_TYPE = 0;
                        setTitle(R.string.mw_choos_season);
                    }
                }
            }
        }
    }

    /**
     * Builds parallel label and URL lists and then picks one by the Quality setting: "0" asks the
     * user, "1" takes the second entry and "2" takes the last. "1" takes the only entry if only
     * one quality exists.
     */
    private void ProcessFile(String json_string) {
        final ArrayList<String> qualityLabels;
        final ArrayList<String> qualityUrls = new ArrayList<>();
        try {
            JSONObject jObject = new JSONObject(json_string);
            // "links" maps heights to arrays. Only the "src" of the first element is taken for
            // each height found.
            if (jObject.has("links")) {
                JSONObject jLinks = jObject.getJSONObject("links");
                qualityLabels = new ArrayList<>();
                // Heights are checked in ascending order, so both lists run from lowest to highest
                // quality. Absent heights are skipped, which shifts later positions down.
                if (jLinks.has("240")) {
                    qualityLabels.add("240p (Низкое)");
                    qualityUrls.add(jLinks.getJSONArray("240").getJSONObject(0).getString("src"));
                }
                if (jLinks.has("360")) {
                    qualityLabels.add("360p (Среднее)");
                    qualityUrls.add(jLinks.getJSONArray("360").getJSONObject(0).getString("src"));
                }
                if (jLinks.has("480")) {
                    qualityLabels.add("480p (Среднее)");
                    qualityUrls.add(jLinks.getJSONArray("480").getJSONObject(0).getString("src"));
                }
                if (jLinks.has("720")) {
                    qualityLabels.add("720p (Высокое)");
                    qualityUrls.add(jLinks.getJSONArray("720").getJSONObject(0).getString("src"));
                }
                if (jLinks.has("1080")) {
                    qualityLabels.add("1080p (Высокое)");
                    qualityUrls.add(jLinks.getJSONArray("1080").getJSONObject(0).getString("src"));
                }
                // A quality setting other than "0", "1" or "2" launches nothing.
                switch (Settings.Quality.GetQuality(this)) {
                    case "0":
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_quality)
                                .items(qualityLabels)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The ":hls:manifest.m3u8" suffix is stripped, and
                                        // PROTOCOL is prefixed because the "src" values are joined
                                        // to it directly.
                                        String url = PROTOCOL + qualityUrls.get(position).replace(":hls:manifest.m3u8", "");
                                        VideoLauncher.Launch(Kodik.this, url, FILM_NAME, null, FILM_ID, null);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling without a choice leaves a film's activity. On
                                        // an episode it keeps the episode list open.
                                        if (!hasEpisodes)
                                            Kodik.super.onBackPressed();
                                    }
                                })
                                .show();
                        break;
                    case "1":
                        // With 360p, 480p and 720p available, index 1 launches 480p. With only
                        // 720p, min(1, 0) gives index 0. An empty list gives index -1, which
                        // throws into the catch below.
                        VideoLauncher.Launch(Kodik.this, PROTOCOL + qualityUrls.get(Math.min(1, qualityUrls.size() - 1)).replace(":hls:manifest.m3u8", ""), FILM_NAME, null, FILM_ID, null);
                        break;
                    case "2":
                        VideoLauncher.Launch(Kodik.this, PROTOCOL + qualityUrls.get(qualityUrls.size() - 1).replace(":hls:manifest.m3u8", ""), FILM_NAME, null, FILM_ID, null);
                        break;
                }
            } else if (jObject.has("link")) {
                String uri = jObject.getString("link");
                if (uri.contains("m3u8")) {
                    LOADING.setContent(R.string.kodik_getting_file);
                    LOADING.show();
                    // The playlist is fetched with Ion, and the matching quality is launched from
                    // its callback. The progress dialog is dismissed in that callback.
                    Ion.with(Kodik.this)
                            .load(uri)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> list) {
                                    LOADING.dismiss();
                                    if (e == null) {
                                        final String result = list.getResult();
                                        // A playlist without "#EXT-X-STREAM-INF:RESOLUTION=" lines
                                        // ends here silently, with no launch and no exit.
                                        if (result.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                            String rest = result;
                                            final ArrayList<String> qualityUrls = new ArrayList<String>();
                                            final ArrayList<String> qualityLabels = new ArrayList<String>();
                                            while (rest.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                                rest = rest.substring(rest.indexOf("#EXT-X-STREAM-INF:RESOLUTION="));
                                                // 29 is the length of
                                                // "#EXT-X-STREAM-INF:RESOLUTION=", so rest now begins
                                                // with the width, for example "1280x720".
                                                rest = rest.substring(29);
                                                int comma = rest.indexOf(",");
                                                String line = rest.substring(comma);
                                                rest = rest.substring(0, comma);
                                                // The label is chosen by the width prefix: 640, 854,
                                                // 1280 or 1920. An unmatched width is labelled with
                                                // its raw resolution, so the dialog positions stay
                                                // aligned with qualityUrls.
                                                if (rest.startsWith("64"))
                                                    qualityLabels.add("360p (Среднее)");
                                                else if (rest.startsWith("85"))
                                                    qualityLabels.add("480p (Среднее)");
                                                else if (rest.startsWith("128"))
                                                    qualityLabels.add("720p (Высокое)");
                                                else if (rest.startsWith("192"))
                                                    qualityLabels.add("1080p (Высокое)");
                                                else
                                                    qualityLabels.add(rest);
                                                // The variant URL must be absolute and start with
                                                // "http". A relative entry makes indexOf return -1
                                                // and throws.
                                                rest = line.substring(line.indexOf("http"));
                                                int end = rest.indexOf(".m3u8");
                                                String next = rest.substring(end);
                                                qualityUrls.add(rest.substring(0, end) + ".m3u8");
                                                rest = next;
                                            }
                                            switch (Settings.Quality.GetQuality(Kodik.this)) {
                                                case "0":
                                                    new MaterialDialog.Builder(Kodik.this)
                                                            .title(R.string.mw_choose_quality)
                                                            .items(qualityLabels)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                                    // These variant URLs are already absolute, so they
                                                                    // are launched without the PROTOCOL prefix or suffix
                                                                    // stripping used for "links".
                                                                    VideoLauncher.Launch(Kodik.this, qualityUrls.get(which), FILM_NAME, null, FILM_ID, null);
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case "1":
                                                    VideoLauncher.Launch(Kodik.this, qualityUrls.get(Math.min(1, qualityUrls.size() - 1)), FILM_NAME, null, FILM_ID, null);
                                                    break;
                                                case "2":
                                                    VideoLauncher.Launch(Kodik.this, qualityUrls.get(qualityUrls.size() - 1), FILM_NAME, null, FILM_ID, null);
                                                    break;
                                            }
                                        }
                                    } else {
                                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                        Kodik.super.onBackPressed();
                                    }
                                }
                            });
                } else {
                    // A "link" that is not an m3u8 playlist is treated as not found.
                    Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                    super.onBackPressed();
                }
            } else {
                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * For series a video ad is shown only on the first of every three returns. Counts 0, 1 and 2
     * cycle, with the ad at 0. Films show it every time, with true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FILM_ID identifies the film or episode that just returned from the player. Episodes
        // carry the sXeY form built in the click handler.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        if (hasEpisodes) {
            if (RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD++;
            } else if (RETURNS_SINCE_AD == 2) {
                RETURNS_SINCE_AD = 0;
            } else {
                RETURNS_SINCE_AD++;
            }
        } else {
            MemoryCache.ShowVideoAd(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the episode list restores the season list from the static SEASONS, so no new
        // request is made. Anywhere else, back leaves the activity.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect when the layout is
        // inflated. Themes matching neither "White" nor "Dark" keep the manifest default.
        if (Settings.Theme.GetTheme(Kodik.this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(Kodik.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kodik);

        // These stage fields are static or must start clean, so each new instance resets them
        // before any download begins.
        STAGE_FRAME = false;
        RETURNS_SINCE_AD = 0;
        DOMAIN = Settings.DEFAULT_KODIK_DOMAIN.get(this);
        // permitAll removes the main-thread checks. This lets the body read in GetFile's UI
        // runnable reach the network.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        STAGE_TRNS = true;
        STAGE_SEASON = false;
        SERIAL_LIST_TYPE = 0;
        hasEpisodes = false;

        // A shared, non-cancelable spinner. Each stage sets its text and shows it, and the
        // callbacks dismiss it.
        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();

        // One click handler serves both list modes. SERIAL_LIST_TYPE decides whether a row is a
        // season or an episode.
        lst = findViewById(R.id.kodik_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Season click: parse that season's options into EPISODE_IDS and EPISODE_TITLES,
                // using the same option-walking scheme as the translation loop.
                if (SERIAL_LIST_TYPE == 0) {
                    String options = EPISODES.get(position);
                    // Season numbers are 1-based here, but the episode index and position stay
                    // 0-based in Sql.Seasons keys.
                    LAST_CHECKED_SEASON = position + 1;
                    EPISODE_TITLES = new ArrayList<>();
                    EPISODE_IDS = new ArrayList<>();
                    int episode = 0;
                    String l;
                    // episode counts from 0 and matches the row position. The watched lookup here
                    // and the mark set on click therefore use the same key.
                    while (options.contains("<option value=\"")) {
                        int pp1 = options.indexOf("<option value=\"") + 15;
                        String total = options.substring(pp1);
                        pp1 = total.indexOf("\"");
                        String t = total.substring(pp1);
                        l = total.substring(0, pp1);
                        // Protocol-relative episode addresses get PROTOCOL here. The click branch
                        // only needs the "/seria/" path inside them.
                        if (l.startsWith("//")) l = PROTOCOL + l;
                        EPISODE_IDS.add(l);
                        int pp2 = t.indexOf(">") + 1;
                        total = t.substring(pp2);
                        int pp3 = total.indexOf("<");
                        options = total.substring(pp3);
                        l = total.substring(0, pp3);
                        // Episodes already marked in Sql.Seasons get the eye string prefixed to
                        // their label.
                        if (Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(episode))) {
                            l = getResources().getString(R.string.eye) + " " + l;
                        }
                        EPISODE_TITLES.add(l);

                        // The adapter, list type and title are reassigned on every pass, and the
                        // last pass leaves the full list shown. A season with no options leaves
                        // the season list in place.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kodik.this, android.R.layout.simple_list_item_1, EPISODE_TITLES);
                        lst.setAdapter(adapter);
                        SERIAL_LIST_TYPE = 1;
                        setTitle(R.string.mw_choose_episode);
                        hasEpisodes = true;
                        episode++;
                    }
                } else {
                    // Episode click: build the display name and id, mark the episode watched, then
                    // request its file.
                    String tag = EPISODE_IDS.get(position);
                    try {
                        // The tag path is assumed to hold /seria/<id>/<hash>/. If a part is
                        // missing, substring throws and a not-found message is shown.
                        String l = tag.substring(tag.indexOf("/seria/") + 7);
                        int slash = l.indexOf("/");
                        String rest = l.substring(slash + 1);
                        String seriaId = l.substring(0, slash).trim();
                        String hash = rest.substring(0, rest.indexOf("/")).trim();

                        // For season 2, row 4 and FID "123", the name becomes "Title (2x5)" and
                        // FILM_ID "k_123s1e4". The display name is 1-based, while the id uses
                        // 0-based season and episode.
                        FILM_NAME = READONLY_FILM_NAME + " (" + LAST_CHECKED_SEASON + "x" + (position+1) + ")";
                        FILM_ID = "k_" + FID + "s" + (LAST_CHECKED_SEASON - 1) + "e" + position;

                        // The watched mark is written only once per episode key.
                        if (!Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(position)))
                            Sql.Seasons.set("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(position));
                        // The visible row gets the eye prefix immediately, without rebuilding the
                        // adapter. The startsWith check stops it being added twice.
                        AppCompatTextView textView = (AppCompatTextView) view;
                        if (!textView.getText().toString().startsWith(getString(R.string.eye)))
                            textView.setText(String.format("%s %s", (getString(R.string.eye)), textView.getText()));

                        // The domain sent for episodes is a fixed string rather than one scraped
                        // from the page.
                        GetFile("4h0y.bitbucket.io", "seria", hash, seriaId);
                    } catch (Exception ignored) {
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.video_from_kodik));

        // "t" is the title shown as subtitle and used for FILM_NAME and READONLY_FILM_NAME.
        QUERY = getIntent().getExtras().getString("t");

        // With "live", "u" is the player page and is fetched directly. Otherwise the page address
        // is looked up from DOMAIN's api.js using the "kp" id.
        if (getIntent().hasExtra("live")) {
            KODIKS_URI = getIntent().getExtras().getString("u");
            if (KODIKS_URI.startsWith("//"))
                KODIKS_URI = PROTOCOL + KODIKS_URI;
            DOWNLOAD_KODIK();
        } else {
            if (getIntent().hasExtra("kp"))
                KPID = getIntent().getExtras().getString("kp");

            // Only used as the Referer of the api.js request. The id is inserted into its path.
            String desired_url = PROTOCOL + "//apps.example/app/video/" + KPID + "/page.html";
            Ion.with(Kodik.this)
                    .load("POST",DOMAIN + "/api.js?width=610&height=370&kp_id=" + KPID)
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Host", Uri.parse(DOMAIN).getHost())
                    .addHeader("Referer", desired_url)
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(Kodik.this))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> list) {
                            LOADING.dismiss();
                            try {
                                final String html = list.getResult();
                                // 35 is the length of "player_iframe.setAttribute(\"src\", \"".
                                // The quoted value after it becomes the first KODIKS_URI.
                                int pos = html.indexOf("player_iframe.setAttribute(\"src\", \"") + 35;
                                String l = html.substring(pos);
                                KODIKS_URI = l.substring(0, l.indexOf("\"")).trim();
                                if(KODIKS_URI.startsWith("//"))
                                    KODIKS_URI = PROTOCOL + KODIKS_URI;
                                DOWNLOAD_KODIK();
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + "/");
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
        }

        // These run right after the request is started, before its callback. The spinner shown
        // here is dismissed by whichever callback comes first.
        FILM_NAME = QUERY;
        READONLY_FILM_NAME = QUERY;
        actionBar.setSubtitle(QUERY);
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ads are loaded on every start, so onActivityResult can show one after the player
        // returns.
        MemoryCache.loadAds(this);
    }

    /**
     * The action-bar up arrow follows the same rule as back. It always reports the event as
     * handled.
     */
    @Override public boolean onSupportNavigateUp(){
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
        return true;
    }
}
