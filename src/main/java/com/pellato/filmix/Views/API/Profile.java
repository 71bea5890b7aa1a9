/*
 * Shows one catalogue item's detail page: onCreate turns the "u" extra into a numeric ID, then Get
 * requests the item JSON and fills the layout, caching the title, poster, genres, description and
 * URL in fields. Later clicks read those fields, so playback, history, favourites, sharing and
 * shortcut actions only have full data once Get has succeeded. Favourites and watch-later are
 * stored either in local Sql lists or, when Auth.SYNC_STATE is on, sent via Sync with action verbs
 * that Get sets from the server flags. UpdateEpisodes, the rating calls and the episode dialog are
 * separate asynchronous requests that send the same cookie and token headers.
 */
package com.pellato.filmix.Views.API;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Framework.Sync;
import com.pellato.filmix.Framework.VideoSources;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Trailer;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Views.ReviewsFilmix;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.gui.Search;

public class Profile extends AppCompatActivity {

    /**
     * Verb that on_eye_clicked sends to Sync.WatchLater, either "add" or "rm"; it is set only in
     * Get's sync branch and flipped after each click.
     */
    private String WATCH_LATER_ACTION;
    /**
     * Verb that on_heart_clicked sends to Sync.Favourites, either "plus" or "minus"; like the
     * watch-later verb it is set only when sync is on and Get has parsed the favourited flag.
     */
    private String FAVS_ACTION;
    private ImageView _fav_btn;
    private ImageView _eye_btn;
    private ImageView _check_btn;
    /**
     * Indeterminate progress dialog shown while Get runs; the user can cancel it, which hides it
     * but does not stop the request.
     */
    MaterialDialog loader;
    /**
     * Static, so every Profile instance shares one ID and the latest onCreate overwrites it; the
     * menu, rating, episode and shortcut requests all read this shared value.
     */
    private static String ID;

    /**
     * Static list-item JSON from the "json" extra, or null when none was passed; Get reads it for
     * series status and translation, and AddShortcut passes it into the shortcut intent.
     */
    private static JSONObject ITEM_DATA;

    private OkHttpClient client = new OkHttpClient();

    /**
     * Full page address, domain plus FILM_URI; it is stored in history and favourites, shared, and
     * passed to VideoSources and the reviews screen.
     */
    private String URI;
    private String FILM_URI;

    /**
     * "S" when the item's section is "7", otherwise "M"; it is passed to VideoSources and the
     * torrent search.
     */
    private String TYPE;

    /**
     * Key for the local Sql lists: ID with an "f_" prefix, so ID "123" gives "f_123".
     */
    private String FilmID;
    private String FILM_TITLE;
    private String O_FilmName;
    /**
     * Search-friendly title built from FILM_TITLE by AnyHelper.ZonaHelper.RightFilmName; the
     * YouTube, Kinopoisk, torrent and VideoSources searches use it.
     */
    private String R_FilmName;

    private String FilmYear;
    private String KPID;
    private String POSTER;
    private String GENRES;
    private String DESC;
    /**
     * Empty until Get finds a trailer entry, then the first trailer object as a JSON string for
     * Trailer.Show.
     */
    private String TRAILER = "";

    /**
     * Images for the full-screen viewer; Get adds the poster, so after a load the list holds at
     * least that one URL.
     */
    private ArrayList<String> IMAGES;
    private ArrayList<String> SERIAL_EPISODE_INFO = new ArrayList<>();

