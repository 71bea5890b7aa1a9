/*
 * Loads a video page, reads a player id and a media string from it, then shows either a season and
 * episode list or a quality choice before handing a stream URL to VideoLauncher. Get fetches the
 * page and sends playlists to Serial, which parses JSON of seasons or episodes, and other pages
 * straight to Proccess. The list click handler moves between a season stage and an episode stage
 * using the static _STAGE, ARRAY, FILES, SELECTED_SEASON and hasEpisodes, and back and up
 * navigation return from episodes to seasons. Watched episodes are recorded through Sql.Seasons
 * and marked with the eye string. Most state is static, so its values outlive a single instance of
 * this activity.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Toasts;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Kinostrana extends AppCompatActivity {
    private ListView lst;
    MaterialDialog load;
    /**
     * Season titles in ARRAY order, so a row position is also the index into ARRAY and the season
     * number stored with watched marks.
     */
    private ArrayList<String> SEASONS;
    /**
     * Media strings of the episode list currently shown, at the same positions as its rows;
     * replaced each time a new episode list is built.
     */
    private ArrayList<String> FILES;
    private static String BASE_URL = "http://kinostrana.tv/series/dnevniki-vampira-serial-2009-the-vampire-diaries.html";

    /**
     * Holds one of the STAGE values; the click handler reads it to decide whether a tap opens a
     * season or plays an episode.
     */
    private static String _STAGE = "season";
    /**
     * Starts at 0 for each new instance, so the first result in an episode list shows an ad.
     */
    private int RETURNS_SINCE_AD;

    private static String PLAYER_TITLE;
    private static String FILM_NAME = "Престиж";
    private static String ID;
    /**
     * Starts as "ks_" plus ID for the whole title and is replaced by a per-episode id when an
     * episode is tapped; the same value goes to VideoLauncher on launch and on result.
     */
    private static String FID;
    private static int SELECTED_SEASON;
    /**
     * The last playlist parsed by Serial; season taps read their "folder" arrays from it.
     */
    private static JSONArray ARRAY;

    private void Get(){
        Ion.with(this)
                .load(BASE_URL)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            try {
                                String html = result.getResult();
                                // Example: a page containing "window.player_id = 'videoplayer123'"
                                // gives ID "123" and FID "ks_123".
                                if (html.contains("window.player_id = 'videoplayer")) {
                                    String fnd = "window.player_id = 'videoplayer";
                                    String rest = html.substring(html.indexOf(fnd) + fnd.length());
                                    ID = rest.substring(0,rest.indexOf("'"));
                                    FID = "ks_"+ID;
                                }
                                else {
                                    // Only a toast; parsing of the media string still goes on
                                    // below.
                                    Toasts.FileNotFound(Kinostrana.this);
                                }
                                // The two branches look for different markers, "filejs:'" with no
                                // space for playlists and "filejs: '" with a space otherwise.
                                if (html.contains("isPl:true")) {
                                    String fnd = "filejs:'";
                                    if (html.contains(fnd)) {
                                        String rest = html.substring(html.indexOf(fnd) + fnd.length());
                                        String url = rest.substring(0, rest.indexOf("'"));
                                        Serial(url);
                                    }
                                }
                                else {
                                    String fnd = "filejs: '";
                                    if (html.contains(fnd)) {
                                        String rest = html.substring(html.indexOf(fnd) + fnd.length());
                                        String url = rest.substring(0, rest.indexOf("'"));
                                        Proccess(url);
                                    }
                                }
                            }
                            catch (Exception o){
                                Log.e("ex",o.getMessage() + " / ");
                                Toasts.FileNotFound(Kinostrana.this);
                            }
                        }
                        else {
                            Log.e("else2",e.getMessage() + " / ");
                            Toasts.FileNotFound(Kinostrana.this);
                        }
                    }
                });
    }

    private void Proccess(String html){
        if (load.isShowing()){
            load.dismiss();
        }
        ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> FILE_URIS = new ArrayList<>();
        // Tags are checked in rising order, so names and FILE_URIS stay paired by index and run
        // from the lowest quality to the highest.
        if (html.contains("[240]")) {
            String url = html.substring(html.indexOf("[240]"));
            url = url.substring(5,url.indexOf(".mp4"));
            names.add("240p (Низкое)");
            FILE_URIS.add(url + ".mp4");
        }
        if (html.contains("[360]")){
            String url = html.substring(html.indexOf("[360]"));
            url = url.substring(5,url.indexOf(".mp4"));
            names.add("360p (Среднее)");
            FILE_URIS.add(url + ".mp4");
        }
        if (html.contains("[480]")){
            String url = html.substring(html.indexOf("[480]"));
            url = url.substring(5,url.indexOf(".mp4"));
            names.add("480p (Среднее)");
            FILE_URIS.add(url + ".mp4");
        }
        if (html.contains("[720]")){
            String url = html.substring(html.indexOf("[720]"));
            url = url.substring(5,url.indexOf(".mp4"));
            names.add("720p (Высокое)");
            FILE_URIS.add(url + ".mp4");
        }
        if (html.contains("[1080]")){
            String url = html.substring(html.indexOf("[1080]"));
            // The offset is 6 here because "[1080]" is one character longer than the other tags.
            url = url.substring(6,url.indexOf(".mp4"));
            names.add("1080p (Высокое)");
            FILE_URIS.add(url + ".mp4");
        }
        // With no tag found nothing is launched; the loading dialog has already been dismissed
        // above.
        if (names.size()>0){
            switch (Settings.Quality.GetQuality(this)){
                case "0":
                    new MaterialDialog.Builder(this)
                            .title(R.string.mw_choose_quality)
                            .items(names)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // Valid because names and FILE_URIS were appended together, so
                                    // a dialog position indexes the matching URL.
                                    String file = FILE_URIS.get(position);
                                    VideoLauncher.Launch(Kinostrana.this,file,PLAYER_TITLE,null,FID,null);
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Closes the screen only when no list is shown, so cancelling
                                    // the choice for a list item keeps the list.
                                    if (lst.getAdapter() == null)
                                        finish();
                                }
                            })
                            .show();
                    break;
                case "1":
                    // Index 0 is the lowest quality found and the last index the highest; any
                    // other setting value launches nothing.
                    VideoLauncher.Launch(this,FILE_URIS.get(0),PLAYER_TITLE,null,FID,null);
                    break;
                case "2":
                    VideoLauncher.Launch(this,FILE_URIS.get(FILE_URIS.size() - 1),PLAYER_TITLE,null,FID,null);
                    break;
            }
        }

    }

    /**
     * Fetches the playlist JSON. A first element with "folder" means a season list; otherwise the
     * array is one flat episode list.
     */
    private void Serial(String url){
        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Dismissed before parsing, so the success and error paths both close it.
                        if (load.isShowing()){
                            load.dismiss();
                        }
                        if (e == null){
                            String html = result.getResult();
                            try {
                                JSONArray array = new JSONArray(html);
                                ARRAY = array;
                                // An empty array makes getJSONObject(0) throw, which shows the
                                // not-found toast.
                                if (array.getJSONObject(0).has("folder")) {
                                    SEASONS = new ArrayList<>();
                                    for (int i = 0; ARRAY.length() > i; ++i) {
                                        SEASONS.add(ARRAY.getJSONObject(i).getString("title"));
                                    }
                                    setTitle(R.string.mw_choos_season);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Kinostrana.this,
                                            android.R.layout.simple_list_item_1, SEASONS);
                                    lst.setAdapter(adapter);
                                    _STAGE = Kinostrana.STAGE.SEASON;
                                }
                                else {
                                    ArrayList<String> episode = new ArrayList<>();
                                    FILES = new ArrayList<>();
                                    for (int k = 0; k<ARRAY.length(); k++){
                                        String name = ARRAY.getJSONObject(k).getString("title").replace("<br/>",  " - ");
                                        // Watched lookup keyed by "ks_"+ID, season index and
                                        // episode index; a flat list always uses season "0".
                                        if (Sql.Seasons.get("ks_"+ ID,Integer.toString(0), Integer.toString(k))){
                                            name = getResources().getString(R.string.eye) + " "  + name;
                                        }
                                        episode.add(name);
                                        FILES.add(ARRAY.getJSONObject(k).getString("file"));
                                    }
                                    setTitle(R.string.mw_choose_episode);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Kinostrana.this,
                                            android.R.layout.simple_list_item_1, episode);
                                    lst.setAdapter(adapter);
                                    _STAGE = Kinostrana.STAGE.EPISODE;
                                    // A flat list keeps hasEpisodes false, so back leaves the
                                    // screen and every result shows the ad with true.
                                    hasEpisodes = false;
                                    SELECTED_SEASON = 0;
                                }
                            }
                            catch (Exception o){
                                Toasts.FileNotFound(Kinostrana.this);
                            }
                        }
                        else {
                            Toasts.FileNotFound(Kinostrana.this);
                        }
                    }
                });

    }

    /**
     * hasEpisodes is static, like the other episode state here; onCreate resets it so a new
     * screen does not start in the previous one's season.
     */
    private static boolean hasEpisodes = false;

    /**
     * String constants compared with equals against _STAGE.
     */
    private interface STAGE {
        String SEASON = "season";
        String EPISODE = "episode";
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Runs first and with the FID set when the item was launched.
        VideoLauncher.activityResult(requestCode,resultCode,data,FID);
        if (hasEpisodes) {
            // While an episode list is shown, the ad is shown with false only when the counter
            // is 0. The counter then runs 0, 1, 2, 0, so the ad comes on the first of every three
            // results. Outside an episode list the ad is shown with true every time.
            if (RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD = RETURNS_SINCE_AD + 1;
            }
            else if (RETURNS_SINCE_AD == 2) {
                RETURNS_SINCE_AD = 0;
            }
            else {
                RETURNS_SINCE_AD += 1;
            }
        }
        else {
            MemoryCache.ShowVideoAd(this,true);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen unless a season's episodes are shown; from there it rebuilds the
        // season list from SEASONS.
        if (!hasEpisodes) {
            super.onBackPressed();
        }
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(Kinostrana.this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            _STAGE = Kinostrana.STAGE.SEASON;
            hasEpisodes = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme is called before super.onCreate so the chosen theme applies to the views
        // created below.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);

        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinostrana);
        // Shown right away and dismissed by Proccess or by Serial's callback.
        load = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.video_from_kinostrana));
        SEASONS = new ArrayList<>();
        FILES = new ArrayList<>();
        hasEpisodes = false;
        lst = findViewById(R.id.ks_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap in the season stage builds that season's episode list; in the episode
                // stage it plays the tapped row.
                if (_STAGE.equals(STAGE.SEASON)) {
                    SELECTED_SEASON = i;
                    try {
                        // Any parse error is ignored and the season list stays as it is.
                        JSONArray array = ARRAY.getJSONObject(i).getJSONArray("folder");
                        ArrayList<String> episode = new ArrayList<>();
                        FILES = new ArrayList<>();
                        for (int k = 0; k < array.length(); k++) {
                            String name = array.getJSONObject(k).getString("title").replace("<br/>", " - ");
                            if (Sql.Seasons.get("ks_"+ ID, Integer.toString(i), Integer.toString(k))){
                                name = getResources().getString(R.string.eye) + " "  + name;
                            }
                            episode.add(name);
                            FILES.add(array.getJSONObject(k).getString("file"));
                        }
                        setTitle(R.string.mw_choose_episode);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(Kinostrana.this,
                                android.R.layout.simple_list_item_1, episode);
                        lst.setAdapter(adapter);
                        _STAGE = STAGE.EPISODE;
                        hasEpisodes = true;
                    } catch (Exception ignored) {
                    }
                }
                else {
                    // Example: ID "123", SELECTED_SEASON 1 and row 4 give FID "ks_123s1e4" and a
                    // title such as "Name (2x5)", since the title numbers count from 1.
                    FID = String.format("ks_%ss%de%d", Kinostrana.ID, SELECTED_SEASON, i);
                    PLAYER_TITLE = String.format("%s (%dx%d)", FILM_NAME, SELECTED_SEASON + 1, i + 1);
                    // Stores the watched mark only when it is not already stored.
                    if (!Sql.Seasons.get("ks_"+ ID,Integer.toString(SELECTED_SEASON), Integer.toString(i))) {
                        Sql.Seasons.set("ks_"+ ID, Integer.toString(SELECTED_SEASON), Integer.toString(i));
                    }
                    AppCompatTextView textView = ((AppCompatTextView)view);
                    // The prefix check keeps a row from getting a second eye when it is tapped
                    // again.
                    if (!textView.getText().toString().startsWith(getString(R.string.eye))) {
                        textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                    }
                    // The episode's "file" string carries the quality tags that Proccess parses.
                    Proccess(FILES.get(i));
                }
            }
        });
        // Both extras overwrite static fields, so their values stay for later instances that do
        // not pass them.
        if (getIntent().hasExtra("t")) {
            FILM_NAME = getIntent().getExtras().getString("t");
            PLAYER_TITLE = FILM_NAME;
        }
        getSupportActionBar().setSubtitle(FILM_NAME);
        if (getIntent().hasExtra("u")) {
            BASE_URL = getIntent().getExtras().getString("u");
        }
        // Called last, after lst and its listener are set up, because the callbacks fill lst.
        Get();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, before any result from a launched video arrives.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp(){
        if (!hasEpisodes) {
            super.onBackPressed();
        }
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(Kinostrana.this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            _STAGE = Kinostrana.STAGE.SEASON;
            hasEpisodes = false;
        }
        return true;
    }
}
