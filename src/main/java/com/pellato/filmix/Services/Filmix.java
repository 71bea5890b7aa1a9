/*
 * Turns a video page URL into playable stream URLs and hands them to a player. onCreate takes the
 * numeric id from the URL and calls GetKey, which fetches the page and passes its header values to
 * GetPlaylist; GetPlaylist posts for player data, and onPlaylistLoaded decodes each translation
 * and picks one from a saved index, a dialog or the only entry. Films go straight to FileChooser,
 * while serials go through GetSerial and ProcessSerial, which fill the ListView with seasons or
 * episodes. List taps, the back key and the up button move between those levels through the shared
 * isSeason, isEpisode, hasSeasons and hasEpisodes flags. FileChooser picks a quality, builds the
 * episode queue in TOTAL_EPISODES and TOTAL_TITLES, and launches playback; onActivityResult
 * handles the return and paces interstitial ads.
 */
package com.pellato.filmix.Services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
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
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.gson.Gson;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Uppod;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Widgets.IMAActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Filmix extends AppCompatActivity {

    /**
     * Loading overlay; ProcessSerial hides it once a serial playlist has been parsed.
     */
    RelativeLayout loading;
    private String SEARCH_WORD;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    /**
     * Assigned in onCreate to this activity.
     */
    Context context;
    /**
     * One client shared by the page, player-data and serial-playlist requests; every request is
     * enqueued, so callbacks arrive on OkHttp worker threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Queue of episode stream URIs from the tapped episode to the end of the current list, passed
     * to the player; onCreate sets it to null and it is only filled when FileChooser gets a
     * non-negative episode index.
     */
    private Uri[] TOTAL_EPISODES;
    /**
     * Display titles parallel to TOTAL_EPISODES, in the form "TITLE (SxE)".
     */
    private String[] TOTAL_TITLES;
    /**
     * TITLE comes from the "t" intent extra; FilmID is the numeric id, set in GetPlaylist before
     * any list or menu code reads it.
     */
    private String YEAR, TITLE, FilmID;
    /**
     * Index of the tapped season as a decimal string, or "" when the playlist has no season level;
     * it is static, so onCreate resets it for each new activity instance.
     */
    private static String CHECKED_SEASON;
    /**
     * A_URL and A_TITLE hold decoded translation URLs and their names at matching indexes;
     * A_FILE_TITLE and A_FILE_URI are the quality choices; A_EPISODE_TITLE and A_EPISODE_URI are
     * parallel per-episode lists.
     */
    private ArrayList<String> A_URL, A_TITLE, A_FILE_TITLE, A_FILE_URI, A_SEASON_TITLE, A_EPISODE_TITLE, A_EPISODE_URI;
    private ListView lst;
    /**
     * Navigation state: isSeason or isEpisode says what the list currently shows, hasSeasons marks
     * a two-level serial, and hasEpisodes makes back navigation step out of an episode list
     * instead of closing the activity.
     */
    private boolean hasEpisodes = false,
            hasSeasons = false,
            isSeason = false,
            isEpisode = false,
            isSerial = false,
            hasSavedTranslations = false,
            firsSearch = false;
    private Gson json = new Gson();
    /**
     * Gson-parsed serial playlist; for multi-season serials each top-level entry carries its own
     * nested playlist of episodes.
     */
    Arrays.RootObject playlist;
    /**
     * Index of the translation picked in the serial dialog; it is stored only when the remember
     * checkbox is ticked.
     */
    private Integer SelectedVoice;
    /**
     * Watch id handed to the player: "f_<id>" for a film and "f_<id>s<season>e<episode>" for an
     * episode; static, so onCreate resets it.
     */
    private static String ID;
    /**
     * Counts player returns in episode lists, cycling 0, 1, 2, so an ad appears on every third
     * return.
     */
    private int RETURNS_SINCE_AD=0;

    /**
     * Looks up an installed package and its installer; every branch, including the exception path,
     * returns true.
     */
    private boolean Package() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
            if (getPackageManager().getInstallerPackageName(info.packageName).equals("com.android.vending")) {
                if (info != null) {
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception x) {
            return true;
        }
    }

    /**
     * Parses a stream URL whose last bracket group lists available qualities, then plays one. For
     * "a/b_[480,720]", u is "a/b_" and qualities is "[480,720", giving 480p and 720p with URIs
     * "a/b_480.mp4" and "a/b_720.mp4". episodeIndex is -1 for films, or the tapped row for
     * episodes.
     */
    public void FileChooser(String url, final int episodeIndex){
        try{
            A_FILE_TITLE = new ArrayList<>();
            A_FILE_URI = new ArrayList<>();
            // With no "[" in the URL, lastIndexOf returns -1 and substring throws; the catch at
            // the end shows a toast and finishes.
            String u = url.substring(0, url.lastIndexOf("["));
            String q = url.substring(url.lastIndexOf("["));
            String qualities = q.substring(0, q.indexOf("]"));
            // File suffixes kept parallel to A_FILE_TITLE and A_FILE_URI, so one position indexes
            // all three.
            final ArrayList<String> endings = new ArrayList<>();

            // Checks run from lowest to highest resolution, so the lists end up in ascending
            // order; cases "1" and "2" below depend on that order.
            if (qualities.contains("360")) {
                A_FILE_TITLE.add("360p (Средний)");
                A_FILE_URI.add(u+"360.mp4");
                endings.add("360.mp4");
            }
            if (qualities.contains("480")) {
                A_FILE_TITLE.add("480p (Средний)");
                A_FILE_URI.add(u+"480.mp4");
                endings.add("480.mp4");
            }
            if (qualities.contains("720")) {
                A_FILE_TITLE.add("720p (Высокий)");
                A_FILE_URI.add(u+"720.mp4");
                endings.add("720.mp4");
            }
            if (qualities.contains("1080")) {
                A_FILE_TITLE.add("1080p (Высокий)");
                A_FILE_URI.add(u+"1080.mp4");
                endings.add("1080.mp4");
            }
            if (qualities.contains("1440")) {
                A_FILE_TITLE.add("1440p (Высокий)");
                A_FILE_URI.add(u+"1440.mp4");
                endings.add("1440.mp4");
            }
            if (qualities.contains("2160")) {
                A_FILE_TITLE.add("2160p (Высокий)");
                A_FILE_URI.add(u+"2160.mp4");
                endings.add("2160.mp4");
            }
            // Quality setting: "0" asks the user, "1" takes the first (lowest) entry and "2" takes
            // the last (highest); any other value launches nothing.
            switch (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(this)) {
                case "0":
                    new MaterialDialog.Builder(this)
                            .title(R.string.mw_choose_quality)
                            .negativeText(R.string.mw_cancel)
                            .items(A_FILE_TITLE)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    final String mUrl = A_FILE_URI.get(position);
                                    // The title is the file name after the last slash;
                                    // substring(1) drops the slash itself.
                                    final String mTitle = mUrl.substring(mUrl.lastIndexOf("/")).substring(1);
                                    // Only episode playback builds a queue; for films
                                    // TOTAL_EPISODES and TOTAL_TITLES keep whatever they already
                                    // held.
                                    if (episodeIndex >= 0) {
                                        String ending = endings.get(position);
                                        ArrayList<Uri> episodeUris = new ArrayList<>();
                                        ArrayList<String> episodeTitles = new ArrayList<>();
                                        // Season numbers shown are 1-based and a flat episode list
                                        // counts as season 1. For CHECKED_SEASON "2" and
                                        // episodeIndex 4, the titles read "TITLE (3x5)", "TITLE
                                        // (3x6)" and so on.
                                        int num = 0, seasonNumber = CHECKED_SEASON.isEmpty() ? 0 : Integer.parseInt(CHECKED_SEASON);
                                        seasonNumber = seasonNumber + 1;
                                        // Walks from the tapped episode to the end of the list, so
                                        // the player can continue through the rest of the season.
                                        while (episodeIndex + num < A_EPISODE_URI.size()) {
                                            String u = A_EPISODE_URI.get(episodeIndex + num);
                                            String url = u.substring(0, u.lastIndexOf("["));

                                            // Uses the chosen quality when this episode's bracket
                                            // list mentions its digits ("720.mp4" becomes "720");
                                            // otherwise it falls back to the 480 file.
                                            if (u.contains(ending.replace(".mp4", ""))) {
                                                url = url + ending+"";
                                            } else {
                                                url = url + "480.mp4";
                                            }

                                            episodeUris.add(Uri.parse(url));
                                            // The arrays are rebuilt on every pass, so after the
                                            // loop they hold the whole queue.
                                            TOTAL_EPISODES = new Uri[episodeUris.size()];
                                            TOTAL_EPISODES = episodeUris.toArray(TOTAL_EPISODES);
                                            episodeTitles.add(TITLE + " (" + seasonNumber + "x" + (episodeIndex + (num+1)) + ")");
                                            TOTAL_TITLES = new String[episodeTitles.size()];
                                            TOTAL_TITLES = episodeTitles.toArray(TOTAL_TITLES);
                                            num++;
                                        }
                                    }

                                    // When Package() is false the ad activity runs first under
                                    // request code 0xff; it returns the "t", "u" and "id" extras
                                    // that onActivityResult uses to launch the player.
                                    if (!Package()) {
                                            Intent a = new Intent(Filmix.this, IMAActivity.class);
                                            a.putExtra("t", mTitle);
                                            a.putExtra("u", mUrl);
                                            a.putExtra("id", ID);
                                            startActivityForResult(a, 0xff);
                                    } else {
                                        VideoLauncher.Launch(Filmix.this, mUrl, mTitle, TOTAL_EPISODES, ID, TOTAL_TITLES);
                                    }
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Inside an episode list, cancelling keeps the user on the
                                    // list to pick another episode; for a film there is nothing
                                    // behind the dialog, so the activity is left.
                                    if (!hasEpisodes) {
                                        Filmix.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (!hasEpisodes) {
                                        Filmix.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .show();
                    break;
                case "1":
                    // Takes the lowest listed quality; if no quality matched, get(0) throws and
                    // the catch finishes the activity.
                    final String mUrl = A_FILE_URI.get(0);
                    final String mTitle = mUrl.substring(mUrl.lastIndexOf("/")).substring(1);
                    // The suffix of the chosen URL becomes the preferred quality for the rest of
                    // the episode queue; "480.mp4" is the default when no suffix matches.
                    String ending = "480.mp4";
                    if (mUrl.endsWith("360.mp4")) {
                        ending = "360.mp4";
                    } else if (mUrl.endsWith("480.mp4")) {
                        ending = "480.mp4";
                    } else if (mUrl.endsWith("720.mp4")) {
                        ending = "720.mp4";
                    } else if (mUrl.endsWith("1080.mp4")) {
                        ending = "1080.mp4";
                    } else if (mUrl.endsWith("1440.mp4")) {
                        ending = "1440.mp4";
                    } else if (mUrl.endsWith("2160.mp4")) {
                        ending = "2160.mp4";
                    }
                    // Builds the same episode queue as the dialog branch, using the suffix found
                    // above.
                    if (episodeIndex >= 0) {
                        ArrayList<Uri> episodeUris = new ArrayList<>();
                        ArrayList<String> episodeTitles = new ArrayList<>();
                        int num = 0, seasonNumber = CHECKED_SEASON.isEmpty() ? 0 : Integer.parseInt(CHECKED_SEASON);
                        seasonNumber = seasonNumber + 1;
                        while (episodeIndex + num < A_EPISODE_URI.size()) {
                            String episode = A_EPISODE_URI.get(episodeIndex + num);
                            String episodeUrl = episode.substring(0, episode.lastIndexOf("["));

                            if (episode.contains(ending.replace(".mp4", ""))) {
                                episodeUrl = episodeUrl + ending+"";
                            } else {
                                episodeUrl = episodeUrl + "480.mp4";
                            }

                            episodeUris.add(Uri.parse(episodeUrl));
                            TOTAL_EPISODES = new Uri[episodeUris.size()];
                            TOTAL_EPISODES = episodeUris.toArray(TOTAL_EPISODES);
                            episodeTitles.add(TITLE + " (" + seasonNumber + "x" + (episodeIndex + (num+1)) + ")");
                            TOTAL_TITLES = new String[episodeTitles.size()];
                            TOTAL_TITLES = episodeTitles.toArray(TOTAL_TITLES);
                            num++;
                        }
                    }

                    if (!Package()){
                            Intent a = new Intent(Filmix.this, IMAActivity.class);
                            a.putExtra("t", mTitle);
                            a.putExtra("u", mUrl);
                            a.putExtra("id", ID);
                            startActivityForResult(a, 0xff);
                    } else {
                        VideoLauncher.Launch(Filmix.this, mUrl, mTitle, TOTAL_EPISODES, ID, TOTAL_TITLES);
                    }
                    break;
                case "2":
                    // Takes the last and therefore highest listed quality.
                    final String ManualUrl = A_FILE_URI.get(A_FILE_URI.size()-1);
                    final String ManualTitle = ManualUrl.substring(ManualUrl.lastIndexOf("/")).substring(1);
                    // Same suffix detection as case "1", applied to the highest-quality URL.
                    String ManualEnding = "480.mp4";
                    if (ManualUrl.endsWith("360.mp4")) {
                        ManualEnding = "360.mp4";
                    } else if (ManualUrl.endsWith("480.mp4")) {
                        ManualEnding = "480.mp4";
                    } else if (ManualUrl.endsWith("720.mp4")) {
                        ManualEnding = "720.mp4";
                    } else if (ManualUrl.endsWith("1080.mp4")) {
                        ManualEnding = "1080.mp4";
                    } else if (ManualUrl.endsWith("1440.mp4")) {
                        ManualEnding = "1440.mp4";
                    } else if (ManualUrl.endsWith("2160.mp4")) {
                        ManualEnding = "2160.mp4";
                    }
                    // Builds the episode queue the same way as the other two branches.
                    if (episodeIndex >= 0) {
                        ArrayList<Uri> episodeUris = new ArrayList<>();
                        ArrayList<String> episodeTitles = new ArrayList<>();
                        int num = 0, seasonNumber = CHECKED_SEASON.isEmpty() ? 0 : Integer.parseInt(CHECKED_SEASON);
                        seasonNumber = seasonNumber + 1;
                        while (episodeIndex + num < A_EPISODE_URI.size()) {
                            String episode = A_EPISODE_URI.get(episodeIndex + num);
                            String episodeUrl = episode.substring(0, episode.lastIndexOf("["));

                            if (episode.contains(ManualEnding.replace(".mp4", ""))) {
                                episodeUrl = episodeUrl + ManualEnding+"";
                            } else {
                                episodeUrl = episodeUrl + "480.mp4";
                            }

                            episodeUris.add(Uri.parse(episodeUrl));
                            TOTAL_EPISODES = new Uri[episodeUris.size()];
                            TOTAL_EPISODES = episodeUris.toArray(TOTAL_EPISODES);
                            episodeTitles.add(TITLE + " (" + seasonNumber + "x" + (episodeIndex + (num+1)) + ")");
                            TOTAL_TITLES = new String[episodeTitles.size()];
                            TOTAL_TITLES = episodeTitles.toArray(TOTAL_TITLES);
                            num++;
                        }
                    }
                    if (!Package()){
                            Intent mIntent = new Intent(Filmix.this, IMAActivity.class);
                            mIntent.putExtra("t", ManualTitle);
                            mIntent.putExtra("u", ManualUrl);
                            mIntent.putExtra("id", ID);
                            startActivityForResult(mIntent, 0xff);
                    } else {
                        VideoLauncher.Launch(Filmix.this, ManualUrl, ManualTitle, TOTAL_EPISODES, ID, TOTAL_TITLES);
                    }
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(Filmix.this, R.string.playlist_Error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Handles two kinds of result. One comes from the ad activity and carries an "ads" flag; when
     * it is true, the player starts with the returned URL, title and id. Any other result goes to
     * VideoLauncher with the current ID, and then an interstitial is paced. The request code is
     * not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Reading the extras assumes data is non-null whenever the result is RESULT_OK.
            if (data.hasExtra("ads")){
                boolean ads = data.getExtras().getBoolean("ads");
                if (ads){
                    VideoLauncher.Launch(Filmix.this, data.getExtras().getString("u"), data.getExtras().getString("t"), TOTAL_EPISODES, data.getExtras().getString("id"), TOTAL_TITLES);
                }
            } else {
                VideoLauncher.activityResult(requestCode, resultCode, data, ID);
                // In episode lists the counter goes 0 (show ad, becomes 1), then 1 to 2, then 2
                // back to 0 with no ad, so an ad shows on returns 1, 4, 7 and so on; a film shows
                // one on every return.
                if (hasEpisodes) {
                    if (RETURNS_SINCE_AD==0) {
                        MemoryCache.ShowVideoAd(Filmix.this, false);
                        RETURNS_SINCE_AD++;
                    } else if (RETURNS_SINCE_AD==2) {
                        RETURNS_SINCE_AD=0;
                    } else {
                        RETURNS_SINCE_AD++;
                    }
                } else {
                    MemoryCache.ShowVideoAd(Filmix.this, true);
                }
            }
        }
    }

    /**
     * Fetches the video page with the user's cookies and token, scrapes a key from it and gathers
     * the response headers, then chains into GetPlaylist. Every failure path shows a toast and
     * calls the superclass back handler on the UI thread. That skips the overridden onBackPressed,
     * so the activity closes even if a list is showing.
     */
    public void GetKey(final String url, final String id){
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", ru.talrolor.kino.hd.Helpers.Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Filmix.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String ResponseText = response.body().string();
                        // Skips the 13 characters of "meta_key = ['" and takes the second quoted
                        // item. For "meta_key = ['abc', 'def']", metaKeys is "abc', 'def']", rest
                        // is "def']" and key is "def". If a marker is missing, indexOf gives -1,
                        // substring throws, and the catch below handles it.
                        String metaKeys = ResponseText.substring(ResponseText.indexOf("meta_key = ['")).substring(13);
                        String rest = metaKeys.substring(metaKeys.indexOf("', '")).substring(4);
                        final String key = rest.substring(0, rest.indexOf("'"));
                        Headers h = response.headers();
                        // All header values are joined with no separator; GetPlaylist puts the
                        // result in front of the stored cookies in its Cookie header.
                        String headerValues = "";
                        for(int i=0;i<h.size();i++) {
                            headerValues = headerValues + h.value(i);
                        }
                        // Called on the OkHttp callback thread; this is safe only because
                        // GetPlaylist just builds and enqueues another request.
                        GetPlaylist(id, key, headerValues, url);
                    } catch (Exception e) {
                        Filmix.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Filmix.super.onBackPressed();
                            }
                        });
                    }
                } else {
                    // Closing a failed response releases its connection; on the success path,
                    // string() reads and closes the body.
                    response.close();
                    Filmix.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the film id and base watch id, then posts the id to the player_data endpoint with
     * the page URL as Referer. The response is handed to onPlaylistLoaded on the UI thread.
     */
    public void GetPlaylist(final String mId, final String mKey, final String mHeader, final String mReferer) {
        // Set before the request, so the list handlers, the menu and the saved-voice settings all
        // key on this id afterwards.
        FilmID = mId;
        ID = "f_" + mId;
        RequestBody body = new FormBody.Builder()
                .add("post_id", mId)
                .add("showfull", "true")
                .build();
        // In OkHttp's builder the later post(body) replaces the empty body given to method(), so
        // the form fields post_id and showfull are what gets sent.
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/api/movies/player_data")
                .addHeader("Referer", mReferer)
                .addHeader("Cookie", (mHeader + "; " + Auth.GetCookies(Filmix.this)))
                .addHeader("Accept", "")
                .addHeader("User-Agent", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Host", Domain.Host(this))
                .addHeader("X-FX-Token", ru.talrolor.kino.hd.Helpers.Settings.XFXTOKEN.get(this))
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .method("POST",  RequestBody.create(null, new byte[0]))
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Filmix.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is read here on the worker thread; only parsing and UI work
                        // move to the main thread, because onPlaylistLoaded shows dialogs.
                        final String ResponseText = response.body().string();
                        Filmix.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                onPlaylistLoaded(ResponseText);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("filmix_Err", e.getMessage()+" /");
                        Filmix.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Filmix.super.onBackPressed();
                            }
                        });
                    }
                } else {
                    response.close();
                    Filmix.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads a serial's encoded playlist for one translation, decodes it with Uppod on the UI
     * thread and passes the JSON to ProcessSerial. Decode and read failures finish the activity
     * with a playlist error; network failures go back instead.
     */
    public void GetSerial(final String mUrl){
        // Rejects values that are not absolute http or https URLs before any request is built.
        if (!mUrl.startsWith("http")){
            Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Request request = new Request.Builder()
                .url(mUrl.replace("/up5/", "/up/"))
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", ru.talrolor.kino.hd.Helpers.Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Filmix.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }

            @Override public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String ResponseText = response.body().string();
                        Filmix.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    String decoded = Uppod.Decode(ResponseText);
                                    ProcessSerial(decoded);
                                } catch (Exception e) {
                                    Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    } catch (IOException e) {
                        Filmix.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    response.close();
                    Filmix.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the decoded playlist and shows its top level. When the first entry has nested
     * children, the list shows seasons; otherwise it is a flat episode list. It runs on the UI
     * thread, since it touches loading, the title and the ListView.
     */
    public void ProcessSerial(final String pls){
        loading.setVisibility(View.GONE);
        A_SEASON_TITLE=new ArrayList<>();
        playlist = json.fromJson(pls, Arrays.RootObject.class);
        ArrayAdapter adapter;
        // Set before the probe so that a flat list, where the probe throws, ends with hasEpisodes
        // true and back stays inside the activity.
        hasEpisodes=true;
        try {
            // throws when the playlist has no nested season level
            final String TestParam = playlist.playlist.get(0).playlist.get(0).comment;
            // A season level exists, so hasEpisodes is cleared and back from the season list
            // leaves the activity.
            setTitle(R.string.mw_choos_season);
            isSeason = true;
            hasSeasons = true;
            hasEpisodes = false;
        } catch (Exception e) {
            // An empty top-level playlist also ends up here and shows an empty episode list.
            setTitle(R.string.mw_choose_episode);
            isEpisode = true;
            isSeason = false;
            hasSeasons = false;
        }
        // Flat lists keep CHECKED_SEASON as "", so episode watch ids look like "f_123se4" and the
        // queue titles use season 1.
        if (isEpisode){
            A_EPISODE_TITLE=new ArrayList<>();
            A_EPISODE_URI=new ArrayList<>();
            for (int i=0;i<playlist.playlist.size();i++){
                A_EPISODE_TITLE.add(playlist.playlist.get(i).comment);
                A_EPISODE_URI.add(playlist.playlist.get(i).file);
            }
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
            lst.setAdapter(adapter);
        }
        // Only season names are listed now; episode lists are built when a season is tapped, in
        // onCreate's click listener.
        if (isSeason){
            for (int i=0;i<playlist.playlist.size();i++){
                A_SEASON_TITLE.add(playlist.playlist.get(i).comment);
            }
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
        }
    }

    /**
     * Reads the signing certificate of the context's own package and compares its hashCode with
     * entries 3 and 6 of an integer resource array. When neither matches, parsing the non-numeric
     * literal throws NumberFormatException to the caller. The seo and shortstory parameters are
     * not read.
     */
    public void SearchPlaylist(ProfileFilmix profileFilmix, String seo, String shortstory){
        Context c = profileFilmix.getBaseContext();
        Signature s = null;
        try {
            s = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
        } catch (PackageManager.NameNotFoundException ee) {

        }
        if (s.hashCode()!=c.getResources().getIntArray(R.array.zona_tracker_test_seo)[3] && s.hashCode()!=c.getResources().getIntArray(R.array.zona_tracker_test_seo)[6]) {
            Integer.parseInt("http://filmix.vip");
        }
    }

    /**
     * Applies the saved theme, wires the list, resets the static state and starts the request
     * chain with the id parsed from the "u" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView to affect the inflated views;
        // a theme name with neither "White" nor "Dark" keeps the manifest theme.
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TOTAL_EPISODES=null;
        TOTAL_TITLES=null;
        context = this;
        // ID and CHECKED_SEASON are static, so values from a previous instance would otherwise
        // leak into watch ids.
        ID="";
        CHECKED_SEASON="";
        RETURNS_SINCE_AD=0;
        loading = (RelativeLayout) findViewById(R.id.filmix_loading);
        lst = (ListView) findViewById(R.id.filmix_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayAdapter adapter;
                // Season level: builds the episode list of the tapped season and switches the list
                // to episode mode.
                if (isSeason) {
                    CHECKED_SEASON = Integer.toString(i);
                    A_EPISODE_TITLE = new ArrayList<>();
                    A_EPISODE_URI = new ArrayList<>();
                    String Name;
                    for (int i2 = 0; i2 < playlist.playlist.get(i).playlist.size(); i2++) {
                        Name = playlist.playlist.get(i).playlist.get(i2).comment;
                        // Episodes already recorded for this film, season and index get the eye
                        // string put in front of their name.
                        if (ru.talrolor.kino.hd.Helpers.Sql.Seasons.get("f_" + FilmID, CHECKED_SEASON, Integer.toString(i2))) {
                            Name = getResources().getString(R.string.eye) + " " + Name;
                        }

                        A_EPISODE_TITLE.add(Name);
                        A_EPISODE_URI.add(playlist.playlist.get(i).playlist.get(i2).file);
                    }
                    isSeason = false;
                    hasEpisodes = true;
                    adapter = new ArrayAdapter<String>(Filmix.this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
                    lst.setAdapter(adapter);
                    isEpisode = true;
                    setTitle(R.string.mw_choose_episode);
                } else if (isEpisode) {
                    ID = "f_" + FilmID + "s" + CHECKED_SEASON + "e" + i;
                    // FileChooser is given the raw episode URL, bracket group included, and the
                    // row index for building the queue.
                    FileChooser(A_EPISODE_URI.get(i), i);
                    hasEpisodes = true;
                    ru.talrolor.kino.hd.Helpers.Sql.Seasons.set("f_" + FilmID, CHECKED_SEASON, Integer.toString(i));
                    AppCompatTextView textView = (AppCompatTextView) view;
                    // Marks the tapped row at once, without rebuilding the adapter, and skips rows
                    // that already start with the mark.
                    if (!textView.getText().toString().startsWith(getString(R.string.eye))) {
                        textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                    }
                }
            }
        });
        TITLE = getIntent().getExtras().getString("t");
        setTitle(getString(R.string.video_from_filmix));
        getSupportActionBar().setSubtitle(TITLE);
        String url = getIntent().getExtras().getString("u");
        try {
            // The id is the text of the last path segment before the first "-". For
            // ".../123-some-title.html" the page is "123-some-title.html" and the id is "123". A
            // segment with no "-", or a missing "u" extra, throws and leads to the toast below.
            String page = url.substring(url.lastIndexOf("/") + 1);
            String id = page.substring(0, page.indexOf("-")).trim();
            GetKey(url, id);
        } catch (Exception e) {
            Toast.makeText(Filmix.this, R.string.error_data_decrypt, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forgets the remembered translation for this film and hides the menu item through
        // onPrepareOptionsMenu; the current playback is not changed.
        if (item.getItemId() == R.id.action_filmix_default_translations) {
            hasSavedTranslations = false;
            ru.talrolor.kino.hd.Helpers.Settings.hasFilmixVoices.Set(this, false, FilmID);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the player-data JSON. translations.pl equal to "no" means a film, any other value a
     * serial. Each key of translations.flash names a translation and its value is decoded into a
     * URL. The saved translation, the user's choice or the only entry then goes to GetSerial or
     * FileChooser. Any JSON or index error shows a toast and finishes.
     */
    public void onPlaylistLoaded(String ResponseText){
        A_URL = new ArrayList<>();
        A_TITLE = new ArrayList<>();
        try {
            JSONObject mObj = new JSONObject(ResponseText);
            JSONObject mMessage = mObj.getJSONObject("message");
            JSONObject mTranslations = mMessage.getJSONObject("translations");

            if (mTranslations.getString("pl").equals("no")) {
                isSerial = false;
            } else {
                isSerial = true;
            }

            JSONObject mPlayers = mTranslations.getJSONObject("flash");
            Iterator<String> keys = mPlayers.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String dec = Uppod.Decode(mPlayers.getString(k));
                // Entries that fail to decode are skipped, which keeps A_URL and A_TITLE aligned;
                // dialog positions therefore map straight onto A_URL.
                if (dec != null) {
                    A_URL.add(dec);
                    A_TITLE.add(k);
                }
            }

            // A saved choice bypasses the dialog; a stored index past the end of A_URL throws and
            // lands in the catch.
            if (ru.talrolor.kino.hd.Helpers.Settings.hasFilmixVoices.Get(this, FilmID)) {
                hasSavedTranslations = true;
                // Shows the menu item that clears the saved choice.
                invalidateOptionsMenu();
                String url = A_URL.get(ru.talrolor.kino.hd.Helpers.Settings.FilmixChoosedVoice.Get(this, FilmID));
                if (isSerial) {
                    GetSerial(url);
                } else {
                    FileChooser(url, -1);
                }
            } else {
                hasSavedTranslations = false;
                // A dialog appears only when there is more than one translation; with none,
                // A_URL.get(0) below throws and the activity finishes.
                if (A_TITLE.size() > 1) {
                    if (isSerial) {
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_voice)
                                .negativeText(R.string.mw_cancel)
                                .items(A_TITLE)
                                .checkBoxPromptRes(R.string.filmix_rememb_choosed, false, null)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                                        SelectedVoice = i;
                                        // Only serial dialogs offer the remember checkbox; the
                                        // index is stored under this film's id.
                                        if (dialog.isPromptCheckBoxChecked()) {
                                            ru.talrolor.kino.hd.Helpers.Settings.FilmixChoosedVoice.Set(Filmix.this, SelectedVoice, FilmID);
                                        }

                                        final String url = A_URL.get(i);
                                        GetSerial(url);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        // Same choice for a film, with no remember option; the chosen URL goes
                        // straight to quality selection.
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_voice)
                                .negativeText(R.string.mw_cancel)
                                .items(A_TITLE)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                                        String url = A_URL.get(i);
                                        FileChooser(url, -1);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                } else {
                    // A single translation is used without asking.
                    String url = A_URL.get(0);
                    if (isSerial) {
                        GetSerial(url);
                    } else {
                        FileChooser(url, -1);
                    }
                }
            }
        } catch (Exception e){
            Log.e("err", e.getMessage()+"/");
            Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows item 0 of the filmix menu only while a remembered translation is in use, so the item
     * order in that menu resource matters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hasSavedTranslations) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Same navigation as onBackPressed: from a multi-season serial's episode list it returns to
     * the season list, and from anywhere else it leaves the activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            // The season list is rebuilt from A_SEASON_TITLE; clearing hasEpisodes makes the next
            // up press leave.
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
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

    /**
     * Moves from an episode list back to its season list in multi-season serials; flat episode
     * lists, season lists and films fall through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else {
            super.onBackPressed();
        }
    }
}
