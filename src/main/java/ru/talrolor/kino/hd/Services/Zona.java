/*
 * Finds a film or series on a video site, lets the user pick a season, episode and quality, and
 * hands the chosen stream URL to VideoLauncher. onCreate starts one of two paths: the "live"
 * extras give a slug that goes straight to GetZonaFilm or GetZonaSerial, or a title search goes
 * through GetZona and ParseSite, which picks the result matching the year and serial flag. Films
 * go from GetZonaFilm to GetZonaPage to GetFiles. Series go to GetZonaSerial and ParseSerial,
 * where the Season and Episode flags decide whether a season list or an episode list fills lst,
 * and a list click moves to the next step. OkHttp callbacks arrive off the main thread and reach
 * the views through runOnUiThread, while hasEpisodes decides whether back closes the screen or
 * returns to the season list.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.gson.Gson;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Zona extends AppCompatActivity {
    /**
     * Set in onCreate from Domain.Zona before any request starts, and every request URL except the
     * search-API ones is built from it; being static, it is shared by all instances.
     */
    protected static String DOMAIN;
    /**
     * Maps response bodies onto the Arrays.Zona model classes.
     */
    Gson json = new Gson();
    /**
     * Loading overlay: GetZonaPage shows it, and GetFiles and ParseSerial hide it.
     */
    RelativeLayout loading;
    /**
     * Season labels built by ParseSerial's season branch; back navigation reuses them to restore
     * the season list without a new request.
     */
    private ArrayList<String> SEASONS;
    private ListView lst;
    /**
     * Row-parallel to the episode list, so the clicked position indexes the mobi_link_id that is
     * passed to GetZonaPage.
     */
    private ArrayList<Integer> EPISODE_MOBI_LINK_IDS;
    /**
     * Holds the numeric id of the matched search item, or the slug from the intent in live mode;
     * it prefixes the watched-history keys as "z_"+KPID and is the query term in GetZonaFromID.
     */
    private String KPID;
    /**
     * The page that GetZonaSerial fetches next: the series root or one of its season pages.
     */
    private String SERIAL_URI;
    /**
     * Series root; a season page is this plus "/season-N".
     */
    private String ROOT_SERIAL_URI;
    /**
     * Stays 0 when the "y" extra is missing or not numeric, and ParseSite needs an exact match, so
     * 0 matches only items whose year is 0.
     */
    private int FILM_YEAR; 
    private boolean isSerial;
    /**
     * isSeason and isEpisode tell the click handler which list is on screen; they flip only after
     * ParseSerial has shown the new list.
     */
    private boolean isSeason = false;
    private boolean isEpisode = false;

    /**
     * Replaced in search mode by onCreate before GetZona runs; GetZonaSerial also sends it as the
     * Referer.
     */
    private String ZONA_URI = "https://zonavideo.org/ajax/suggest/%D0%B8%D0%BD%D1%82%D0%B5%D1%80%D0%BD%D1%8B";


    /**
     * Season and Episode tell ParseSerial how to read the next series response, so they are set
     * before the request, unlike isSeason and isEpisode.
     */
    private boolean Season = false;
    private boolean Episode = false;

    /**
     * True while the episode list is shown; back then returns to the seasons, and the quality
     * dialog's negative button does not close the screen.
     */
    private boolean hasEpisodes = false;

    /**
     * Zero-based index of the chosen season, used in history keys and in ID.
     */
    private static int SEASON_S;


    private final OkHttpClient client = new OkHttpClient();
    /**
     * Base of the file name given to VideoLauncher; for example "Name.2010" becomes
     * "Name.2010.HQ.mp4".
     */
    private String FilmName;


    /**
     * Static key passed to VideoLauncher at launch and on return; an episode sets it to
     * "z_<KPID>s<season>e<row>", so KPID 123, season index 1 and row 4 give "z_123s1e4". Films
     * launch with "0" unless an earlier episode in the same process changed it.
     */
    private static String ID = "0";
    /**
     * Counts returns from playback for the ad cycle in onActivityResult and is reset in onCreate.
     */
    private int RETURNS_SINCE_AD = 0;

    /**
     * Takes the video API body on the main thread (GetZonaPage posts it here). A body containing
     * {"error" closes the screen; otherwise the quality setting picks the path: "0" asks, "1"
     * plays LQ and "2" plays HQ, while any other value launches nothing and only hides the loader.
     */
    public void GetFiles(String s) {
        try {
            if (!s.contains("{\"error\"")) {
                final Arrays.Zona.ZonaFiles files = json.fromJson(s, Arrays.Zona.ZonaFiles.class);
                switch (Settings.Quality.GetQuality(this)) {
                    case "0":
                        new MaterialDialog.Builder(Zona.this)
                                .title(R.string.mw_choose_quality)
                                .items(R.array.zona_qualitys)
                                .negativeText(R.string.mw_cancel)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {

                                        // If the selected index matches neither case, an empty
                                        // link and the bare FilmName are launched.
                                        String link = "";
                                        String name = FilmName;

                                        switch (i) {
                                            case 0:
                                                // Each choice falls back to the other URL when its
                                                // own is null, so one available stream serves both
                                                // choices.
                                                link = files.lqUrl == null ? files.url : files.lqUrl;
                                                name = FilmName + ".LQ.mp4";
                                                break;
                                            case 1:
                                                link = files.url == null ? files.lqUrl : files.url;
                                                name = FilmName + ".HQ.mp4";
                                                break;
                                        }

                                        VideoLauncher.Launch(Zona.this, link, name, null, ID, null);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (!hasEpisodes) {
                                            Zona.super.onBackPressed();
                                        }
                                    }
                                }).cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (!hasEpisodes) {
                                            Zona.super.onBackPressed();
                                        }
                                    }
                                })
                                .show();
                        break;
                    case "1":
                        // Same null fallback as in the dialog, with no prompt.
                        String link1 = files.lqUrl == null ? files.url : files.lqUrl;
                        String name1 = FilmName + ".LQ.mp4";
                        VideoLauncher.Launch(Zona.this, link1, name1, null, ID, null);
                        break; // LQ
                    case "2":
                        String link2 = files.url == null ? files.lqUrl : files.url;
                        String name2 = FilmName + ".HQ.mp4";
                        VideoLauncher.Launch(Zona.this, link2, name2, null, ID, null);
                        break; // HQ
                }
            } else {
                // Already on the main thread here, so runOnUiThread runs the toast and the close
                // at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        } catch (final Exception ex) {
            Log.e("ex", ex.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Zona.super.onBackPressed();
                }
            });
        }
        // Reached on every path, including after a launch or while the dialog is open.
        loading.setVisibility(View.GONE);
    }

    /**
     * Title search: sends an XHR-style request to the suggest URL built in onCreate, with Accept
     * asking for JSON, and passes the body to ParseSite on the main thread. Network failure, a
     * non-2xx status or a parse error each show the not-found toast and close the screen.
     */
    public void GetZona() {

        Request request = new Request.Builder()
                .url(ZONA_URI)
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Host", Uri.parse(ZONA_URI).getHost())
                .addHeader("Referer", ZONA_URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any read or parse failure falls into the catch, which gives the
                                // same not-found exit.
                                ParseSite(response.body().string());
                            } catch (Exception e) {
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Closes the unused error response to release its connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    });
                }
            }
        });

    }

    /**
     * Queries the search API for the record whose id equals KPID, with adult:F in the query, and
     * sends the JSON to Parse. An exception in Parse is ignored and leaves the screen as it is,
     * whereas a failed request closes it.
     */
    public void GetZonaFromID() {
        // Called before the request is enqueued.
        MemoryCache.loadAds(this);
        Request request = new Request.Builder()
                .url("http://api2.zona.mobi/solr/movie/mobi_select/?" +
                        "fl=year,name_original,id,name_id,mobi_link_id,serial,&" +
                        "sort=score%20desc,popularity%20desc,seeds%20desc&" +
                        "wt=json&" +
                        "rows=60&" +
                        "q=((id:" + KPID + ")%20AND%20(adult:F))")
                .build();


        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(response.body().string());
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Walks the suggest items in order and takes the first whose year equals FILM_YEAR and whose
     * serial flag equals isSerial. KPID and FilmName are overwritten for every item visited, so
     * after a match they belong to that item. Example: FILM_YEAR 2015 and isSerial false with
     * items [year 2014, {year 2015, serial false, name_id "abc"}]: the second matches and
     * GetZonaFilm("abc") runs.
     */
    private void ParseSite(String res) {

        try {

            JSONObject apiParse = new JSONObject(res);

            JSONArray jsItems = apiParse.getJSONArray("items");
            boolean found = false;

            if (jsItems.length() > 0) {
                for (int i = 0; jsItems.length() > i; i++) {

                    JSONObject currentItem = jsItems.getJSONObject(i);

                    // getBoolean and getInt throw when a key is missing, which drops to the outer
                    // catch and closes the screen.
                    boolean isserial = currentItem.getBoolean("serial");
                    int year = currentItem.getInt("year");
                    String nameID = currentItem.getString("name_id");

                    KPID = Integer.toString(currentItem.getInt("id"));
                    FilmName = nameID;

                    if (FILM_YEAR == year && isserial == isSerial) {
                        found = true;
                        // Ends the loop after this pass, so only the first match starts a request.
                        i = jsItems.length();
                        if (isserial) {

                            SERIAL_URI = DOMAIN + "/tvseries/" + nameID;
                            ROOT_SERIAL_URI = SERIAL_URI;
                            setTitle(getString(R.string.mw_choos_season));

                            Season = true;
                            GetZonaSerial();

                        } else {

                            GetZonaFilm(nameID);

                        }

                    }
                }
            } else {
                // An empty items array closes the screen.
                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Zona.super.onBackPressed();
            }

            // The length check keeps this from repeating the empty-array exit above.
            if (!found && jsItems.length() > 0) {
                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Zona.super.onBackPressed();
            }

        } catch (Exception e) {

            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            Zona.super.onBackPressed();

        }
    }

    /**
     * Same search-API lookup as GetZonaFromID, but for a given numeric id; the result goes to
     * ProgressID.
     */
    public void GetZonaLink(int id) {

        Request request = new Request.Builder()
                .url("http://api2.zona.mobi/solr/movie/mobi_select/?" +
                        "fl=year,name_original,name_id,mobi_link_id,serial&" +
                        "wt=json&" +
                        "rows=60&" +
                        "q=((id:" + id + ")+AND+(adult:F))")
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ProgressID(response.body().string());
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }


    /**
     * Loads the movie page for a slug with Ion, sending XHR-style headers and a User-Agent from
     * AnyHelper.RNDUserAgent, and reads movie.mobi_link_id from the JSON reply to start
     * GetZonaPage.
     */
    private void GetZonaFilm(String slug) {
        Ion.with(this).load(DOMAIN+"/movies/"+slug)
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Host", Uri.parse(DOMAIN).getHost())
                .addHeader("Referer", DOMAIN+"/movies/"+slug)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e==null){
                            try {
                                // A missing movie object or mobi_link_id throws JSONException,
                                // which closes the screen.
                                int mobi_link_id = new JSONObject(result.getResult()).getJSONObject("movie").getInt("mobi_link_id");
                                GetZonaPage(mobi_link_id);
                            } catch (JSONException e1) {
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        }else{
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    }
                });
    }

    /**
     * Shows the loader, then fetches the video record for one mobi_link_id from the domain's v1
     * video API; GetFiles reads the body and hides the loader again.
     */
    public void GetZonaPage(int mobi_link_id) {
        loading.setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url(DOMAIN+"/api/v1/video/"+mobi_link_id)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // Reads the body on the OkHttp thread, so a failed read can go to
                        // onFailure below instead of throwing on the main thread.
                        body = response.body().string();
                    } catch (IOException e) {
                        // Reuses the failure path so a failed read gives the same toast and close.
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GetFiles(body);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches SERIAL_URI, which is either the series root or a season page, and lets ParseSerial
     * read it according to the Season and Episode flags. A parse error here only shows the toast
     * and leaves the screen open, while a network or HTTP failure closes it.
     */
    public void GetZonaSerial() {

        Request request = new Request.Builder()
                .url(SERIAL_URI)
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Host", Uri.parse(DOMAIN).getHost())
                .addHeader("Referer", ZONA_URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final @NonNull IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                        Log.e("ZONA_IOE", ioe.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                Log.e("Res", res);
                                ParseSerial(res);
                                Log.e("ss", res);
                            } catch (Exception e) {
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ZONA_ELSE", "" + response);
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();

                        }
                    });

                }
            }
        });
    }

    /**
     * Handles a search-API reply; only the first doc is used. A film goes to GetZonaPage, and a
     * series goes to the season-list flow at its root page. No docs closes the screen.
     */
    public void Parse(String s) {
        // The result is also kept in the zona field.
        zona = json.fromJson(s, Arrays.Zona.NewArrays.NewZonaData.class);

        if (zona.response.numFound > 0) {
            if (!zona.response.docs.get(0).serial) {
                // GetZonaPage only enqueues, and its reply reaches GetFiles through runOnUiThread,
                // which runs after this method returns, so FilmName is set on the next line before
                // it is read.
                GetZonaPage(zona.response.docs.get(0).mobi_link_id);
                // Spaces become underscores and the year is appended; for example original name
                // "The Name" and year 2001 give "The_Name.2001".
                FilmName = zona.response.docs.get(0).name_original.replace(" ", "_") + "." + zona.response.docs.get(0).year;
            } else {

                SERIAL_URI = DOMAIN + "/tvseries/" + zona.response.docs.get(0).name_id;
                ROOT_SERIAL_URI = SERIAL_URI;
                setTitle(getString(R.string.mw_choos_season));

                Season = true;
                GetZonaSerial();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Zona.super.onBackPressed();
                }
            });
        }
    }

    /**
     * Two independent checks: the season branch turns seasons.count into list labels, and the
     * episode branch turns a season page into episode rows. The click handler sets Season false
     * before setting Episode true, so normally only one branch runs per response.
     */
    public void ParseSerial(String s) {

        if (Season) {

            SEASONS = new ArrayList<>();

            Arrays.Zona.ZonaSerial z = json.fromJson(s, Arrays.Zona.ZonaSerial.class);

            // For example, count 3 gives "1 - Сезон", "2 - Сезон" and "3 - Сезон"; a count of 0
            // gives an empty list.
            for (int i = 0; i < z.seasons.count; i++) {
                SEASONS.add((i + 1) + " - Сезон");
            }

            isSeason = true;

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);

            lst.setAdapter(adapter);

        }
        if (Episode) {

            List<Map<String, String>> groupEpisodes = new ArrayList<>();
            EPISODE_MOBI_LINK_IDS = new ArrayList<>();
            // The raw page goes through AnyHelper.ZonaHelper.GetRightEpisodes before Gson maps it
            // onto ZonaEpisode.
            Arrays.Zona.Episode.ZonaEpisode episode = json.fromJson(AnyHelper.ZonaHelper.GetRightEpisodes(s), Arrays.Zona.Episode.ZonaEpisode.class);


            for (int i = 0; i < episode.items.size(); i++) {

                EPISODE_MOBI_LINK_IDS.add(episode.items.get(i).mobi_link_id);

                // Falls back to episode_key when an item has no title.
                String EpisodeName = episode.items.get(i).title == null ? episode.items.get(i).episode_key : episode.items.get(i).title;
                Map<String, String> datum = new HashMap<>(2);
                String EpisodeNumber = episode.items.get(i).episode +" - Серия";
                // Looks up the watched mark under the same key that the click handler writes:
                // series key, zero-based season index and zero-based row, not the episode number.
                if(Sql.Seasons.get("z_"+KPID,Integer.toString(SEASON_S), Integer.toString(i))){
                    EpisodeNumber =  getResources().getString(R.string.eye)+" "+ EpisodeNumber;
                }
                datum.put("episode", EpisodeNumber);
                datum.put("title", EpisodeName);
                groupEpisodes.add(datum);
            }

            // From here on, clicks map to episodes and back returns to the season list.
            isSeason = false;
            isEpisode = true;
            hasEpisodes = true;

            setTitle(getString(R.string.mw_choose_episode));

            // simple_list_item_2 puts "episode" in text1 and "title" in text2; the click handler
            // casts each row to TwoLineListItem, which relies on this layout.
            SimpleAdapter episodesAdapter = new SimpleAdapter(this, groupEpisodes,
                    android.R.layout.simple_list_item_2,
                    new String[]{"episode", "title"},
                    new int[]{android.R.id.text1, android.R.id.text2});

            lst.setAdapter(episodesAdapter);

        }
        loading.setVisibility(View.GONE);
    }

    /**
     * Film branch of Parse for a GetZonaLink reply: the first doc starts GetZonaPage and sets
     * FilmName in the same "Name_With_Underscores.year" form. No docs or any exception does
     * nothing.
     */
    public void ProgressID(String s) {
        try {

            Arrays.Zona.ZonaLink z = json.fromJson(s, Arrays.Zona.ZonaLink.class);

            if (z.response.numFound > 0) {
                GetZonaPage(z.response.docs.get(0).mobi_link_id);
                FilmName = z.response.docs.get(0).name_original.replace(" ", "_") + "." + z.response.docs.get(0).year;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An ad is shown every third time playback returns while an episode list is open. With
        // the counter going 0, 1, 2, the ad comes at 0 and the counter then moves to 1, then 2,
        // then back to 0. A film shows it with true on every return.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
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

    /**
     * From the episode list, restores the stored season list without a network call and resets
     * every list flag so the next click loads a season; otherwise the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));

            ArrayAdapter<String> seasonsAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);

            lst.setAdapter(seasonsAdapter);

            isSeason = true;
            isEpisode = false;

            // Restores the same flag state that GetZonaSerial and the season branch of ParseSerial
            // leave behind.
            Season = true;
            Episode = false;
            hasEpisodes = false;
        }
    }

    /**
     * Last search-API reply parsed by Parse.
     */
    Arrays.Zona.NewArrays.NewZonaData zona;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // get theme
        if (Settings.Theme.GetTheme(this).contains("White")) {
            // The theme is applied before super.onCreate and setContentView so it applies to the
            // inflated layout; a setting with neither word keeps the manifest theme.
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zona);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loading = (RelativeLayout) findViewById(R.id.zona_loading);
        RETURNS_SINCE_AD = 0;

        // Must come before either branch below, because both build URLs from DOMAIN.
        DOMAIN = Domain.Zona(this);

        // Live mode: "u" is the slug, "t" the display title and file base name, and "type" tells
        // whether it is a series.
        if (getIntent().hasExtra("live")) {
            getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
            String url = getIntent().getExtras().getString("u");
            FilmName = getIntent().getExtras().getString("t");
            // The slug becomes KPID here, so history keys and ID use the slug instead of a numeric
            // id.
            KPID = url;

            if(getIntent().getExtras().getBoolean("type")){
                isSerial = true;
                SERIAL_URI = DOMAIN + "/tvseries/" + url;
                ROOT_SERIAL_URI = SERIAL_URI;
                setTitle(getString(R.string.mw_choos_season));
                Season = true;
                GetZonaSerial();

            } else{
                GetZonaFilm(url);
            }

        } else {
            // Search mode: "y" is the year as a string, "s" the serial flag and "u" the title to
            // search for.
            if (getIntent().hasExtra("y")) {
                try {
                    FILM_YEAR = Integer.parseInt(getIntent().getExtras().getString("y"));
                } catch (Exception ex) {
                    Log.e("zona_search", "year_number_error");
                }
            }
            isSerial = getIntent().getExtras().getBoolean("s");
            getSupportActionBar().setSubtitle(getIntent().getExtras().getString("u"));
            // The title is lower-cased and URL-encoded into the suggest path; for example "Matrix"
            // becomes DOMAIN + "/ajax/suggest/matrix".
            ZONA_URI = DOMAIN + "/ajax/suggest/" + android.net.Uri.encode(getIntent().getExtras().getString("u").toLowerCase());

            GetZona();
        }

        // Assigned after the requests are enqueued, but their results reach lst only through
        // runOnUiThread, whose posted work runs after onCreate returns.
        lst = (ListView) findViewById(R.id.zona_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (isSeason) {

                    // Position 0 maps to "/season-1".
                    String SeasonNumber = Integer.toString(position + 1);
                    SERIAL_URI = ROOT_SERIAL_URI + "/season-" + SeasonNumber;
                    Season = false;
                    Episode = true;

                    GetZonaSerial();
                    // Set after the request is enqueued, but ParseSerial reads it later on the
                    // main thread, so it sees the new value.
                    SEASON_S = position;
                }

                // isEpisode is false whenever isSeason is true, so one click never runs both
                // branches.
                if (isEpisode) {

                    int episode_mobi_id = EPISODE_MOBI_LINK_IDS.get(position);
                    hasEpisodes = true;
                    GetZonaPage(episode_mobi_id);
                    // Cleared so a later GetZonaSerial response does not rebuild the episode list
                    // until a season is chosen again.
                    Episode = false;
                    ID = "z_"+KPID+"s"+SEASON_S+"e"+position;
                    // Records the row as watched under the key that ParseSerial checks.
                    Sql.Seasons.set("z_"+KPID,Integer.toString(SEASON_S), Integer.toString(position));

                    TwoLineListItem item = (TwoLineListItem) view;
                    // Adds the eye mark at once, and only when the row does not already have one,
                    // so replaying an episode does not stack marks.
                    if(!item.getText1().getText().toString().startsWith(getString(R.string.eye))){
                        item.getText1().setText(String.format("%s %s", getString(R.string.eye), item.getText1().getText()));

                    }
                }

            }

        });

        setTitle(getString(R.string.video_from_zona));
    }

    /**
     * Does the same as onBackPressed for the toolbar up button and always reports the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));

            ArrayAdapter<String> SeasonsAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SEASONS);

            lst.setAdapter(SeasonsAdapter);

            isSeason = true;
            isEpisode = false;

            Season = true;
            Episode = false;
            hasEpisodes = false;
        }
        return true;
    }
}