    /**
     * The theme is chosen before super.onCreate and setContentView because a theme set after the
     * views are inflated would not affect them. Theme names that contain neither "White" nor
     * "Dark" keep the manifest theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(Profile.this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(Profile.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Built once per activity and shown and hidden through Loading.
        loader = new MaterialDialog.Builder(Profile.this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(true)
                .build();

        IMAGES = new ArrayList<>(0);

        // The "u" extra is required; without it getString returns null and the startsWith call
        // below throws.
        Bundle Ext = getIntent().getExtras();
        ID = Ext.getString("u");
        if (ID.startsWith("http")) {
            int slash_indx = ID.lastIndexOf("/");
            String id_slash = ID.substring(slash_indx + 1);
            int end_indx = id_slash.indexOf("-");
            if (end_indx < 0) end_indx = id_slash.indexOf(".");
            String normal_id = id_slash.substring(0, end_indx);
            ID = normal_id.trim();
        }
        // Starts in parallel with Get and only needs ID; both callbacks write the added-episodes
        // text, so whichever finishes last decides what is shown.
        UpdateEpisodes();
        // Records this ID as the last opened item before any network data arrives.
        Sql.Profile.LastItem.set(ID);

        FilmID = "f_" + ID;

        _check_btn = findViewById(R.id.filmix_check_btn);
        _eye_btn = findViewById(R.id.filmix_eye_btn);
        _fav_btn = findViewById(R.id.filmix_heart_btn);

        // Local favourites and watch-later state applies only without sync; with sync on, the
        // icons and action verbs come from the server flags in Get.
        if (!Auth.SYNC_STATE(Profile.this)) {
            if (Sql.Profile.Favourites.exists(FilmID)) {
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
            if (Sql.Profile.NextList.exists(FilmID)) {
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
        }

        // Viewed-history marks are always local, whatever the sync state.
        if (Sql.Profile.History.exists(FilmID)) {
            _check_btn.setImageResource(R.drawable.check_all);
        }

        // List data lets the title and subtitle show at once, before the request finishes; a
        // malformed "json" extra is only logged, and Get still fills the page.
        if (getIntent().hasExtra("json")) {
            try {
                ITEM_DATA = new JSONObject(getIntent().getExtras().getString("json"));
                setTitle(ITEM_DATA.getString("title"));
                getSupportActionBar().setSubtitle(ITEM_DATA.getString("original_title"));
            } catch (JSONException e) {
                Log.e("error_get_json", "cant_get_json_from_items");
            }
        } else {
            ITEM_DATA = null;
        }

        // Called last so the check, eye and heart views are already found when Get's callback
        // updates them.
        Get();
    }


    /**
     * Loads the item JSON from android.php by ID, shows the loader, and on any failure shows a
     * toast and closes the activity. On success it fills every view on the UI thread and sets the
     * fields that the click handlers use later.
     */
    private void Get() {
        Loading(true);
        // Every request in this class sends the same headers: the Host from Domain, the session
        // cookies from Auth and the X-FX-Token from Settings.
        Request _Req = new Request.Builder()
                .url(Domain.Get(Profile.this) + "/android.php?newsid=" + ID)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(Profile.this))
                .addHeader("Cookie", Auth.GetCookies(Profile.this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(Profile.this))
                .addHeader("User-Agent", "")
                .build();

        // enqueue runs the call on an OkHttp worker thread, so each callback posts its view work
        // to the UI thread with runOnUiThread.
        client.newCall(_Req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error closes the screen, because the click handlers need the fields
                // that only a successful load sets.
                Profile.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Profile.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                        Loading(false);
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Only 2xx responses are parsed; any other status takes the else branch at the end
                // and closes the activity the same way.
                if (response.isSuccessful()) {
                    // The body can be read only once, which is why it is read into a
                    // string before parsing; it is read here, on the worker thread.
                    String body = null;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        Log.e("ex", e.getMessage() + "/");
                    }
                    final String JSON = body;
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Loading(false);
                                JSONObject _jsonObject = new JSONObject(JSON);

                                // Relative page path, for example ID "123" with alt_name
                                // "some-name" gives "/123-some-name.html".
                                FILM_URI = "/" + ID + "-" + _jsonObject.getString("alt_name") + ".html";
                                // Section "7" marks a series ("S"); every other section is treated
                                // as a movie ("M").
                                if (_jsonObject.getString("section").equals("7")) {
                                    TYPE = "S";
                                } else {
                                    TYPE = "M";
                                }
                                URI = Domain.Get(Profile.this) + FILM_URI;

                                // Название
                                FILM_TITLE = Html.fromHtml(_jsonObject.getString("title")).toString();
                                setTitle(FILM_TITLE);
                                TextView _title = findViewById(R.id.filmix_api_title);
                                _title.setText(FILM_TITLE);

                                // Derived after FILM_TITLE is set because it is computed from the
                                // decoded title.
                                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(FILM_TITLE);

                                // O_Name
                                O_FilmName = Html.fromHtml(_jsonObject.getString("original_title")).toString();
                                getSupportActionBar().setSubtitle(O_FilmName);
                                TextView _subtitle = findViewById(R.id.filmix_api_subtitle);
                                _subtitle.setText(O_FilmName);

                                // Постер фильма
                                ImageView _poster_image = findViewById(R.id.filmix_api_poster);

                                // Picasso loads the poster asynchronously and shows null_poster if
                                // the load fails.
                                Picasso
                                        .with(Profile.this)
                                        .load(_jsonObject.getString("poster"))
                                        .error(R.drawable.null_poster)
                                        .into(_poster_image);
                                // Kept raw; PinShortcut later prefixes the domain when this value
                                // is a relative path.
                                POSTER = _jsonObject.getString("poster");
                                IMAGES.add(POSTER);

                                // Рейтинг КП
                                TextView _kp_name = findViewById(R.id.filmix_api_kp);
                                // Shown as rating then votes, for example "7.5" and "1200" give
                                // "7.5 (1200)"; the imdb line below uses the same format.
                                _kp_name.setText(String.format("%s (%s)", _jsonObject.getString("kp_rating"), _jsonObject.getString("kp_votes")));

                                // imdb рейтинг
                                TextView _imdb_name = findViewById(R.id.filmix_api_imdb);
                                _imdb_name.setText(String.format("%s (%s)", _jsonObject.getString("imdb_rating"), _jsonObject.getString("imdb_votes")));

                                // Качество
                                TextView _quality_name = findViewById(R.id.filmix_api_quality);
                                _quality_name.setText(_jsonObject.getString("rip"));

                                // Рейтинг фильма на Filmix
                                TextView _filmix_rating = findViewById(R.id.filmix_api_rating);
                                _filmix_rating.setText(_jsonObject.getString("rating"));

                                // Only a leading "-" gives the thumbs-down icon, so "0" and
                                // positive values show thumbs-up.
                                if (_jsonObject.getString("rating").startsWith("-")) {
                                    ImageView _thumb_rating = findViewById(R.id.filmix_api_thumbs);
                                    _thumb_rating.setImageResource(R.drawable.thumb_down);
                                } else {
                                    ImageView _thumb_rating = findViewById(R.id.filmix_api_thumbs);
                                    _thumb_rating.setImageResource(R.drawable.thumb_up);
                                }

                                // Series status and translation come only from list data, so a
                                // screen opened without the "json" extra shows neither.
                                if (ITEM_DATA != null) {
                                    // isNull is true for both a missing key and an explicit JSON
                                    // null, so either case leaves the status panel as it was.
                                    if (!ITEM_DATA.isNull("serial_stats")) {
                                        LinearLayout s_panel = findViewById(R.id.filmix_api_serials_status_panel);
                                        s_panel.setVisibility(View.VISIBLE);

                                        // Status "2" is shown as closed with a red badge and the
                                        // server's comment; any other status counts as airing.
                                        if (ITEM_DATA.getJSONObject("serial_stats").getString("status").equals("2")) {
                                            TextView status = findViewById(R.id.filmix_api_serials_status);
                                            status.setText("ЗАКРЫТ");
                                            // The badge background is applied only from Jelly Bean
                                            // on; older devices keep the text without it.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                status.setBackgroundResource(R.drawable.filmix_profile_serial_status_red);
                                            }

                                            TextView comment = findViewById(R.id.filmix_api_added_episodes);
                                            comment.setText(ITEM_DATA.getJSONObject("serial_stats").getString("comment"));

                                        } else {
                                            TextView status = findViewById(R.id.filmix_api_serials_status);
                                            status.setText("В ЭФИРЕ");

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                status.setBackgroundResource(R.drawable.filmix_profile_serial_status_green);
                                            }
                                            // The last-episode line appears only when the list
                                            // data includes an episode number.
                                            if (ITEM_DATA.getJSONObject("last_episode").has("episode")) {
                                                String last_episode = String.format("%s Серия (%s Сезон) - %s", ITEM_DATA.getJSONObject("last_episode").getString("episode"), ITEM_DATA.getJSONObject("last_episode").getString("season"), ITEM_DATA.getJSONObject("last_episode").getString("translation"));
                                                TextView comment = findViewById(R.id.filmix_api_added_episodes);
                                                comment.setText(last_episode);
                                            }
                                        }
                                    }

                                    // With no translation in the last-episode data, the fixed
                                    // label "Стандартный" is shown.
                                    if (ITEM_DATA.getJSONObject("last_episode").has("translation")) {
                                        TextView _translate = findViewById(R.id.filmix_api_translate);
                                        _translate.setText(ITEM_DATA.getJSONObject("last_episode").getString("translation"));
                                    } else {
                                        TextView _translate = findViewById(R.id.filmix_api_translate);
                                        _translate.setText("Стандартный");
                                    }
                                }

