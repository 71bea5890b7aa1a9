/*
 * Finds a title on a video site by a search query and opens a playable stream for it. Get fetches
 * the URL held in URI off the UI thread and hands the body to Parse on the UI thread; Parse picks
 * a branch from the static flags, and each branch either sets URI and calls Get again, fills the
 * list, or launches the player. For a film the path is search page, player page, stream link. For
 * a series it is search page, series page with seasons, a tapped season's episode JSON, a tapped
 * episode's player page, stream link. Any failure shows a message and closes the screen.
 */
package ru.talrolor.kino.hd.Services;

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
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * <h1>UAKino Service for yadoma.tv.</h1>
 * This Service Searches movies and its links on yadoma.tv
 * If successful, extracts a video file.
 */
public class UAKino extends AppCompatActivity {
    /**
     * The client and all request state are static, so they are shared by every instance of this
     * screen; onCreate resets the flags and season lists for each new search.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static String URI;
    private static String QUERY;
    private static String ID = "0";
    private static String SELECTED_SEASON;
    private static String CHECKED_SEASON;

    /**
     * Parse tests these flags in the order isSearch, isFound, isSerial, isEpisode, so the first
     * true one decides how a response is read.
     */
    private static boolean isSearch = true;
    private static boolean isFound = false;
    private static boolean isSerial = false;
    private static boolean isEpisode = false;
    private static boolean hasEpisodes = false;
    private static ArrayList<String> EPISODES;
    private static ArrayList<String> EPISODES_IDS;
    private static ArrayList<String> SEASONS;
    private static ArrayList<String> SEASON_IDS;
    private static String VIDEO_TITLE;
    /**
     * ld is the loading view hidden once a list or the player is shown, and lst shows seasons or
     * episodes depending on the flags.
     */
    RelativeLayout ld;
    ListView lst;
    MaterialDialog FILE_LOADING_PRG;

