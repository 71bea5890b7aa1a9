/*
 * Looks up a title and year on the m.filmix.cc mobile site and turns the result into a playable
 * video link handed to VideoLauncher. Each step is an asynchronous OkHttp call whose callback
 * starts the next one. The search page yields a movie id and page link, that page yields a
 * meta_key and cookies, and a POST to the player_data API returns JSON with a map of translation
 * names to encoded links. A movie link goes straight to quality choice, while a series link is
 * fetched again and its decoded playlist fills a ListView with seasons or episodes. The flags
 * isSeason, isEpisode, hasSeasons and hasEpisodes record which list is showing and steer item
 * clicks, back and up navigation, and whether a cancelled dialog closes the screen.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Extensions.FilmixDecoder;
import ru.talrolor.kino.hd.Extensions.Unicode;
import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Filmix extends AppCompatActivity {
    /**
     * One client serves every request in the chain; calls are enqueued, so their callbacks run on
     * OkHttp worker threads and UI work goes back through runOnUiThread.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Gson json = new Gson();
    /**
     * Title and year joined by a space in onCreate and appended to the search URL by PostIt.
     */
    private String SEARCH_WORD;
    /**
     * Site id of the found movie, set in GetPlaylist; it keys the saved-voice settings and the
     * watched-episode records.
     */
    private String FilmID;
    private ListView lst;
    RelativeLayout loading;
    /**
     * True once a series is in use; while false, back, up, a cancelled quality dialog and a
     * returning player all close the activity.
     */
    private boolean hasEpisodes = false;
    /**
     * hasSeasons marks a playlist with a seasons level, so back from episodes returns to seasons;
     * isSeason and isEpisode tell the list click handler which level is shown.
     */
    private boolean hasSeasons = false;
    private boolean isSeason = false;
    private boolean isEpisode = false;
    private boolean isSerial = false;
    /**
     * Decides in onPrepareOptionsMenu whether the reset item is visible.
     */
    private boolean hasSavedTranslations = false;
    private boolean firsSearch = false;
    /**
     * Parallel lists: A_TITLE holds translation names and A_URL holds the decoded link at the same
     * index.
     */
    private ArrayList<String> A_TITLE;
    /**
     * Parallel lists of quality labels and video URLs built by FileChooser, in rising quality
     * order.
     */
    private ArrayList<String> A_FILE_TITLE;
    private ArrayList<String> A_FILE_URI;
    /**
     * Parallel lists of episode titles and file links for the episode list on screen; a click
     * position indexes both.
     */
    private ArrayList<String> A_EPISODE_TITLE;
    private ArrayList<String> A_EPISODE_URI;
    /**
     * Season titles are kept so back and up can rebuild the season list without parsing again.
     */
    private ArrayList<String> A_SEASON_TITLE;
    private ArrayList<String> A_URL;
    private Integer SelectedVoice;
    /**
     * Key passed to VideoLauncher: f_ plus the film id, extended with season and episode for
     * series. It is static, so onCreate resets it and CHECKED_SEASON for each new screen.
     */
    private static String ID;
    private String TITLE;
    private String YEAR;
    /**
     * Position of the chosen season as a string; empty for series without seasons.
     */
    private static String CHECKED_SEASON;
    /**
     * Series playlist parsed by ProcessSerial; the season click handler reads episodes from it.
     */
    Arrays.RootObject playlist;

    public void FileChooser(final String Uri) {
        A_FILE_TITLE = new ArrayList<>();
        A_FILE_URI = new ArrayList<>();
        String link = Uri.substring(0, Uri.lastIndexOf("["));
        String s = Uri.substring(Uri.lastIndexOf("["));
        // qualities keeps the opening bracket but stops before the closing one; only contains
        // checks follow, so the bracket has no effect.
        String qualities = s.substring(0, s.indexOf("]"));

        // The checks run from lowest to highest, so index 0 is the lowest available quality and
        // the last index is the highest.
        if (qualities.contains("360")) {
            A_FILE_TITLE.add("360p (Средний)");
            A_FILE_URI.add(link + "360.mp4");
        }

        if (qualities.contains("480")) {
            A_FILE_TITLE.add("480p (Средний)");
            A_FILE_URI.add(link + "480.mp4");
        }

        if (qualities.contains("720")) {
            A_FILE_TITLE.add("720p (Высокий)");
            A_FILE_URI.add(link + "720.mp4");
        }

        if (qualities.contains("1080")) {
            A_FILE_TITLE.add("1080p (Высокий)");
            A_FILE_URI.add(link + "1080.mp4");
        }

        if (qualities.contains("1440")) {
            A_FILE_TITLE.add("1440p (Высокий)");
            A_FILE_URI.add(link + "1440.mp4");
        }

        if (qualities.contains("2160")) {
            A_FILE_TITLE.add("2160p (Высокий)");
            A_FILE_URI.add(link + "2160.mp4");
        }

        // Setting 0 asks the user, 1 takes the lowest and 2 the highest quality; any other value
        // launches nothing.
        switch (Settings.Quality.GetQuality(this)) {
            case "0":
                new MaterialDialog.Builder(this).title(R.string.mw_choose_quality).negativeText(R.string.mw_cancel)
                    .items(A_FILE_TITLE).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            String Uri = A_FILE_URI.get(which);
                            // The file name is the text after the last slash, for example
                            // a_480.mp4.
                            String fileName = Uri.substring(Uri.lastIndexOf("/")).substring(1);
                            VideoLauncher.Launch(Filmix.this, Uri, fileName, null, ID, null);
                        }
                    }).cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel leaves the screen only outside an episode list; inside one,
                            // the user stays on the list to pick again.
                            if (!hasEpisodes) {
                                Filmix.super.onBackPressed();
                            }
                        }
                    }).cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!hasEpisodes) {
                                Filmix.super.onBackPressed();
                            }
                        }
                    }).cancelable(false).show();
                break;
            case "1":
                String fileUri = A_FILE_URI.get(0);
                String fileName = fileUri.substring(fileUri.lastIndexOf("/")).substring(1);
                VideoLauncher.Launch(Filmix.this, fileUri, fileName, null, ID, null);
                break;
            case "2":
                fileUri = A_FILE_URI.get(A_FILE_URI.size() - 1);
                fileName = fileUri.substring(fileUri.lastIndexOf("/")).substring(1);
                VideoLauncher.Launch(Filmix.this, fileUri, fileName, null, ID, null);
                break;
        }
    }

    /**
     * Shows the not-found toast and leaves the screen; runOnUiThread lets network callbacks on
     * worker threads call it.
     */
    private void showNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Filmix.super.onBackPressed();
            }
        });
    }

    /**
     * Takes the search result HTML and uses the first id="movie- entry. No match, or a failed
     * substring on a malformed page, ends the screen with the not-found toast.
     */
    public void FindIt(final String content) {
        try {
            if (!content.contains("id=\"movie-")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            } else {
                String id;
                // The offset 10 is the length of id="movie-, so rest starts at the id. The href that
                // follows that id is the page URL passed on to GetKey.
                String rest = content.substring(content.indexOf("id=\"movie-") + 10);
                int idEnd = rest.indexOf("\"");
                id = rest.substring(0, idEnd);
                rest = rest.substring(idEnd);
                // The offset 6 is the length of href=", so the link starts after its opening quote
                // and ends at the next quote.
                rest = rest.substring(rest.indexOf("href=\"") + 6);
                GetKey(rest.substring(0, rest.indexOf("\"")), id);
            }
        } catch (Exception ex) {
            Log.e("ex", "FindIt", ex);
            showNotFound();
        }
    }

    /**
     * Loads the movie page to collect the meta_key and the cookies the site sets. It then passes
     * both to GetPlaylist, with the page link as the Referer.
     */
    public void GetKey(String Link, final String id) {
        Request request = new Request.Builder()
                .url(Link)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response closes its body and leaves the screen; on success, reading
                // the body with string() consumes it.
                if (response.isSuccessful()) {
                    try {
                        String page = response.body().string();
                        // The page must contain meta_key = ['first', 'second']; the offset 13
                        // skips the prefix and the offset 4 skips "', '", so the second quoted
                        // value is kept. If the marker is missing, indexOf gives -1, substring
                        // throws, and the screen closes with the not-found toast.
                        String metaKey = page.substring(page.indexOf("meta_key = ['")).substring(13);
                        metaKey = metaKey.substring(metaKey.indexOf("', '")).substring(4);
                        metaKey = metaKey.substring(0, metaKey.indexOf("'"));
                        final Headers headers = response.headers();
                        String cookie = "";
                        // The name=value part of each Set-Cookie value is joined with "; " into
                        // this string.
                        for (String setCookie : headers.values("Set-Cookie")) {
                            // Example: the values sid=a; path=/ and t=b; HttpOnly give sid=a; t=b.
                            cookie = cookie + (cookie.isEmpty() ? "" : "; ") + setCookie.split(";")[0];
                        }

                        // This runs on the OkHttp worker thread; GetPlaylist only enqueues another
                        // call, so it needs no UI thread.
                        GetPlaylist(id, metaKey, cookie, Link);
                    } catch (Exception ex) {
                        showNotFound();
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the film id to the player_data API with the page's cookie, the Referer and ajax-style
     * headers, then hands the JSON text to onPlaylistLoaded on the UI thread. It also sets FilmID
     * and the base ID used for the player and the saved settings.
     */
    public void GetPlaylist(String id, String key, String cookie, String Referer) {
        FilmID = id;
        ID = "f_" + FilmID;
        RequestBody formBody = new FormBody.Builder()
                .add("post_id", id)
                .add("showfull", "true")
                .build();
        // The post(formBody) call replaces the empty body set by method("POST", ...), so the form
        // fields post_id and showfull are what is sent.
        Request request = new Request.Builder()
                .url("https://m.filmix.cc/api/movies/player_data")
                .addHeader("Referer", Referer)
                .addHeader("Cookie", cookie)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Host", "m.filmix.cc")
                .addHeader("Origin", "https://m.filmix.cc")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("X-Compress", "null")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String content = response.body().string();
                        // onPlaylistLoaded builds dialogs and touches views, so it runs on the UI
                        // thread; any parse exception there takes the not-found path.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onPlaylistLoaded(content);
                                } catch (Exception ex) {
                                    showNotFound();
                                }
                            }
                        });
                    } catch (IOException ex) {
                        showNotFound();
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the series playlist from a translation link, decodes the body with
     * FilmixDecoder.HTML5, and passes the JSON to ProcessSerial on the UI thread.
     */
    public void GetSerial(String Link) {
        Request request = new Request.Builder()
                .url(Link)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String content = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ProcessSerial(FilmixDecoder.HTML5(content));
                                } catch (Exception ex) {
                                    showNotFound();
                                }
                            }
                        });
                    } catch (IOException ex) {
                        showNotFound();
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * First step of the chain: requests the search page for SEARCH_WORD and hands its HTML to
     * FindIt on the UI thread.
     */
    public void PostIt() {
        // MemoryCache.loadAds runs before the search request goes out.
        MemoryCache.loadAds(this);
        Request request = new Request.Builder()
                .url("https://m.filmix.cc/search/" + SEARCH_WORD)
                .addHeader("Host", "m.filmix.cc")
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String content;
                    try {
                        // Reading the body can throw; on failure the screen closes and content is
                        // never used.
                        content = response.body().string();
                    } catch (IOException ex) {
                        showNotFound();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // FindIt catches its own parse failures and shows the not-found
                                // toast itself.
                                FindIt(content);
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the decoded series JSON and fills the list with seasons when entries nest a second
     * playlist level, or with episodes otherwise. The loading view is hidden first because the
     * list takes its place.
     */
    public void ProcessSerial(String playlistJson) {
        loading.setVisibility(View.GONE);
        A_SEASON_TITLE = new ArrayList<>();
        playlist = json.fromJson(playlistJson, Arrays.RootObject.class);
        hasEpisodes = true;

        try {
            // Throws when the playlist has no nested seasons level
            String s = playlist.playlist.get(0).playlist.get(0).comment;
            // When the probe succeeds, hasEpisodes goes back to false, so back from the season
            // list closes the screen.
            setTitle(R.string.mw_choos_season);
            isSeason = true;
            hasSeasons = true;
            hasEpisodes = false;
        } catch (Exception ex) {
            // An empty or flat playlist lands here and shows as one episode list; hasEpisodes
            // stays true and hasSeasons false, so back closes the screen while a cancelled quality
            // dialog keeps the list.
            setTitle(R.string.mw_choose_episode);
            isEpisode = true;
            isSeason = false;
            hasSeasons = false;
        }

        if (isEpisode) {
            A_EPISODE_TITLE = new ArrayList<>();
            A_EPISODE_URI = new ArrayList<>();
            // Each top-level entry is an episode: its comment is the title, and its file is the
            // link passed to FileChooser on click.
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_EPISODE_TITLE.add(playlist.playlist.get(i).comment);
                A_EPISODE_URI.add(playlist.playlist.get(i).file);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
            lst.setAdapter(adapter);
        }

        if (isSeason) {
            // Each top-level entry is a season; its nested playlist is read when that season is
            // clicked.
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_SEASON_TITLE.add(playlist.playlist.get(i).comment);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
        }
    }

    /**
     * On return from the player, VideoLauncher gets the result with the current ID. For a movie or
     * the season list the activity then finishes; in an episode list it stays open for the next
     * pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (!hasEpisodes) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Static fields outlive the previous screen, so they are cleared here before a new lookup.
        ID = "";
        CHECKED_SEASON = "";

        loading = (RelativeLayout) findViewById(R.id.filmix_loading);
        lst = (ListView) findViewById(R.id.filmix_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In season mode a click builds that season's episode list; in episode mode it
                // plays the clicked episode.
                if (isSeason) {
                    CHECKED_SEASON = Integer.toString(position);
                    A_EPISODE_TITLE = new ArrayList<>();
                    A_EPISODE_URI = new ArrayList<>();

                    for (int i = 0; i < playlist.playlist.get(position).playlist.size(); i++) {
                        String episodeTitle=playlist.playlist.get(position).playlist.get(i).comment;
                        // Sql.Seasons.get reports whether this film, season and episode index were
                        // marked before; marked episodes get the eye string as a prefix.
                        if (Sql.Seasons.get("f_" + FilmID, CHECKED_SEASON, Integer.toString(i))) {
                            episodeTitle = getResources().getString(R.string.eye) + " " + episodeTitle;
                        }
                        A_EPISODE_TITLE.add(episodeTitle);
                        A_EPISODE_URI.add(playlist.playlist.get(position).playlist.get(i).file);
                    }
                    // Switching to episode mode with hasEpisodes true makes back return to the
                    // season list.
                    isSeason = false;
                    hasEpisodes = true;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Filmix.this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
                    lst.setAdapter(adapter);
                    isEpisode = true;
                    setTitle(R.string.mw_choose_episode);
                } else if (isEpisode) {
                    // Example: film 123, season position 1 and episode 4 give f_123s1e4; a series
                    // without seasons has an empty CHECKED_SEASON and gives f_123se4.
                    ID = "f_" + FilmID + "s" + CHECKED_SEASON + "e" + position;
                    FileChooser(A_EPISODE_URI.get(position));
                    hasEpisodes = true;
                    // Marks the episode with the same film, season and index keys that the season
                    // click handler reads for the eye prefix.
                    Sql.Seasons.set("f_" + FilmID, CHECKED_SEASON, Integer.toString(position));
                }
            }
        });

        // The extras t and y carry the title and year; they form the search text, and PostIt
        // starts the request chain.
        TITLE = getIntent().getExtras().getString("t");
        YEAR = getIntent().getExtras().getString("y");
        SEARCH_WORD = TITLE + " " + YEAR;
        setTitle(TITLE);
        PostIt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The reset item sets hasFilmixVoices to false for this film, which onPlaylistLoaded
        // checks before deciding whether to offer the voice dialog. Rebuilding the menu then hides
        // the item.
        if (id == R.id.action_filmix_default_translations) {
            hasSavedTranslations=false;
            Settings.hasFilmixVoices.Set(this,false,FilmID);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the translation map from the player_data JSON. Each name under html5 is converted with
     * Unicode.toUTF, and each link is decoded with FilmixDecoder.HTML5. A saved voice or a single
     * translation is used at once; otherwise a dialog lets the user pick. Series links go to
     * GetSerial and movie links go to FileChooser.
     */
    public void onPlaylistLoaded(String content){
        A_URL = new ArrayList<>();
        A_TITLE = new ArrayList<>();

        if (content.contains("\"html5\":{")) {
            // A translations.pl value of no marks a movie; any other value is treated as a series.
            if (json.fromJson(content, Arrays.Filmix.FilmixPages.FilmixPlayers.class).message.translations.pl.equals("no")) {
                isSerial = false;
            } else {
                isSerial = true;
            }

            // substring(10) skips the 9 characters of "html5":{ and the opening quote of the first
            // name; the cut at the first } keeps only the pairs of the html5 object.
            String pairs = content.substring(content.indexOf("\"html5\":{")).substring(10);
            pairs = pairs.substring(0, pairs.indexOf("}"));
            // Appending ," gives the last pair the same separator as the others, so the loop also
            // reads it and then ends with pairs empty.
            pairs = pairs + ",\"";

            String name,link;
            // Each pass reads "name":"link", and the 3 skipped characters are ":" between name and
            // link or "," between pairs. Example: pairs = Eng":"X",\" gives name = Eng and link =
            // HTML5("X").
            while (pairs.contains(",\"")) {
                int o = pairs.indexOf("\"");
                String s = pairs.substring(o);
                s = s.substring(3);
                name = Unicode.toUTF(pairs.substring(0, o));
                A_TITLE.add(name);

                o = s.indexOf("\"");
                pairs = s.substring(o);
                link = FilmixDecoder.HTML5(s.substring(0, o));
                A_URL.add(link);
                pairs = pairs.substring(3);
            }

            // With a saved voice, the index from FilmixChoosedVoice picks the link, and the reset
            // menu item is shown.
            if (Settings.hasFilmixVoices.Get(Filmix.this, FilmID)) {
                hasSavedTranslations = true;
                invalidateOptionsMenu();
                link = A_URL.get(Settings.FilmixChoosedVoice.Get(Filmix.this, FilmID));
                if (isSerial) {
                    GetSerial(link);
                } else {
                    FileChooser(link);
                }
            } else {
                hasSavedTranslations = false;

                if (A_TITLE.size() > 1) {
                    if (isSerial) {
                        // For series the dialog offers a checkbox; when it is ticked, the chosen
                        // index is stored for this film.
                        new MaterialDialog.Builder(Filmix.this).title(R.string.mw_choose_voice).negativeText(R.string.mw_cancel)
                            .items(A_TITLE).checkBoxPromptRes(R.string.filmix_rememb_choosed, false, null)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    SelectedVoice = which;
                                    if (dialog.isPromptCheckBoxChecked()) {
                                        Settings.FilmixChoosedVoice.Set(Filmix.this, SelectedVoice, FilmID);
                                    }
                                    GetSerial(A_URL.get(which));
                                }
                            }).cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the voice choice closes the screen, since nothing
                                    // else is shown yet.
                                    Filmix.super.onBackPressed();
                                }
                            }).cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Filmix.super.onBackPressed();
                                }
                            }).cancelable(false).show();
                    } else {
                        new MaterialDialog.Builder(Filmix.this).title(R.string.mw_choose_voice).negativeText(R.string.mw_cancel)
                            .items(A_TITLE).itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    FileChooser(A_URL.get(which));
                                }
                            }).cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Filmix.super.onBackPressed();
                                }
                            }).cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Filmix.super.onBackPressed();
                                }
                            }).cancelable(false).show();
                    }
                } else {
                    // There is only one translation, so no dialog is needed.
                    link = A_URL.get(0);
                    if (isSerial) {
                        GetSerial(link);
                    } else {
                        FileChooser(link);
                    }
                }
            }
        } else {
            // Without an html5 object there is nothing to play; this block runs at once because
            // the method is already on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Filmix.super.onBackPressed();
                }
            });

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 of the filmix menu is shown only while a saved translation is in use.
        if (hasSavedTranslations) {
            menu.getItem(0).setVisible(true);
        }else{
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else {
            super.onBackPressed();
        }
        return true;
    }
}
