/*
 * Lets the user pick a title's stream from a video API and hands the chosen playlist URL to a
 * player launcher. Search builds the request from the shared static kpid, identifier and query
 * add-on. Its callback then lists voices, seasons or episodes, or passes the manifest playlist URL
 * to M3U8. Taps in the list and in the voice dialog change those statics and call Search again, so
 * each step of the drill-down is a fresh request. M3U8 downloads the master playlist, splits it
 * into quality variants and launches one according to the quality setting, while Back and Up
 * return from the episode list to the cached season list instead of closing.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class AVideo extends AppCompatActivity {
    /**
     * Single indeterminate progress dialog, built in onCreate and reused by Search and M3U8; each
     * of them shows it, and its callback dismisses it before anything else.
     */
    MaterialDialog dialog;


    private static String FILM_NAME = "";
    private static String KPID = "";
    /**
     * Voice id taken from the chosen translator's url; it stays set after a voice is picked, so
     * later season and episode requests keep that voice.
     */
    private static String IDENTIFIER = "";
    /**
     * Extra query text appended after the identifier: empty for the first request, then the picked
     * season, or the season plus episode.
     */
    private static String AVI_API_ADDON = "";
    /**
     * Title handed to the player; it equals the film name until an episode is picked, then gets a
     * season x episode suffix.
     */
    private static String PLAYER_NAME;
    /**
     * Becomes true once a voice has been chosen, so Search stops offering the voice dialog and
     * goes on to seasons or the file.
     */
    private static Boolean VOICE_STATE = false;
    /**
     * Season labels and their numeric ids are filled in the same order, so one list position
     * indexes both; SEASON is reused by back navigation without a new request.
     */
    private static ArrayList<String> SEASON;
    private static ArrayList<Integer> SEASON_IDS;
    /**
     * Episode labels and ids, kept parallel in the same way as the season lists.
     */
    private static ArrayList<String> EPISODES;
    private static ArrayList<Integer> EPISODE_IDS;
    private static Integer SELECTED_SEASON;
    private static String SUBTITLE;
    /**
     * False while the list shows seasons, true while it shows episodes; it decides both what a tap
     * means and which array Search reads.
     */
    private static Boolean SEASON_STATE = false;
    /**
     * When true, Search skips all listing and plays the manifest of the current request.
     */
    private static Boolean GET_FILE;
    /**
     * True after a season has been picked; it makes Back return to seasons and keeps the activity
     * open after a quality is chosen.
     */
    private static boolean hasEpisodes;
    /**
     * Key passed to VideoLauncher for the current item: "avi_" plus the kpid for a film, with s
     * and e plus season and episode numbers appended once an episode is tapped.
     */
    private static String FID;
    ListView lst;
    /**
     * Three %s slots: kpid, identifier, then the raw add-on, which already starts with & when it
     * is not empty.
     */
    private static final String AVI_API = "https://apivideo.ru/videos.json?kpid=%s&identifier=%s%s";

    /**
     * Counts player returns in series mode for the ad cycle in onActivityResult; it belongs to the
     * instance, unlike the static fields above.
     */
    private int RETURNS_SINCE_AD = 0;

    /**
     * Fetches a master HLS playlist without cache and collects each variant's resolution label and
     * URL into two lists kept in step.
     */
    private void M3U8(String link) {
        dialog.setContent(R.string.avideo_playlist_load);
        dialog.show();
        Ion.with(this)
                .load(link)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (e == null) {
                            String str = result.getResult();
                            // Only a master playlist with RESOLUTION tags is parsed; any other
                            // body counts as file not found.
                            if (str.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                final ArrayList<String> qualityUrls = new ArrayList<>();
                                ArrayList<String> qualityLabels = new ArrayList<>();
                                // Each pass cuts str past the variant just read, so the loop ends
                                // when no tag is left.
                                while (str.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                    str = str.substring(str.indexOf("#EXT-X-STREAM-INF:RESOLUTION="));
                                    // 29 is the length of the tag prefix, leaving str starting at
                                    // the resolution, e.g. "1280x720,...".
                                    str = str.substring(29);
                                    int pos;
                                    // The resolution ends at the first comma after it: q gets
                                    // "1280x720" and line keeps the rest from the comma on.
                                    pos = str.indexOf(",");
                                    String line = str.substring(pos);
                                    String q = str.substring(0, pos);
                                    // Matching is by the leading width digits: "64" for 640x...,
                                    // "85" for 854x..., "128" for 1280x..., "192" for 1920x.... A
                                    // variant with any other width is labeled with its raw
                                    // resolution, so the two lists stay lined up by index.
                                    if (q.startsWith("64")) {
                                        qualityLabels.add("360p (Низкое)");
                                    } else if (q.startsWith("85")) {
                                        qualityLabels.add("480p (Среднее)");
                                    } else if (q.startsWith("128")) {
                                        qualityLabels.add("720p (Высокое)");
                                    } else if (q.startsWith("192")) {
                                        qualityLabels.add("1080p (Высокое)");
                                    } else {
                                        qualityLabels.add(q);
                                    }
                                    // The URL is cut from the first "http" after the attributes up
                                    // to the start of ".m3u8"; str then restarts at that ".m3u8"
                                    // so the next search begins after this URL.
                                    line = line.substring(line.indexOf("http"));
                                    pos = line.indexOf(".m3u8");
                                    str = line.substring(pos);
                                    // The suffix is appended again because pos points at its
                                    // start, not its end.
                                    line = line.substring(0, pos) + ".m3u8";
                                    qualityUrls.add(line);
                                }
                                // "0" lets the user pick from the labels; the index of the picked
                                // label selects the matching URL in qualityUrls. "1" takes the second
                                // variant, or the only one if just one exists. "2" takes the last
                                // variant. Any other value launches nothing.
                                switch (Settings.Quality.GetQuality(AVideo.this)) {
                                    case "0":
                                        new MaterialDialog.Builder(AVideo.this)
                                                .title(R.string.mw_choose_quality)
                                                .items(qualityLabels)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                                        // position indexes qualityUrls directly because
                                                        // labels and URLs were added in pairs.
                                                        String link = qualityUrls.get(position);
                                                        VideoLauncher.Launch(AVideo.this, link, PLAYER_NAME, null, FID, null);
                                                        // For a film the activity closes once playback is
                                                        // launched; in series mode it stays so the episode
                                                        // list remains.
                                                        if (!hasEpisodes) {
                                                            AVideo.this.finish();
                                                        }
                                                    }
                                                })
                                                .cancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        // Cancelling the picker likewise closes a film but
                                                        // leaves the episode list open.
                                                        if (!hasEpisodes) {
                                                            AVideo.this.finish();
                                                        }
                                                    }
                                                })
                                                .show();
                                        break;
                                    case "1":
                                        // Sizes 1, 2 and 5 give indexes min(1,0)=0, 1 and 1.
                                        String link = qualityUrls.get(Math.min(1, qualityUrls.size() - 1));
                                        VideoLauncher.Launch(AVideo.this, link, PLAYER_NAME, null, FID, null);
                                        break;
                                    case "2":
                                        link = qualityUrls.get(qualityUrls.size() - 1);
                                        VideoLauncher.Launch(AVideo.this, link, PLAYER_NAME, null, FID, null);
                                        break;
                                }
                            } else {
                                // AVideo.super.onBackPressed skips this activity's own override,
                                // which in series mode would only swap back to the season list, so
                                // the activity closes.
                                AVideo.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                        AVideo.super.onBackPressed();
                                    }
                                });

                            }

                        } else {
                            // A failed playlist request logs, notifies and closes the activity,
                            // even in series mode.
                            Log.e("avideo_m3u8_err", e.getMessage() + "/");
                            Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            AVideo.this.finish();
                        }
                    }
                });
    }

    /**
     * Requests the video record for the current kpid, identifier and add-on; e.g. kpid 123 with
     * add-on "&season=2" ends the query in "kpid=123&identifier=&season=2". The callback picks one
     * outcome from the JSON and the static flags.
     */
    private void Search() {
        dialog.setContent(R.string.avideo_loading_data);
        dialog.show();
        Ion.with(this)
                .load(String.format(AVI_API, KPID, IDENTIFIER, AVI_API_ADDON))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (e == null) {
                            try {
                                String str = result.getResult();
                                JSONObject json = new JSONObject(str);
                                // An error key in the reply ends the activity instead of showing
                                // an empty list.
                                if (json.has("error")) {
                                    Log.e("avideo_search", "query_not_found");
                                    Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                    AVideo.this.finish();
                                } else {
                                    // Set by an episode tap: the reply already names one episode,
                                    // so its manifest goes straight to M3U8.
                                    if (GET_FILE) {
                                        str = json.getJSONObject("manifest").getString("m3u8");
                                        SUBTITLE = json.has("subtitle") ? json.getString("subtitle") : "";
                                        M3U8(str);
                                        // Cleared right away; M3U8 works asynchronously, so the
                                        // flag only affects later Search calls.
                                        GET_FILE = false;
                                    } else if (json.getJSONArray("translator").length() == 0) {
                                        if (json.getJSONObject("playlist").getJSONArray("seasons").length() == 0) {
                                            str = json.getJSONObject("manifest").getString("m3u8");
                                            SUBTITLE = json.has("subtitle") ? json.getString("subtitle") : "";
                                            M3U8(str);
                                            GET_FILE = false;
                                        } else {
                                            // First series reply: build the season list;
                                            // SEASON_STATE stays false until a season is tapped.
                                            if (!SEASON_STATE) {
                                                JSONArray seasons = json.getJSONObject("playlist").getJSONArray("seasons");
                                                SEASON = new ArrayList<>();
                                                SEASON_IDS = new ArrayList<>();
                                                for (int i = 0; i < seasons.length(); i++) {
                                                    // The season's name field is read as an int and used
                                                    // both in the label, e.g. "2 - Сезон", and as the id
                                                    // sent back as "&season=2".
                                                    Integer sid = seasons.getJSONObject(i).getInt("name");
                                                    SEASON.add(String.format("%d - Сезон", sid));
                                                    SEASON_IDS.add(sid);
                                                }
                                                setTitle(R.string.mw_choos_season);
                                                ArrayAdapter<String> adlist = new ArrayAdapter<>(AVideo.this, android.R.layout.simple_list_item_1, SEASON);
                                                lst.setAdapter(adlist);
                                            } else {
                                                // Reply to a season request: the same record now
                                                // carries the episodes of SELECTED_SEASON.
                                                JSONArray episodes = json.getJSONObject("playlist").getJSONArray("episodes");
                                                EPISODES = new ArrayList<>();
                                                EPISODE_IDS = new ArrayList<>();
                                                for (int i = 0; i < episodes.length(); i++) {
                                                    Integer epid = episodes.getJSONObject(i).getInt("name");
                                                    String t = String.format("%d - Серия", epid);
                                                    // Episodes already recorded in Sql.Seasons under
                                                    // "avi_" plus kpid, the season and the episode get
                                                    // the eye string prefixed to their label.
                                                    if (Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON), Integer.toString(epid))) {
                                                        t = getResources().getString(R.string.eye) + " " + t;
                                                    }
                                                    EPISODES.add(t);
                                                    EPISODE_IDS.add(epid);
                                                }
                                                setTitle(R.string.mw_choose_episode);
                                                ArrayAdapter<String> adlist = new ArrayAdapter<>(AVideo.this, android.R.layout.simple_list_item_1, EPISODES);
                                                lst.setAdapter(adlist);
                                            }
                                        }
                                    } else {
                                        // With a voice already chosen, the reply is handled
                                        // exactly as in the no-translator branch above.
                                        if (VOICE_STATE) {
                                            if (json.getJSONObject("playlist").getJSONArray("seasons").length() == 0) {
                                                str = json.getJSONObject("manifest").getString("m3u8");
                                                SUBTITLE = json.has("subtitle") ? json.getString("subtitle") : "";
                                                M3U8(str);
                                                GET_FILE = false;
                                            } else {

                                                if (!SEASON_STATE) {
                                                    JSONArray seasons = json.getJSONObject("playlist").getJSONArray("seasons");
                                                    SEASON = new ArrayList<>();
                                                    SEASON_IDS = new ArrayList<>();
                                                    for (int i = 0; i < seasons.length(); i++) {
                                                        Integer sid = seasons.getJSONObject(i).getInt("name");
                                                        SEASON.add(String.format("%d - Сезон", sid));
                                                        SEASON_IDS.add(sid);
                                                    }
                                                    setTitle(R.string.mw_choos_season);
                                                    ArrayAdapter<String> adlist = new ArrayAdapter<>(AVideo.this, android.R.layout.simple_list_item_1, SEASON);
                                                    lst.setAdapter(adlist);
                                                } else {
                                                    JSONArray episodes = json.getJSONObject("playlist").getJSONArray("episodes");
                                                    EPISODES = new ArrayList<>();
                                                    EPISODE_IDS = new ArrayList<>();
                                                    for (int i = 0; i < episodes.length(); i++) {
                                                        Integer epid = episodes.getJSONObject(i).getInt("name");
                                                        String t = String.format("%d - Серия", epid);
                                                        if (Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON), Integer.toString(epid))) {
                                                            t = getResources().getString(R.string.eye) + " " + t;
                                                        }
                                                        EPISODES.add(t);
                                                        EPISODE_IDS.add(epid);
                                                    }
                                                    setTitle(R.string.mw_choose_episode);
                                                    ArrayAdapter<String> adlist = new ArrayAdapter<>(AVideo.this, android.R.layout.simple_list_item_1, EPISODES);
                                                    lst.setAdapter(adlist);
                                                }
                                            }
                                        } else {
                                            // First reply for a title with voices: offer them in a
                                            // dialog before any season or file.
                                            JSONArray translator = json.getJSONArray("translator");
                                            //perform translator parse
                                            ArrayList<String> tr_names = new ArrayList<>();
                                            final ArrayList<String> tr_ids = new ArrayList<>();

                                            for (int i = 0; i < translator.length(); i++) {
                                                JSONObject tr = translator.getJSONObject(i);
                                                tr_names.add(tr.getString("name"));
                                                // Each translator url is a relative path; it is
                                                // joined to the API host only so Uri can read its
                                                // identifier parameter, and tr_ids stays in step
                                                // with tr_names.
                                                String lnk = "https://apivideo.ru" + tr.getString("url");
                                                String ident = Uri.parse(lnk).getQueryParameter("identifier");
                                                tr_ids.add(ident);
                                            }
                                            new MaterialDialog.Builder(AVideo.this)
                                                    .title(R.string.mw_choose_voice)
                                                    .items(tr_names)
                                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                                        @Override
                                                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                                            // Picking a voice sets the flag and identifier and
                                                            // repeats the request, which then takes the
                                                            // VOICE_STATE branch.
                                                            VOICE_STATE = true;
                                                            IDENTIFIER = tr_ids.get(position);
                                                            Search();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // A missing key or a value of the wrong type in the JSON lands
                                // here and closes the activity.
                                Log.e("avideo_search", "try_err: " + ex.getMessage());
                                Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                AVideo.this.finish();
                            }
                        } else {
                            // A failed request closes the activity in every mode.
                            Log.e("avideo_search", "net_err: " + e.getMessage());
                            Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            AVideo.this.finish();
                        }
                    }
                });
    }

    /**
     * Ads depend on mode. For a series a video ad is shown without the flag on the first return,
     * then two more returns pass before the next one, so it comes every third playback. For a film
     * it is shown with the flag every time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded with the current FID, so in series mode it refers to the last
        // episode tapped.
        VideoLauncher.activityResult(requestCode, resultCode, data, FID);
        if (hasEpisodes) {
            if (RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD++;
            } else {
                if (RETURNS_SINCE_AD == 2) {
                    RETURNS_SINCE_AD = 0;
                } else {
                    RETURNS_SINCE_AD++;
                }
            }
        } else {
            MemoryCache.ShowVideoAd(this, true);
        }
    }

    /**
     * In series mode Back rebuilds the season list from the cached SEASON instead of requesting it
     * again, and clears the flags so the next Back closes the activity. AVI_API_ADDON is left as
     * is; the next season tap overwrites it.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adlist = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASON);
            lst.setAdapter(adlist);
            SEASON_STATE = false;
            GET_FILE = false;
            hasEpisodes = false;
        }
    }

    /**
     * Reads the kpid and title from the extras "kp" and "t", resets the shared state, wires the
     * list and sends the first Search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so it applies; a theme name
        // containing neither word keeps the default theme.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avideo);

        KPID = getIntent().getExtras().getString("kp");
        FILM_NAME = getIntent().getExtras().getString("t");
        PLAYER_NAME = FILM_NAME;
        // Static state can carry over from an earlier instance, so every search parameter is
        // cleared before the first request. SEASON is not reset here.
        hasEpisodes = false;
        IDENTIFIER = "";
        AVI_API_ADDON = "";
        VOICE_STATE = false;
        SEASON_STATE = false;
        GET_FILE = false;

        // FID starts as the film key and is only extended on an episode tap.
        FID = "avi_" + KPID;

        RETURNS_SINCE_AD = 0;

        // Progress-only dialog with no text yet; Search and M3U8 set its content before each show.
        dialog = new MaterialDialog.Builder(this).progress(true, 0).progressIndeterminateStyle(true).build();

        setTitle(getString(R.string.video_from_avideo));
        getSupportActionBar().setSubtitle(FILM_NAME);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lst = (ListView) findViewById(R.id.avideo_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // In the season list a tap stores the season and asks for its episodes; setting
                // hasEpisodes makes Back return here.
                if (!SEASON_STATE) {
                    Integer seasonID = SEASON_IDS.get(position);
                    SELECTED_SEASON = seasonID;
                    // Replaces any earlier add-on, so a previous episode's parameters are dropped.
                    AVI_API_ADDON = "&season=" + seasonID;
                    SEASON_STATE = true;
                    hasEpisodes = true;
                    GET_FILE = false;
                    Search();
                } else {
                    Integer episodeID = EPISODE_IDS.get(position);
                    // Example: season 2, episode 5 gives the add-on "&season=2&episode=5", the
                    // player title "Name (2x5)" and, for kpid 123, FID "avi_123s2e5".
                    AVI_API_ADDON = "&season=" + SELECTED_SEASON + "&episode=" + episodeID;
                    GET_FILE = true;
                    PLAYER_NAME = String.format("%s (%dx%d)", FILM_NAME, SELECTED_SEASON, episodeID);

                    FID = "avi_" + KPID + "s" + SELECTED_SEASON + "e" + episodeID;

                    // Marks the episode as watched before playing; the check avoids writing a pair
                    // that is already stored.
                    if(!Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON), Integer.toString(episodeID))) {
                        Sql.Seasons.set("avi_" + KPID, Integer.toString(SELECTED_SEASON), Integer.toString(episodeID));
                    }

                    // The eye prefix is added to the tapped row only once, so repeated taps don't
                    // stack it.
                    AppCompatTextView tv = (AppCompatTextView) view;
                    if(!tv.getText().toString().startsWith(getString(R.string.eye))) {
                        tv.setText(String.format("%s %s", getString(R.string.eye), tv.getText()));
                    }

                    Search();
                }
            }
        });

        // The first request goes out with an empty identifier and add-on.
        Search();
    }

    @Override
    public void onStart() {
        super.onStart();
        // MemoryCache.loadAds runs on every start, ahead of the ShowVideoAd calls in
        // onActivityResult.
        MemoryCache.loadAds(this);
    }

    /**
     * Up in the action bar behaves the same as Back and always reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adlist = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASON);
            lst.setAdapter(adlist);
            SEASON_STATE = false;
            GET_FILE = false;
            hasEpisodes = false;
        }
        return true;
    }
}