                                // Array fields are flattened to plain comma lists by JsArrToText
                                // before display.
                                TextView _country_name = findViewById(R.id.filmix_api_country);
                                _country_name.setText(
                                        JsArrToText(
                                                _jsonObject.getJSONArray("countries").toString()
                                        )
                                );

                                TextView _year_name = findViewById(R.id.filmix_api_year);
                                _year_name.setText(_jsonObject.getString("year"));

                                FilmYear = _jsonObject.getString("year");

                                // DESC is the year plus the actor list, a short HTML summary
                                // stored with history, favourites and watch-later entries.
                                DESC = "Год: " + FilmYear + "<br/>";

                                TextView _director = findViewById(R.id.filmix_api_directors);
                                _director.setText(
                                        JsArrToText(
                                                _jsonObject.getJSONArray("directors").toString()
                                        )
                                );

                                TextView _actors = findViewById(R.id.filmix_api_actors);
                                _actors.setText(
                                        JsArrToText(
                                                _jsonObject.getJSONArray("actors").toString()
                                        )
                                );
                                // Appends the text just set on the actors view, so DESC gets the
                                // same cleaned list that is shown.
                                DESC += _actors.getText();

                                TextView _genres = findViewById(R.id.filmix_api_genres);
                                _genres.setText(
                                        JsArrToText(
                                                _jsonObject.getJSONArray("categories").toString()
                                        )
                                );
                                // Computed a second time rather than read from the view; it is
                                // stored with list entries in the same way as DESC.
                                GENRES = JsArrToText(_jsonObject.getJSONArray("categories").toString());

