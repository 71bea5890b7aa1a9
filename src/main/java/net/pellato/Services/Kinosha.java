/*
 * Shows the playable episodes of one title in a single list that switches between a season list
 * and an episode list. onCreate reads the title id from the intent extras, wires the click handler
 * and posts a request to the API host derived from Domain.Get. The reply goes to Parse, which
 * fills in either the season names or the episode labels and stream URLs. State lives in static
 * fields: ISSEASON tells the click handler which list is shown, hasEpisodes and hasSeason drive
 * back navigation, and FID names the episode last handed to VideoLauncher.
 */
package net.pellato.Services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pellato.Helpers.Domain;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Kinosha extends AppCompatActivity {
    /**
     * Static fields are shared by every instance of the activity. onCreate reassigns the scalar
     * ones each time, while seasons and EPISODE_URIS are replaced only when a new list is built.
     */
    private static String ID;
    private static String FID;
    private static boolean ISSEASON;
    private static boolean hasEpisodes;
    private static boolean hasSeason;
    private static ArrayList<String> seasons;
    /**
     * Holds stream URLs in the same order as the rows of the episode list now shown, so a click
     * position indexes straight into it.
     */
    private static ArrayList<String> EPISODE_URIS;
    /**
     * Holds the zero-based position of the opened season as text. It is passed to every
     * Sql.Seasons call and is built into FID.
     */
    private static String CHECKED_SEASON;

    private static String PLAYLIST;

    /*   Views   */
    ListView lst;

    /**
     * Holds the top-level playlist from the last reply. In season mode each entry carries its own
     * nested playlist, which is read again when a season row is clicked.
     */
    JSONArray EPISODES_JSON_ARRAY;

    /**
     * Expects a JSON object whose pl.mp4.playlist array holds either seasons or episodes. A JSON
     * error is logged, and the list is left as it was.
     */
    private void Parse(String html) {
        try {
            JSONObject obj = new JSONObject(html);
            JSONObject pl = obj.getJSONObject("pl").getJSONObject("mp4");
            EPISODES_JSON_ARRAY = pl.getJSONArray("playlist");

            // A nested "playlist" in the first entry means the list is split into seasons
            Boolean is_episode = false;
            // The lookup is here only to see whether it throws. An empty playlist also throws at
            // getJSONObject(0), so it is handled as an empty episode list.
            try {
                JSONArray season = EPISODES_JSON_ARRAY.getJSONObject(0).getJSONArray("playlist");
            } catch (Exception e) { is_episode = true; }

            if (!is_episode)
            {
                hasSeason = true;
                seasons = new ArrayList<>();
                for (int i = 0; i < EPISODES_JSON_ARRAY.length(); i++)
                {
                    // Builds each season label from the entry's comment, with bold and break tags
                    // stripped and an inner <br> turned into a space.
                    seasons.add(
                            EPISODES_JSON_ARRAY.getJSONObject(i).getString("comment")
                                .replace("<b>", "")
                                .replace("</b>", "")
                                .replace("</br>", "")
                                .replace("<br>", " ")
                                .trim()
                    );
                }
                    ISSEASON = true;
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, seasons);
                lst.setAdapter(adapter);
            }
            else {
                try {
                    EPISODE_URIS = new ArrayList<>();
                    List list = new ArrayList();
                    for (int i = 0; i < EPISODES_JSON_ARRAY.length(); i++) {
                        Map<String, String> datum = new HashMap<String, String>(2);
                        String comment = EPISODES_JSON_ARRAY.getJSONObject(i).getString("comment");
                        String subcomment = "";
                        String eye = "";
                        // Text after the first <br> becomes the row's second line, with any
                        // further <br> tags turned into spaces. For example, "Ep 1<br>Name<br>HD"
                        // gives "Ep 1" and "Name HD".
                        if (comment.contains("<br>"))
                        {
                            int brIndex = comment.indexOf("<br>");
                            subcomment = comment.substring(brIndex + 4).replace("<br>", " ");
                            comment = comment.substring(0, brIndex);
                        }

                        // A row for which Sql.Seasons.get returns true for this id, season and
                        // index gets the eye string put in front of its label.
                        if (Sql.Seasons.get(ID, CHECKED_SEASON, Integer.toString(i))) {
                            eye = getResources().getString(R.string.eye) + " ";
                            comment = eye + comment;
                        }
                        datum.put("episode", comment
                                .replace("<b>", "")
                                .replace("</b>", "")
                                .trim());
                        datum.put("title", subcomment.trim());
                        list.add(datum);

                        String url = EPISODES_JSON_ARRAY.getJSONObject(i).getString("file");
                        // The file value may hold comma-separated parts. With a trailing comma the
                        // text before the first comma is kept; otherwise the text after the first
                        // comma is kept. So "a," gives "a", "a,b" gives "b", and "a" with no comma
                        // stays whole.
                        if (url.endsWith(","))
                            url = url.substring(0, url.indexOf(","));
                        else
                            url = url.substring(url.indexOf(",") + 1, url.length());

                        EPISODE_URIS.add(url);
                    }
                    setTitle(getString(R.string.mw_choose_episode));
                    SimpleAdapter adapter = new SimpleAdapter(
                            this, list,
                            android.R.layout.simple_list_item_2,
                            new String[]{"episode", "title"},
                            new int[]{android.R.id.text1, android.R.id.text2});
                    lst.setAdapter(adapter);
                    // Switches to episode mode, so a click now plays an episode and back
                    // navigation knows there is a level to leave.
                    ISSEASON = false;
                    hasEpisodes = true;
                } catch (Exception e) {Log.e("err", e.getMessage());}
            }
        } catch (Exception e) {Log.e("ex", e.getMessage());}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the player activity's result to VideoLauncher together with FID, the id of the
        // episode launched last.
        VideoLauncher.activityResult(requestCode, resultCode, data, FID);
    }

    @Override
    public void onBackPressed() {
        // Back from an episode list returns to the season list only when the reply had seasons.
        // From the season list, or from an episode list without seasons, the activity closes.
        if (!hasEpisodes) super.onBackPressed();
        else if (hasSeason)
        {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            ISSEASON = true;
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and action bar are built
        // with it. A theme name holding neither word keeps the manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White"))
        {
            setTheme(R.style.AppTheme);
        }
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
        {
            setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinosha);
        // The "id" extra is the request key and is also used in every Sql.Seasons call and in FID.
        ID = getIntent().getExtras().getString("id");
        FID = "";
        PLAYLIST = "";
        CHECKED_SEASON = "";
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ISSEASON = false;
        hasEpisodes = false;
        hasSeason = false;

        lst  = findViewById(R.id.ksh_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // ISSEASON says which list is shown. When false, the position is an episode index
                // into EPISODE_URIS; when true, it is a season index into EPISODES_JSON_ARRAY.
                if (!ISSEASON)
                {
                    String playUrl = EPISODE_URIS.get(i);
                    String referrer = null;
                    List nextFilmUrls = new ArrayList();

                    // The queue starts at the clicked episode and runs to the end of the list.
                    // With 5 episodes, clicking position 2 yields the Uris of episodes 2, 3 and 4.
                    int j = 0;
                    for (j = 0; j + i < EPISODE_URIS.size(); j++) {
                        nextFilmUrls.add(Uri.parse(EPISODE_URIS.get(j + i)));
                    }
                    Uri[] nextUris = (Uri[])nextFilmUrls.toArray(new Uri[nextFilmUrls.size()]);
                    // FID joins id, season and episode, so id 42, season 1 and position 3 give
                    // "42s1e3". onActivityResult later passes this value back to VideoLauncher.
                    Sql.Seasons.set(ID, CHECKED_SEASON, Integer.toString(i));
                    FID = ID + "s" + CHECKED_SEASON + "e" + i;
                    VideoLauncher.Launch(Kinosha.this, playUrl, referrer, nextUris, FID, null);
                }
                else {
                    try {
                        // The season has to be stored before the loop, because each row's
                        // Sql.Seasons lookup uses it, and so does the later playback click.
                        CHECKED_SEASON = Integer.toString(i);
                        // Builds the episode rows the same way as the episode branch of Parse, but
                        // from the chosen season's nested playlist.
                        JSONArray season = EPISODES_JSON_ARRAY.getJSONObject(i).getJSONArray("playlist");
                        EPISODE_URIS = new ArrayList<>();
                        List list = new ArrayList();
                        for (int j = 0; j < season.length(); j++) {
                            Map<String, String> datum = new HashMap<String, String>(2);
                            String comment = season.getJSONObject(j).getString("comment");
                            String subcomment = "";
                            String eye = "";
                            if (comment.contains("<br>"))
                            {
                                int brIndex = comment.indexOf("<br>");
                                subcomment = comment.substring(brIndex + 4).replace("<br>", " ");
                                comment = comment.substring(0, brIndex);
                            }

                            if (Sql.Seasons.get(ID, CHECKED_SEASON, Integer.toString(j))) {
                                eye = getResources().getString(R.string.eye) + " ";
                                comment = eye + comment;
                            }
                            datum.put("episode", comment
                                    .replace("<b>", "")
                                    .replace("</b>", "")
                                    .trim());
                            datum.put("title", subcomment.trim());
                            list.add(datum);

                            String url = season.getJSONObject(j).getString("file");
                            if (url.endsWith(","))
                                url = url.substring(0, url.indexOf(","));
                            else
                                url = url.substring(url.indexOf(",") + 1, url.length());

                            EPISODE_URIS.add(url);
                        }
                        setTitle(getString(R.string.mw_choose_episode));
                        SimpleAdapter adapter = new SimpleAdapter(
                                Kinosha.this, list,
                                android.R.layout.simple_list_item_2,
                                new String[]{"episode", "title"},
                                new int[]{android.R.id.text1, android.R.id.text2});
                        lst.setAdapter(adapter);
                        ISSEASON = false;
                        hasEpisodes = true;
                    } catch (Exception e) {Log.e("as", e.getMessage());}
                }
            }
        });

        // POSTs to the api subdomain of the configured site's host with the id and fixed query
        // parameters. Ion calls back with either an exception or the response.
        Ion.with(this)
                .load("POST", "http://api." + Uri.parse(Domain.Get()).getHost() + "/getplay")
                .addQuery("key[id]", ID)
                .addQuery("pl_type", "movie")
                .addQuery("session", "")
                .addQuery("is_mobile", "0")
                .addQuery("dle_group", "5")
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only a successful request reaches Parse. On an error the user sees a
                        // short toast, and the list stays without an adapter.
                        if (e==null) Parse(result.getResult());
                        else Toast.makeText(Kinosha.this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, not only when it is created.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow follows the same rules as onBackPressed and always reports the
        // event as handled.
        if (!hasEpisodes) super.onBackPressed();
        else if (hasSeason)
        {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adapter);
            hasEpisodes = false;
            ISSEASON = true;
        }
        else {
            super.onBackPressed();
        }
        return true;
    }
}