    //GET (try) Request to server, If response is OK
    //goto Parse() function, else -> ERROR
    public void Get() {
        MemoryCache.loadAds(this);
        // URI is read when the request is built, so every caller sets URI before calling Get.
        Request request = new Request.Builder().url(URI).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // UAKino.super.onBackPressed skips this class's override, so a failure
                        // always leaves the screen, even while an episode list is shown.
                        UAKino.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is read here, off the UI thread; a failure while reading it
                        // shows a message and closes the screen.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Parse(body);
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                UAKino.super.onBackPressed();
                            }
                        });
                    }
                } else {
                    // A failed response is closed here, while a successful one is closed by
                    // reading its body with string().
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            UAKino.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    //Parse Response
    public void Parse(String response) {
        try {
            if (isSearch){
                String link;
                if (response.contains("<a href=\"video/")) {
                    // Adding 9 skips the text `<a href="`, so link starts at "video/..." and
                    // pagePath ends before the closing quote, e.g. "video/1234-some-title".
                    link = response.substring(response.indexOf("<a href=\"video/") + 9);
                    String pagePath = link;
                    int end = pagePath.indexOf("\"");
                    pagePath = pagePath.substring(0, end);
                    String someID = link.substring(6, end);
                    int endFirst = someID.indexOf("-");
                    // The id is the part of the slug before the first "-", e.g.
                    // "video/1234-some-title" gives "1234". Without a "-", indexOf returns -1 and
                    // substring throws, which the outer catch reports before closing the screen.
                    someID = someID.substring(0, endFirst);


                    // Adding 13 skips `title_label">`; the type label runs up to the next "<" and
                    // is used only to tell films from series.
                    String streamType = response.substring(response.indexOf("title_label\">") + 13);
                    int typeEnd = streamType.indexOf("<");
                    streamType = streamType.substring(0, typeEnd);


                    // Either of the two series labels leads to the series page, where seasons are
                    // listed; any other label is treated as a film.
                    if (streamType.equals("Сериал") | streamType.equals("Мультсериал")) {
                        isSerial = true;
                        isSearch = false;
                        URI = "https://yadoma.tv/"+pagePath;
                        Get();

                    } else {
                        Log.e("do", "film");
                        // Get is called before the flags change, but its result reaches Parse
                        // through runOnUiThread, which cannot run until this UI-thread call
                        // returns, so the new flags are already in place.
                        URI = "https://api.yadoma.tv/ifr_player.php?mid=" + someID + "&type=html5&r=core";
                        ID = "y_" + someID;
                        Get();
                        isSearch = false;
                        isFound = true;
                    }

                } else {
                    Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    super.onBackPressed();
                }

            }else if (isFound){
                if (response.contains("file: '")){
                    // Adding 7 skips "file: '" and the link runs to the next single quote.
                    String url = response.substring(response.indexOf("file: '") + 7);
                    url = url.substring(0,url.indexOf("'"));
                    if (url.startsWith("//")){
                        url = "http:"+url;
                    }
                    VideoLauncher.Launch(this,url,VIDEO_TITLE,null,ID,null);
                    ld.setVisibility(View.GONE);
                    // FILE_LOADING_PRG is only created for episodes, so it is dismissed only when
                    // it exists.
                    if (FILE_LOADING_PRG != null) FILE_LOADING_PRG.dismiss();
                    return;
                }
                else{

                    Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    super.onBackPressed();
                    return;
                }
            }else if (isSerial){
                // Each pass cuts the response to the next season button, reads one uid and one
                // name, and leaves the response starting after that name, so the loop ends once no
                // further button remains.
                while (response.contains("season-tab-btn")) {
                    response = response.substring(response.indexOf("season-tab-btn"));
                    // Adding 17 skips `data-season-uid="`.
                    String seasonFile = response.substring(response.indexOf("data-season-uid=\"") + 17);
                    int uidEnd = seasonFile.indexOf("\"");
                    // uidEnd is measured from the start of the uid, so the uid is the text
                    // before the closing quote and the name is the text after the next "</span>".
                    seasonFile = seasonFile.substring(uidEnd);

                    String uid = response.substring(response.indexOf("data-season-uid=\"") + 17);
                    uid = uid.substring(0,uidEnd);
                    SEASON_IDS.add(uid);

                    // Adding 7 skips "</span>"; the season name is the trimmed text up to the next
                    // "<".
                    seasonFile = seasonFile.substring(seasonFile.indexOf("</span>")+7);
                    int nameEnd = seasonFile.indexOf("<");
                    String name = seasonFile.substring(0,nameEnd).trim();
                    SEASONS.add(name);
                    response = seasonFile.substring(nameEnd);
                }
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);
                lst.setAdapter(adapter);
                ld.setVisibility(View.GONE);
            }else if (isEpisode){
                // The episode response is JSON whose "content" string holds the episode markup; a
                // missing key or bad JSON throws and ends in the outer catch.
                JSONObject json = new JSONObject(response);
                String content = json.getString("content");
                // The episode lists are rebuilt for each tapped season, while the season lists are
                // kept for going back.
                EPISODES = new ArrayList<>();
                EPISODES_IDS = new ArrayList<>();
                int episodeIndex = 0;
                while (content.contains("data-uid=\"")) {
                    // Adding 10 skips `data-uid="`; the id runs to the next quote.
                    String episode = content.substring(content.indexOf("data-uid=\"") + 10);
                    int episodeEnd = episode.indexOf("\"");
                    String episodeID = episode.substring(0,episodeEnd);
                    // The episode label is read from a fixed 15 characters past the id's closing
                    // quote up to the next quote, and content is cut there so the loop moves on.
                    episode = episode.substring(episodeEnd + 15);
                    // The watched mark is looked up by the "y_" id, the zero-based season index
                    // and the episode's position in this list, the same keys used when an episode
                    // is tapped.
                    boolean isWatched = Sql.Seasons.get("y_"+episodeID,CHECKED_SEASON,Integer.toString(episodeIndex));
                    EPISODES_IDS.add(episodeID);
                    episodeEnd = episode.indexOf("\"");
                    content = episode.substring(episodeEnd);
                    episode = getString(R.string.episode) + episode.substring(0,episodeEnd);
                    // Already watched episodes are marked in the shown list
                    if (isWatched){
                        episode = getResources().getString(R.string.eye)+" "+episode;
                    }
                    EPISODES.add(episode);
                    episodeIndex++;
                }
                setTitle(getString(R.string.mw_choose_episode));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, EPISODES);
                lst.setAdapter(adapter);
                ld.setVisibility(View.GONE);
                // hasEpisodes makes back navigation return to the season list and keeps the screen
                // open after the player returns.
                hasEpisodes = true;
            }

        }
        catch (Exception err) {
            Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    //Just Create Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is built with
        // it; a name with neither word keeps the default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uakino);
        SEASON_IDS = new ArrayList<>();
        SEASONS = new ArrayList<>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hasEpisodes = false;
        isSearch = true;
        isFound = false;
        isSerial = false;
        isEpisode = false;
        ld = findViewById(R.id.uakino_loading);
        lst = findViewById(R.id.uakino_list_view);


        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSerial){
                    // CHECKED_SEASON is zero-based for the watched records and SELECTED_SEASON
                    // one-based for the title, e.g. position 1 gives "1" and "2".
                    CHECKED_SEASON = Integer.toString(position);
                    SELECTED_SEASON = Integer.toString(position+1);
                    URI = "http://api.yadoma.tv/season_series.php?uid="+SEASON_IDS.get(position);
                    Get();
                    // Clearing isSerial sends the episode JSON to the isEpisode branch and makes
                    // later taps pick episodes.
                    isSerial = false;
                    isEpisode = true;
                    ld.setVisibility(View.VISIBLE);
                }
                else if(isEpisode) {
                    // For example, query "Show", season "2" and position 2 give the title "Show
                    // (2x3)".
                    VIDEO_TITLE = QUERY + " (" + SELECTED_SEASON + "x" + Integer.toString(position+1) + ")";
                    String oneEpisode = EPISODES_IDS.get(position);
                    URI = "https://api.yadoma.tv/ifr_player.php?mid="+oneEpisode+"&type=html5&r=core";
                    ID = "y_"+oneEpisode;
                    // The tapped episode is recorded as watched before its link is fetched, so it
                    // is marked the next time the list is built.
                    Sql.Seasons.set(ID,CHECKED_SEASON,Integer.toString(position));
                    Get();
                    // isEpisode stays true, but Parse tests isFound first, so the player page is
                    // read as a stream link.
                    isFound = true;
                    // The dialog cannot be cancelled and stays until Parse dismisses it after a
                    // link is found or the screen closes.
                    FILE_LOADING_PRG = new MaterialDialog.Builder(UAKino.this)
                            .progress(true, 0).progressIndeterminateStyle(true)
                            .content(R.string.u_getting_url_for_file)
                            .cancelable(false).show();
                }
            }
        });
        // A missing "q" extra makes getExtras or the search URL fail. The query is put into the
        // URL encoded.
        QUERY = getIntent().getExtras().getString("q");
        setTitle(QUERY);
        VIDEO_TITLE = QUERY;
        // The first request is the search page, read by the isSearch branch.
        URI = "https://yadoma.tv/search_result.php?search_id="+Uri.encode(QUERY);
        Get();

    }


    //Passes the player result on; closes unless an episode list is shown
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A film closes the screen after the player returns, while an open episode list stays so
        // another episode can be chosen.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (!hasEpisodes){
            finish();
        }
    }

    //From the episode list go back to the season list
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            // The season list is rebuilt from the kept SEASONS with no new request, and the flags
            // are set as after the series page was parsed.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isFound = false;
            isSearch = false;
        }
    }

    //From the episode list go back to the season list
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            // This mirrors onBackPressed, and returning true reports the up action as handled in
            // both cases.
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isFound = false;
            isSearch = false;
        }
        return true;
    }
}