                                TextView _duration = findViewById(R.id.filmix_api_duration);
                                _duration.setText(String.format("%s минут", _jsonObject.getString("duration")));

                                TextView _added = findViewById(R.id.filmix_api_added);
                                _added.setText(_jsonObject.getString("date"));

                                TextView _desc = findViewById(R.id.filmix_api_description);
                                // The replacements run in order: the full phrase first, then "на
                                // сайте" before the bare "сайте", so the quoted form wins where
                                // "на" precedes the word; the last step removes every remaining
                                // "онлайн".
                                _desc.setText(Html.fromHtml(
                                        _jsonObject
                                                .getString("short_story")
                                                .replace("Смотрите на сайте онлайн фильм", "Смотрите на Кино HD фильм")
                                                .replace("на сайте", "на \"Кино HD\"")
                                                .replace("сайте", "Кино HD")
                                                .replace("онлайн", "")
                                ));

                                // Up to five related items fill the fixed slots n_1 to n_5; the
                                // switch has no case for index 5 or above, so extra entries are
                                // skipped. Each slot's tag holds the related id that on_item_click
                                // reads.
                                if (_jsonObject.has("relates") && !_jsonObject.isNull("relates")) {
                                    JSONArray relates = _jsonObject.getJSONArray("relates");
                                    for (int i = 0; relates.length() > i; i++) {
                                        JSONObject rel = relates.getJSONObject(i);
                                        switch (i) {
                                            case 0:
                                                LinearLayout n1 = findViewById(R.id.n_1);
                                                n1.setVisibility(View.VISIBLE);

                                                TextView t1 = findViewById(R.id.t_1);

                                                n1.setTag(rel.getString("id"));
                                                t1.setText(rel.getString("title"));

                                                Picasso
                                                        .with(Profile.this)
                                                        .load(rel.getString("poster"))
                                                        .error(R.drawable.null_poster)
                                                        .into((ImageView) findViewById(R.id.p_1));

                                                break;
                                            case 1:
                                                LinearLayout n2 = findViewById(R.id.n_2);
                                                n2.setVisibility(View.VISIBLE);

                                                TextView t2 = findViewById(R.id.t_2);

                                                n2.setTag(rel.getString("id"));
                                                t2.setText(rel.getString("title"));

                                                Picasso
                                                        .with(Profile.this)
                                                        .load(rel.getString("poster"))
                                                        .error(R.drawable.null_poster)
                                                        .into((ImageView) findViewById(R.id.p_2));

                                                break;
                                            case 2:
                                                LinearLayout n3 = findViewById(R.id.n_3);
                                                n3.setVisibility(View.VISIBLE);

                                                TextView t3 = findViewById(R.id.t_3);

                                                n3.setTag(rel.getString("id"));
                                                t3.setText(rel.getString("title"));

                                                Picasso
                                                        .with(Profile.this)
                                                        .load(rel.getString("poster"))
                                                        .error(R.drawable.null_poster)
                                                        .into((ImageView) findViewById(R.id.p_3));

                                                break;
                                            case 3:
                                                LinearLayout n4 = findViewById(R.id.n_4);
                                                n4.setVisibility(View.VISIBLE);

                                                TextView t4 = findViewById(R.id.t_4);

                                                n4.setTag(rel.getString("id"));
                                                t4.setText(rel.getString("title"));

                                                Picasso
                                                        .with(Profile.this)
                                                        .load(rel.getString("poster"))
                                                        .error(R.drawable.null_poster)
                                                        .into((ImageView) findViewById(R.id.p_4));

                                                break;
                                            case 4:
                                                LinearLayout n5 = findViewById(R.id.n_5);
                                                n5.setVisibility(View.VISIBLE);

                                                TextView t5 = findViewById(R.id.t_5);

                                                n5.setTag(rel.getString("id"));
                                                t5.setText(rel.getString("title"));

                                                Picasso
                                                        .with(Profile.this)
                                                        .load(rel.getString("poster"))
                                                        .error(R.drawable.null_poster)
                                                        .into((ImageView) findViewById(R.id.p_5));

                                                break;
                                        }
                                    }
                                }

                                // Only the first trailer entry is kept, as its JSON text; with no
                                // "trailer" key TRAILER stays empty.
                                if (_jsonObject.getJSONObject("player_links").has("trailer") && _jsonObject.getJSONObject("player_links").getJSONArray("trailer").length() > 0) {
                                    TRAILER = _jsonObject.getJSONObject("player_links").getJSONArray("trailer").getJSONObject(0).toString();
                                }

