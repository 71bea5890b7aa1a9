/*
 * Finds a film on a streaming site by its title, follows its page to an embedded player, and
 * either plays a single file or lists seasons and episodes to choose from. onCreate starts either
 * Search, which posts the title, or Get, which loads a known page path. Search hands the first
 * result link to Get, Get pulls the iframe address out and passes it to GetIframe, and GetIframe
 * either sends a file string to Files or fetches a JSON playlist for Playlist. Playlist and the
 * list click handler share array, SEASONS, WITH_SEASONS, isSeason and hasEpisodes, which together
 * decide what the list shows and what back navigation does. The single progress dialog md is
 * reused by every network step, so onCreate builds it before the first request.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Onlainfilm extends AppCompatActivity {

    /**
     * Base of every request; onCreate replaces it with the value from Domain.Onlainfilm before any
     * request is made, and being static the new value stays for later instances.
     */
    private static String DOMAIN = "http://onlainfilm.club";
    private static String FILM_TITLE = "Железный человек 3";
    /**
     * Title handed to the player; onCreate sets it to FILM_TITLE and a click on an episode of a
     * season sets it to "title (SxE)".
     */
    private static String PLAYER_TITLE;
    /**
     * File strings of the episodes of the season last opened, indexed by list position; rebuilt on
     * each season click.
     */
    private static ArrayList<String> EPISODE_FILES = new ArrayList<>();
    /**
     * Zero-based index of the season last opened, used in episode IDs, watched records and the
     * player title.
     */
    private static int SELECTED_SEASON;

    /**
     * Value of the filmid query parameter of the player URL; null until GetIframe runs.
     */
    private String FILM_ID;
    /**
     * Key passed to VideoLauncher both on launch and on result; stays "0" until GetIframe sets it
     * to the film id, and list clicks replace it with per-episode keys.
     */
    private String ID = "0";
    /**
     * Labels of the top-level list, either season labels or, for a flat playlist, episode labels;
     * back and up navigation show this list again.
     */
    private ArrayList<String> SEASONS;
    /**
     * True when the first playlist entry holds its own "playlist" array, meaning the entries are
     * seasons and not episodes.
     */
    private boolean WITH_SEASONS;
    /**
     * True when the player page gave a playlist instead of a file string; together with
     * hasEpisodes it decides whether cancelling a quality dialog leaves the activity.
     */
    private boolean SERIAL;
    /**
     * True while the list shows seasons, so a click opens that season instead of playing.
     */
    private boolean isSeason = false;
    /**
     * True while the list shows one season's episodes; back and up then return to the season list
     * instead of closing.
     */
    private boolean hasEpisodes;
    /**
     * Counts returns from the player while episodes are listed; onActivityResult cycles it through
     * 0, 1 and 2.
     */
    private int RETURNS_SINCE_AD = 0;
    private JSONArray array;

    ListView lst;
    MaterialDialog md;

    /**
     * Turns a file string into playback. A string ending in "].mp4" carries a bracketed quality
     * list: for "s/v/[360,720].mp4" the server part is "s/v/", quality_text is "[360,720" and the
     * URLs become "s/v/360p.mp4" and "s/v/720p.mp4". Any other string is a comma list of full file
     * URLs, or one URL that is launched as it is.
     */
    private void Files(final String url) {
        String buffer = url;
        String mp4 = ".mp4";
        if(url.endsWith("].mp4")){
            String quality_data;
            String server = url.substring(0, url.lastIndexOf("["));
            quality_data = url.substring(url.lastIndexOf("["));
            String quality_text = quality_data.substring(0, quality_data.indexOf("]"));

            final ArrayList<String> A_FILE_TITLE = new ArrayList<>();
            final ArrayList<String> A_FILE_URI = new ArrayList<>();

            // The checks run from low to high, so the lists are ordered by rising quality; case
            // "1" below takes index 0 as the lowest and case "2" the last entry as the highest.
            if(quality_text.contains("240")){
                A_FILE_TITLE.add("240p (Низкий)");
                A_FILE_URI.add(server+"240p"+mp4);
            }
            if(quality_text.contains("360")){
                A_FILE_TITLE.add("360p (Средний)");
                A_FILE_URI.add(server+"360p"+mp4);
            }
            if(quality_text.contains("480")){
                A_FILE_TITLE.add("480p (Средний)");
                A_FILE_URI.add(server+"480p"+mp4);
            }
            if(quality_text.contains("720")){
                A_FILE_TITLE.add("720p (Высокий)");
                A_FILE_URI.add(server+"720p"+mp4);
            }
            if(quality_text.contains("1080")){
                A_FILE_TITLE.add("1080p (Высокий)");
                A_FILE_URI.add(server+"1080p"+mp4);
            }if(quality_text.contains("1440")){
                A_FILE_TITLE.add("1440p (Высокий)");
                A_FILE_URI.add(server+"1440p"+mp4);
            }
            if(quality_text.contains("2160")){
                A_FILE_TITLE.add("4K (Высокий)");
                A_FILE_URI.add(server+"2160p"+mp4);
            }


            // The stored quality setting chooses the launch: "0" asks the user, "1" picks the
            // lowest and "2" the highest entry; any other value launches nothing.
            switch (Settings.Quality.GetQuality(Onlainfilm.this)){
                case "0":

                    new MaterialDialog.Builder(Onlainfilm.this)
                            .title(R.string.mw_choose_quality)
                            .negativeText(R.string.mw_cancel)
                            .items(A_FILE_TITLE)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // The name is the text after the last slash, e.g. "720p.mp4"
                                    // from "s/v/720p.mp4"; this dialog passes it as the player
                                    // title instead of PLAYER_TITLE.
                                    String fileUri = A_FILE_URI.get(which);
                                    String name = fileUri.substring(fileUri.lastIndexOf("/")).substring(1);
                                    VideoLauncher.Launch(Onlainfilm.this,fileUri,name,null,ID,null);
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Only a single film leaves the activity on cancel; in a
                                    // series the user stays on the list to pick another episode.
                                    // Calling super.onBackPressed skips this class's own
                                    // onBackPressed override.
                                    if (!hasEpisodes && !SERIAL) {
                                        Onlainfilm.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (!hasEpisodes && !SERIAL) {
                                        Onlainfilm.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .show();

                    break;

                case "1":
                    VideoLauncher.Launch(Onlainfilm.this,A_FILE_URI.get(0),PLAYER_TITLE,null,ID,null);
                    break;

                case "2":
                    VideoLauncher.Launch(Onlainfilm.this,A_FILE_URI.get(A_FILE_URI.size() - 1),PLAYER_TITLE,null,ID,null);
                    break;
            }

        } else {
            // Trims one leading and one trailing comma and collapses repeated commas, e.g.
            // ",a.mp4,,,b.mp4," becomes "a.mp4,b.mp4"; this also strips the comma GetIframe
            // appends to every file string.
            if (buffer.startsWith(",")) {
                buffer = buffer.substring(1);
            }
            if (buffer.endsWith(",")) {
                buffer = buffer.substring(0, buffer.length() - 1);
            }
            buffer = buffer.replace(",,,,", ",");
            buffer = buffer.replace(",,,", ",");
            buffer = buffer.replace(",,", ",");

            final String videos = buffer;
            final ArrayList<String> files = new ArrayList<>();
            final ArrayList<String> titles = new ArrayList<>();
            // Only a string that still has "mp4," after trimming holds several files; a lone URL
            // has no comma left and goes straight to the player below.
            if (videos.contains("mp4,")) {
                // The appended comma lets the loop take the last item too: each pass cuts off the
                // text before the first comma and keeps the rest, ending when no comma remains.
                // URLs ending in none of the listed qualities are dropped, and 240p is not listed
                // in this branch.
                String rest = videos + ",";
                int comma = 0;
                while (rest.contains(",")) {
                    comma = rest.indexOf(",");
                    String next = rest.substring(comma + 1);
                    String FILE_URL = rest.substring(0, comma);
                    if (FILE_URL.endsWith("360p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("360p (Низкое)");
                    } else if (FILE_URL.endsWith("480p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("480p (Среднее)");
                    } else if (FILE_URL.endsWith("720p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("720р (Высокое)");
                    } else if (FILE_URL.endsWith("1080p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("1080р (Высокое)");
                    } else if (FILE_URL.endsWith("1440p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("2К (Высокое)");
                    } else if (FILE_URL.endsWith("2160p.mp4")) {
                        files.add(FILE_URL);
                        titles.add("4К (Высокое)");
                    }
                    rest = next;
                }



                // First and last here follow the order of the file string itself, not a sorted
                // order.
                switch (Settings.Quality.GetQuality(Onlainfilm.this)) {
                    case "0":
                        // Unlike the dialog above, this one can be cancelled and has no negative
                        // button; cancelling closes the activity through finish only for a single
                        // film.
                        new MaterialDialog.Builder(Onlainfilm.this)
                                .items(titles)
                                .title(R.string.mw_choose_quality)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        VideoLauncher.Launch(Onlainfilm.this, files.get(which), PLAYER_TITLE, null, ID, null);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (!hasEpisodes && !SERIAL) {
                                            finish();
                                        }
                                    }
                                })
                                .show();

                        break;

                    case "1":
                        VideoLauncher.Launch(Onlainfilm.this, files.get(0), PLAYER_TITLE, null, ID, null);
                        break;

                    case "2":
                        VideoLauncher.Launch(Onlainfilm.this, files.get(files.size() - 1), PLAYER_TITLE, null, ID, null);
                        break;
                }


            } else {

                VideoLauncher.Launch(Onlainfilm.this, videos, PLAYER_TITLE, null, ID, null);
            }
        }
    }

    /**
     * Loads the page at DOMAIN plus the given path and extracts the embedded player's address. A
     * network error, a missing marker or any exception while cutting the text each shows the same
     * toast and closes the activity.
     */
    private void Get(String player) {
        md.setContent(R.string.getting_data);
        md.show();
        Ion.with(Onlainfilm.this)
                .load(String.format("%s%s", DOMAIN, player))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Dismissed before branching so the dialog never lingers; GetIframe shows
                        // it again with new text.
                        if (md.isShowing()) {
                            md.dismiss();
                        }
                        if (e == null) {
                            String response = result.getResult();
                            try {
                                int start_i = response.indexOf("<div class=\"extra-player\"><iframe src=\"");
                                // A marker found at position 0 counts as not found, the same as
                                // -1.
                                if (start_i > 0) {
                                    // skip past the marker up to the iframe address
                                    response = response.substring(start_i + 39);
                                    // If no closing quote follows, indexOf gives -1, substring
                                    // throws, and the catch below handles it.
                                    response = response.substring(0, response.indexOf("\""));
                                    GetIframe(response, player);
                                } else {
                                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

    }


    private void GetIframe(String u, final String referer) {
        // HTML-escaped ampersands must be restored before parsing, or the later parameters would
        // be named "amp;filmid" and not be found.
        u = u.replace("&amp;", "&");
        Uri baseUri = Uri.parse(u);
        String pl = "";
        // pl=1 is detected anywhere in the address, not only as a query parameter.
        if (u.contains("pl=1")) {
            pl = "&pl=1";
        }
        String constructedUrl = String.format(
                "%s://%s%s?filename=%s%s&filmid=%s",
                baseUri.getScheme(),
                baseUri.getHost(),
                baseUri.getPath(),
                baseUri.getQueryParameter("filename"),
                pl,
                baseUri.getQueryParameter("filmid")
        );
        // FILM_ID keys the watched-episode records and the episode IDs, so it must be set before
        // any list item is clicked.
        FILM_ID = baseUri.getQueryParameter("filmid");
        ID = FILM_ID;
        md.setContent(R.string.parsing_data);
        md.show();
        Ion.with(Onlainfilm.this)
                .load(constructedUrl)
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", referer)
                .addHeader("Upgrade-Insecure-Requests", "1")
                .userAgent(AnyHelper.RNDUserAgent(Onlainfilm.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (md.isShowing()) {
                            md.dismiss();
                        }
                        if (e == null) {
                            String response = result.getResult();
                            // The reply decides film or series: "var fileurl" holds a single
                            // film's file string, "var pl" holds the address of a JSON playlist.
                            // The offsets 15 and 10 are the lengths of those markers including the
                            // opening quote.
                            if (response.contains("var fileurl = \"")) {
                                SERIAL = false;
                                String file_url = response.substring(response.indexOf("var fileurl = \"") + 15);
                                // The trailing comma added here is removed again by Files.
                                file_url = file_url.substring(0, file_url.indexOf("\"")) + ",";
                                Files(file_url);
                            } else if (response.contains("var pl = \"")) {
                                SERIAL = true;
                                final String file_url = response.substring(response.indexOf("var pl = \"") + 10);
                                String file_url_final = file_url.substring(0, file_url.indexOf("\""));

                                md.setContent(R.string.parsing_plalist);
                                md.show();
                                // The playlist request sends none of the custom headers or user
                                // agent used for the player page.
                                Ion.with(Onlainfilm.this)
                                        .load(file_url_final)
                                        .asString()
                                        .withResponse()
                                        .setCallback(new FutureCallback<Response<String>>() {
                                            @Override
                                            public void onCompleted(Exception e, Response<String> result) {
                                                if (md.isShowing()) {
                                                    md.dismiss();
                                                }
                                                if (e == null) {
                                                    Playlist(result.getResult());
                                                } else {
                                                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Parses JSON whose top-level "playlist" array lists either seasons, each with its own
     * "playlist", or episodes, each with a "file". Labels count from 1 while watched records use
     * 0-based positions. An empty array makes getJSONObject(0) throw, which ends in the toast and
     * finish below.
     */
    private void Playlist(String json) {
        try {
            JSONObject object = new JSONObject(json);
            array = object.getJSONArray("playlist");
            SEASONS = new ArrayList<>();

            WITH_SEASONS = array.getJSONObject(0).has("playlist");

            for (int x = 0; array.length() > x; x++) {
                if (WITH_SEASONS) {
                    SEASONS.add(String.format("%d - Сезон", x + 1));
                } else {
                    String episode = String.format("%d - Серия", x + 1);
                    // Flat episodes are looked up in the watched store under season "0", the same
                    // key the click handler writes; a watched one gets the eye string as a prefix.
                    if(Sql.Seasons.get("of_"+FILM_ID,Integer.toString(0),Integer.toString(x))){
                        episode = String.format("%s %s",getString(R.string.eye),episode);
                    }
                    SEASONS.add(episode);
                }
            }
            // isSeason must match the kind of list, since the click handler reads it to choose
            // between opening a season and playing.
            if (WITH_SEASONS) {
                setTitle(getString(R.string.mw_choos_season));
                isSeason = true;
            } else {
                setTitle(getString(R.string.mw_choose_episode));
                isSeason = false;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Onlainfilm.this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("onlainfilm_playlist_err", e.getMessage() + " / " + FILM_TITLE);
            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Posts the film title to the site's /load/ path with the fields query and a=2, then takes the
     * first link after the "film-view" marker and passes its href to Get, so the first search
     * result is the one used. The 9 is the length of the "<a href=\"" marker.
     */
    private void Search() {
        md.setContent(R.string.searching);
        md.show();
        IonReset.RemoveCookies(Onlainfilm.this);
        Ion.with(Onlainfilm.this)
                .load("POST", String.format("%s/load/", DOMAIN))
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Origin", DOMAIN)
                .addHeader("Referer", String.format("%s/load/", DOMAIN))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .userAgent(AnyHelper.RNDUserAgent(Onlainfilm.this))
                .setBodyParameter("query", FILM_TITLE)
                .setBodyParameter("a", "2")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (md.isShowing()) {
                            md.dismiss();
                        }
                        if (e == null) {
                            String response = result.getResult();
                            int start_i = response.indexOf("<div class=\"film-view\">");
                            if (start_i > 0) {
                                response = response.substring(start_i);
                                response = response.substring(response.indexOf("<a href=\"") + 9);
                                response = response.substring(0, response.indexOf("\""));
                                Get(response);
                            } else {
                                Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Passes the playback result to VideoLauncher with ID, the key the launch read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode,resultCode,data,ID);
        // In an episode list the counter runs 0 → 1 → 2 → 0, showing the ad with the flag false
        // only on the 0 step, i.e. once every three returns. A single film always shows it with
        // the flag true.
        if(hasEpisodes){
            // Case 1 falls to the else branch and moves to 2; case 2 resets to 0 without showing
            // anything.
            if(RETURNS_SINCE_AD == 0){
                MemoryCache.ShowVideoAd(Onlainfilm.this,false);
                RETURNS_SINCE_AD ++;
            } else if(RETURNS_SINCE_AD == 2){
                RETURNS_SINCE_AD = 0;
            } else {
                RETURNS_SINCE_AD ++;
            }
        } else {
            MemoryCache.ShowVideoAd(Onlainfilm.this,true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme has to be set before super.onCreate and setContentView to take effect; a value
        // containing neither word keeps the theme from the manifest.
        if(Settings.Theme.GetTheme(Onlainfilm.this).contains("White")) {
            setTheme(R.style.AppTheme);
        }else if(Settings.Theme.GetTheme(Onlainfilm.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlainfilm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RETURNS_SINCE_AD = 0;
        DOMAIN = Domain.Onlainfilm(Onlainfilm.this);
        // One indeterminate progress dialog serves all steps; each step changes its text before
        // showing it.
        md = new MaterialDialog.Builder(Onlainfilm.this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        lst = (ListView) findViewById(R.id.onlainfilm_list_view);
        // A click has three outcomes: open a season's episodes, play an episode of a season, or
        // play an entry of a flat list.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (WITH_SEASONS) {
                    if (isSeason) {
                        // The season index is saved before the list is replaced, because
                        // afterwards positions refer to episodes.
                        SELECTED_SEASON = position;
                        ArrayList<String> EPISODES = new ArrayList<>();
                        EPISODE_FILES = new ArrayList<>();
                        try {
                            JSONArray playlist = array.getJSONObject(position).getJSONArray("playlist");
                            for (int j = 0; playlist.length() > j; j++) {
                                EPISODE_FILES.add(playlist.getJSONObject(j).getString("file"));
                                String episode = String.format("%d - Серия", j + 1);
                                if(Sql.Seasons.get("of_"+FILM_ID,Integer.toString(SELECTED_SEASON),Integer.toString(j))){
                                    episode = getResources().getString(R.string.eye)+" "+episode;
                                }
                                EPISODES.add(episode);
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Onlainfilm.this,
                                    android.R.layout.simple_list_item_1, EPISODES);
                            lst.setAdapter(adapter);
                            setTitle(R.string.mw_choose_episode);
                            isSeason = false;
                            // Setting hasEpisodes makes back and up return to the season list
                            // instead of closing.
                            hasEpisodes = true;
                        } catch (Exception e) {
                            // On failure the adapter and the flags stay as they were, so the
                            // season list remains usable.
                            Toast.makeText(Onlainfilm.this, R.string.error_while_getting_episodes, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        String URL = EPISODE_FILES.get(position);
                        // PLAYER_TITLE and ID are set before Files runs, since Files and its
                        // quality dialog read both when launching.
                        PLAYER_TITLE = String.format("%s (%dx%d)", FILM_TITLE, SELECTED_SEASON + 1, position + 1);
                        // ID example: film id 123, season 0, position 4 give "of_123s0e4".
                        ID = String.format("of_%ss%de%d", FILM_ID, SELECTED_SEASON, position);
                        Files(URL);
                        // The watched mark is stored once, and the row label is changed in place
                        // so the list does not need rebuilding.
                        if(!Sql.Seasons.get("of_"+FILM_ID,Integer.toString(SELECTED_SEASON),Integer.toString(position))){
                            Sql.Seasons.set("of_"+FILM_ID,Integer.toString(SELECTED_SEASON),Integer.toString(position));
                        }
                        // The cast works because an AppCompat activity inflates the TextView of
                        // simple_list_item_1 as AppCompatTextView.
                        AppCompatTextView textView = (AppCompatTextView) view;
                        // The prefix check keeps repeated clicks from adding a second eye mark.
                        if(!textView.getText().toString().startsWith(getString(R.string.eye))) {
                            textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                        }
                    }
                } else {
                    // In a flat list PLAYER_TITLE keeps the film title and SELECTED_SEASON is not
                    // used.
                    try {
                        // Flat lists always use season 0 in the ID and in the watched records.
                        ID = String.format("of_%ss%de%d", FILM_ID, 0, position);
                        if(!Sql.Seasons.get("of_"+FILM_ID,Integer.toString(0),Integer.toString(position))){
                            Sql.Seasons.set("of_"+FILM_ID,Integer.toString(0),Integer.toString(position));
                        }
                        AppCompatTextView textView = (AppCompatTextView) view;
                        if(!textView.getText().toString().startsWith(getString(R.string.eye))) {
                            textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                        }
                        JSONObject json = array.getJSONObject(position);
                        String URL = json.getString("file");
                        Files(URL);
                    } catch (Exception e) {
                        Toast.makeText(Onlainfilm.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Starts with empty data and the flags cleared, so navigation before the playlist arrives
        // simply leaves the activity.
        SEASONS = new ArrayList<>();
        array = new JSONArray();
        WITH_SEASONS = false;
        hasEpisodes = false;
        isSeason = false;

        // The intent must carry the title under "ru"; with a "live" extra, "u" holds the page path
        // and the search step is skipped.
        FILM_TITLE = getIntent().getExtras().getString("ru");
        PLAYER_TITLE = FILM_TITLE;
        getSupportActionBar().setSubtitle(FILM_TITLE);
        setTitle(getString(R.string.video_from_onlainfilm));

        if (getIntent().hasExtra("live")) {
            Get(getIntent().getExtras().getString("u"));
        } else {
            Search();
        }

    }

    /**
     * Behaves like onBackPressed; returning true tells the framework the up action has been
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Outside a season's episodes, up closes the activity, including for flat lists, where
        // hasEpisodes stays false.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Onlainfilm.this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            isSeason = true;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Inside a season's episodes, back rebuilds the season list from SEASONS and resets the
        // flags, so the next click opens a season again.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Onlainfilm.this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            isSeason = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ads are loaded on every start, so they are ready for the calls in onActivityResult.
        MemoryCache.loadAds(this);
    }

}