                                // With sync on, the server flags decide both the icon and the verb
                                // the next click sends, for example favorited true gives a filled
                                // heart and "minus".
                                if (Auth.SYNC_STATE(Profile.this)) {
                                    if (_jsonObject.getBoolean("favorited")) {
                                        FAVS_ACTION = "minus";
                                        _fav_btn.setImageResource(R.drawable.a_heart);
                                    } else {
                                        FAVS_ACTION = "plus";
                                        _fav_btn.setImageResource(R.drawable.a_heart_outline);
                                    }

                                    if (_jsonObject.getBoolean("watch_later")) {
                                        WATCH_LATER_ACTION = "rm";
                                        _eye_btn.setImageResource(R.drawable.eye_light);
                                    } else {
                                        WATCH_LATER_ACTION = "add";
                                        _eye_btn.setImageResource(R.drawable.eye_outline);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage() + "/");
                                Profile.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Loading(false);
                                        Toast.makeText(Profile.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    response.close();
                    Log.e("notsuc", response.toString() + "/");
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Loading(false);
                            Toast.makeText(Profile.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns a JSON array's text into a readable list by removing brackets and quotes and adding a
     * space after each comma, then decoding HTML entities: ["A","B"] gives "A, B". Commas,
     * brackets or quotes inside names are changed too.
     */
    private static String JsArrToText(String data) {
        return Html.fromHtml(data.replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ")).toString();
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Hides the dialog only when it is showing, so calling Loading(false) twice is harmless.
     */
    private void Loading(boolean state) {
        if (state) {
            loader.show();
        } else {
            if (loader.isShowing()) {
                loader.dismiss();
            }
        }
    }

    /**
     * Searches sources with O_FilmName when it is not empty, otherwise FILM_TITLE, using play
     * action 2, then marks the item as viewed.
     */
    public void on_download_clicked(View btn) {
        String query = FILM_TITLE;
        // A null O_FilmName becomes empty so the length check falls back to FILM_TITLE.
        if (O_FilmName == null) {
            O_FilmName = "";
        }
        if (O_FilmName.length() > 0) {
            query = O_FilmName;
        }
        Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 2);
        VideoSources.Search(Profile.this, query, FilmYear, R_FilmName, TYPE, URI);
        SetCheck("Filmix");
    }

    /**
     * Opens the related item whose id is in the clicked slot's tag, as a new Profile with only
     * "u", and finishes this one so Back skips it. The local ID hides the static field here.
     */
    public void on_item_click(View btn) {
        String ID = btn.getTag().toString();
        Intent intent = new Intent(Profile.this, Profile.class);
        intent.putExtra("u", ID);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The comments screen gets the numeric ID, while the reviews screen below gets the
            // full URI.
            case R.id.filmix_menu_comments:
                Intent comments = new Intent(Profile.this, Comments.class);
                comments.putExtra("u", ID);
                comments.putExtra("t", FILM_TITLE);
                startActivity(comments);
                break;

            case R.id.filmix_menu_notification:
                if (Settings.NOTIFICATIONS_STATE.get(Profile.this)) {
                    if (Sql.Notification.Serials.exists(ID)) {
                        Sql.Notification.Serials.remove(ID);
                        Settings.NOTIFICATIONS_COUNT.set(Profile.this, Settings.NOTIFICATIONS_COUNT.get(Profile.this) - 1);
                    }
                    // Notifications are capped at 10 titles; NOTIFICATIONS_COUNT counts them.
                    else if (Settings.NOTIFICATIONS_COUNT.get(Profile.this) >= 10)
                        Toast.makeText(Profile.this, R.string.service_limit_error, Toast.LENGTH_SHORT).show();
                    // Needs the latest episode that UpdateEpisodes keeps: episode, season, date, id.
                    else if (SERIAL_EPISODE_INFO.size() > 0) {
                        Sql.Notification.Serials.set(ID, FILM_URI, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                        Settings.NOTIFICATIONS_COUNT.set(Profile.this, Settings.NOTIFICATIONS_COUNT.get(Profile.this) + 1);
                    }
                } else
                    Toast.makeText(Profile.this, R.string.service_disabled_error, Toast.LENGTH_SHORT).show();
                break;

            case R.id.filmix_menu_reviews:
                Intent reviews = new Intent(Profile.this, ReviewsFilmix.class);
                reviews.putExtra("u", URI);
                reviews.putExtra("t", FILM_TITLE);
                startActivity(reviews);
                break;

            // Cast uses the same title choice as play and download. With no cast app found a
            // notice is shown; when Cast.Has is true it starts at once with play action 1,
            // otherwise the user picks a player, which is saved as the default.
            case R.id.filmix_menu_cast_to_tv:
                String query = FILM_TITLE;
                if (O_FilmName == null) {
                    O_FilmName = "";
                }
                if (O_FilmName.length() > 0) {
                    query = O_FilmName;
                }
                final String finalQuery = query;
                if(Cast.Get(Profile.this).size() < 1){
                    new MaterialDialog.Builder(Profile.this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                } else {
                    if (Cast.Has(Profile.this)) {
                        Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 1);
                        VideoSources.Search(this, finalQuery, FilmYear, R_FilmName, TYPE, URI);
                        SetCheck("Filmix");
                    } else {

                        new MaterialDialog.Builder(Profile.this)
                                .items(Cast.Get(Profile.this))
                                .title(R.string.choose_cast_player)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                                        Settings.DEFAULT_CAST_PLAYER.set(Profile.this, text.toString());
                                        Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 1);
                                        VideoSources.Search(Profile.this, finalQuery, FilmYear, R_FilmName, TYPE, URI);
                                        SetCheck("Filmix");
                                    }
                                })
                                .show();
                    }
                }
                break;
            case R.id.menu_open_site:
                // This site link is built from the bare ID, without the alt_name part that URI
                // contains.
                WebLauncher.Open(Profile.this, Domain.Get(Profile.this) + "/" + ID + ".html");
                break;
            case R.id.menu_open_yt:
                Intent youtube = new Intent(Intent.ACTION_VIEW);
                // Both the YouTube and Kinopoisk searches use R_FilmName as the query.
                youtube.setData(Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(R_FilmName)));
                startActivity(youtube);
                break;
            case R.id.menu_open_kp:
                WebLauncher.Open(Profile.this, String.format("https://www.kinopoisk.ru/index.php?kp_query=%s", Uri.encode(R_FilmName)));
                break;
            case R.id.menu_create_shortcut:
                PinShortcut();
                break;
            case R.id.menu_share:
                Share();
                break;
        }
        // Calls the base method after handling, so items not listed here, such as the home button,
        // still reach their default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the player or other screens.
        MemoryCache.loadAds(this);
    }


    /**
     * Shares plain text built from the share_body string with FILM_TITLE and URI, and uses the
     * title as the subject.
     */
    private void Share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String bodyText = String.format(getString(R.string.share_body), FILM_TITLE, URI);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, FILM_TITLE);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
    }


    /**
     * Same title choice as download, but with play action 0.
     */
    public void on_play_clicked(View btn) {
        String query = FILM_TITLE;
        if (O_FilmName == null) {
            O_FilmName = "";
        }
        if (O_FilmName.length() > 0) {
            query = O_FilmName;
        }
        Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 0);
        VideoSources.Search(Profile.this, query, FilmYear, R_FilmName, TYPE, URI);
        SetCheck("Filmix");
    }


    /**
     * Marks the item as viewed after a play, download or cast. An existing history entry is
     * removed and written again, so the record carries the current fields and the given Host tag.
     */
    private void SetCheck(String Host) {
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", Host);
            _check_btn.setImageResource(R.drawable.check_all);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", Host);
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * Toggles the viewed mark, with "Filmix" as the host tag, and keeps the icon in step with the
     * Sql state.
     */
    public void on_check_clicked(View btn) {
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * Sets play action 0 before showing the trailer, the same as a normal play.
     */
    public void on_trailer_click(View btn) {
        Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 0);
        Trailer.Show(Profile.this, FILM_TITLE, KPID, TRAILER);
    }

    /**
     * With sync on, the current verb is sent and then flipped along with the icon; the icon
     * changes at once and does not wait for Sync's result. Without sync, the local Favourites list
     * is toggled by FilmID.
     */
    public void on_heart_clicked(View view) {
        if (Auth.SYNC_STATE(Profile.this)) {
            switch (FAVS_ACTION == null ? "" : FAVS_ACTION) {
                case "plus":
                    Sync.Favourites(Profile.this, FAVS_ACTION, ID);
                    FAVS_ACTION = "minus";
                    _fav_btn.setImageResource(R.drawable.a_heart);
                    break;
                case "minus":
                    Sync.Favourites(Profile.this, FAVS_ACTION, ID);
                    FAVS_ACTION = "plus";
                    _fav_btn.setImageResource(R.drawable.a_heart_outline);
                    break;
            }
        } else {
            if (Sql.Profile.Favourites.exists(FilmID)) {
                Sql.Profile.Favourites.remove(FilmID);
                _fav_btn.setImageResource(R.drawable.a_heart_outline);
            } else {
                Sql.Profile.Favourites.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
        }
    }

    /**
     * Same pattern as the heart, using the "add" and "rm" verbs and the local NextList.
     */
    public void on_eye_clicked(View view) {
        if (Auth.SYNC_STATE(Profile.this)) {
            switch (WATCH_LATER_ACTION == null ? "" : WATCH_LATER_ACTION) {
                case "add":
                    Sync.WatchLater(Profile.this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "rm";
                    _eye_btn.setImageResource(R.drawable.eye_light);
                    break;
                case "rm":
                    Sync.WatchLater(Profile.this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "add";
                    _eye_btn.setImageResource(R.drawable.eye_outline);
                    break;
            }
        } else {
            if (Sql.Profile.NextList.exists(FilmID)) {
                Sql.Profile.NextList.remove(FilmID);
                _eye_btn.setImageResource(R.drawable.eye_outline);
            } else {
                Sql.Profile.NextList.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
        }
    }

    /**
     * Passes the search title, type, numeric ID and O_FilmName to the torrent search screen.
     */
    public void on_torrent_finder_click(View view) {
        Intent intent = new Intent(Profile.this, Search.class);
        intent.putExtra("q", R_FilmName);
        intent.putExtra("type", TYPE);
        intent.putExtra("fid", ID);
        intent.putExtra("orig", O_FilmName);
        startActivity(intent);
    }

    /**
     * Sends a +1 vote. The reply keeps the new rating under "error"."rate", and a leading "+" is
     * removed, so "+12" is shown as "12". Network failures are ignored.
     */
    public void on_filmix_rating_up() {
        Request _Req = new Request.Builder()
                .url(Domain.Get(Profile.this) + "/engine/ajax/rating.php?go_rate=1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(Profile.this))
                .addHeader("Cookie", Auth.GetCookies(Profile.this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(Profile.this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();

        client.newCall(_Req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                }
                if (response.isSuccessful()) {
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String body = response.body().string();
                                JSONObject _Json = new JSONObject(body);
                                JSONObject _err = _Json.getJSONObject("error");
                                String rating = _err.getString("rate");
                                TextView _filmix_rating = findViewById(R.id.filmix_api_rating);
                                _filmix_rating.setText(rating.replace("+", ""));
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage() + "/");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as the upvote request but with go_rate=-1; the rating view is updated the same way.
     */
    public void on_filmix_rating_down() {
        Request _Req = new Request.Builder()
                .url(Domain.Get(Profile.this) + "/engine/ajax/rating.php?go_rate=-1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(Profile.this))
                .addHeader("Cookie", Auth.GetCookies(Profile.this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(Profile.this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        client.newCall(_Req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                }
                if (response.isSuccessful()) {
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String body = response.body().string();
                                JSONObject _Json = new JSONObject(body);
                                JSONObject _err = _Json.getJSONObject("error");
                                String rating = _err.getString("rate");
                                TextView _filmix_rating = findViewById(R.id.filmix_api_rating);
                                _filmix_rating.setText(rating.replace("+", ""));
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage() + "/");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Dialog positions map to the calls: 0 raises the rating and 1 lowers it.
     */
    public void on_rating_click(View view) {
        String[] items = {
                "Поднять [+]",
                "Снизить [-]",
        };
        new MaterialDialog.Builder(Profile.this)
                .title(R.string.rating_api_profile)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                on_filmix_rating_up();
                                break;
                            case 1:
                                on_filmix_rating_down();
                                break;
                        }
                    }
                })
                .show();
    }


    /**
     * Posts post_id and shows the episodes of the first season key in a dialog. The later
     * post(_form) call replaces the empty body set by method(), so the form is what is sent.
     */
    public void on_episodes_info_click(View btn) {
        RequestBody _form = new FormBody.Builder().add("post_id", ID).build();
        Request _Req = new Request.Builder()
                .url(Domain.Get(Profile.this) + "/api/episodes/get")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(Profile.this))
                .addHeader("Cookie", Auth.GetCookies(Profile.this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(Profile.this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create((MediaType) null, new byte[0]))
                .post(_form)
                .build();

        client.newCall(_Req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                }
                if (response.isSuccessful()) {
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String stringResponse = response.body().string();
                                JSONObject _message = new JSONObject(stringResponse);
                                JSONObject res = _message.getJSONObject("message");
                                JSONObject seasons = res.getJSONObject("episodes");

                                // Only the first key from names() is shown; the other seasons in
                                // "episodes" are skipped.
                                String season_name = seasons.names().get(0).toString();
                                JSONArray cur_season = seasons.getJSONArray(season_name);

                                String builder = "";
                                // Builds HTML per episode: number, with the "sd" value in bold
                                // when present, then name "n" and date "d". For e="5", sd="",
                                // n="Pilot", d="1 May" it appends "5 серия<br/>Pilot<br/>1
                                // May<br/> <br/>".
                                for (int i = 0; i < cur_season.length(); i++) {
                                    String episode;
                                    if (cur_season.getJSONObject(i).getString("sd").length() > 0) {
                                        episode = builder + "<b>" + cur_season.getJSONObject(i).getString("e") + " серия, осталось " + cur_season.getJSONObject(i).getString("sd") + "</b>";
                                    } else {
                                        episode = builder + cur_season.getJSONObject(i).getString("e") + " серия";
                                    }
                                    episode = episode + "<br/>" + cur_season.getJSONObject(i).getString("n");
                                    builder = episode + "<br/>" + cur_season.getJSONObject(i).getString("d") + "<br/> <br/>";
                                }
                                new MaterialDialog.Builder(Profile.this)
                                        .content(Html.fromHtml(builder))
                                        .title(season_name + " сезон")
                                        .positiveText(R.string.ok_button)
                                        .show();
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage() + "/");
                            }
                        }
                    });
                }
            }
        });
    }

    public void on_person_click(View btn) {
    }

    /**
     * Asks the episodes API for this ID and, when the list is not empty, shows its last element as
     * season, episode and translation. Errors are only logged, so the panel keeps whatever Get
     * set.
     */
    private void UpdateEpisodes() {
        RequestBody _form = new FormBody.Builder().add("post_id", ID).build();
        Request _Req = new Request.Builder()
                .url(Domain.Get(Profile.this) + "/api/movies/get_episodes")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(Profile.this))
                .addHeader("Cookie", Auth.GetCookies(Profile.this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(Profile.this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create((MediaType) null, new byte[0]))
                .post(_form)
                .build();

        client.newCall(_Req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                }
                if (response.isSuccessful()) {
                    Profile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String stringResponse = response.body().string();
                                JSONObject _message = new JSONObject(stringResponse);
                                JSONArray message = _message.getJSONArray("message");
                                if (message.length() > 0) {
                                    JSONObject last_episode = message.getJSONObject(message.length() - 1);
                                    SERIAL_EPISODE_INFO = new ArrayList<>(Arrays.asList(last_episode.getString("episode"), last_episode.getString("season"), last_episode.getString("date"), last_episode.getString("id")));
                                    LinearLayout s_panel = findViewById(R.id.filmix_api_serials_status_panel);
                                    // Эпизод (серия/сезон)
                                    String normal_format = String.format("%s Серия (%s Сезон)", last_episode.getString("episode"), last_episode.getString("season"));
                                    TextView added_episode = findViewById(R.id.filmix_api_added_episodes);
                                    // This text is replaced two lines below by the same line plus
                                    // the translation.
                                    added_episode.setText(normal_format);
                                    s_panel.setVisibility(View.VISIBLE);
                                    added_episode.setText(normal_format + " - " + last_episode.getString("translation"));
                                }
                            } catch (Exception e) {
                                Log.e("ex", e.getMessage() + "/");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the viewer on the first image, which is the poster once Get has run.
     */
    public void on_image_clicked(View btn) {
        new ImageViewer.Builder<>(Profile.this, IMAGES)
                .setStartPosition(0).show();
    }

    /**
     * Crops the bitmap to a circle, keeping it unchanged if the transform throws, then asks the
     * launcher to pin a shortcut that reopens this item.
     */
    private void AddShortcut(Bitmap bitmap) {
        try {
            CircleTransform circleTransform = new CircleTransform();
            bitmap = circleTransform.transform(bitmap);
        } catch (Exception ex) {
            Log.e("profile", "icon_transform_error");
        }

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            // The shortcut carries "u" and, when present, the list JSON, so the reopened screen
            // starts the same way as this one.
            Intent shortcutIntent = new Intent(this, Profile.class).setAction(Intent.ACTION_MAIN).putExtra("u", ID);
            // Items opened without list data have no JSON to pass along
            if (ITEM_DATA != null) {
                shortcutIntent.putExtra("json", ITEM_DATA.toString());
            }
            // The shortcut id comes from FilmID, for example "idf_123", so pinning the same item
            // again reuses the same id.
            ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(this, "id" + FilmID)
                    .setIntent(shortcutIntent)
                    .setShortLabel(FILM_TITLE)
                    .setLongLabel(FILM_TITLE)
                    .setIcon(bitmap != null ? IconCompat.createWithBitmap(bitmap) : IconCompat.createWithResource(this, R.drawable.null_poster))
                    .build();
            ShortcutManagerCompat.requestPinShortcut(this, pinShortcutInfo, null);
        } else {
            // Launchers that cannot pin shortcuts only get a toast.
            Toast.makeText(this, R.string.shortcut_launcher_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the poster bitmap without Ion's cache, scales it to 128x128 and passes it to
     * AddShortcut. A relative poster such as "/p.jpg" gets the domain prefixed first.
     */
    private void PinShortcut() {
        String subbed_image = POSTER;
        // Requires POSTER to be set, which happens only after Get succeeds.
        if (subbed_image.startsWith("/")) {
            subbed_image = String.format("%s%s", Domain.Get(Profile.this), subbed_image);
        }
        Ion.with(Profile.this).load(subbed_image).noCache().asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap originalBitmap) {
                if (e == null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, 128, 128, true);
                    AddShortcut(bitmap);
                } else {
                    // On a load error the error is logged and AddShortcut still runs, with a null
                    // bitmap.
                    Log.e("err", e.getMessage() + "/");
                    AddShortcut(null);
                }
            }
        });
    }
}
