/*
 * Shows a film or series page built from one JSON details response, and lets the user act on it.
 * onCreate works out a numeric id from an intent extra, from a URL's path, or from a fetched page
 * body, then calls Get. Get fetches the details asynchronously and fills the views and the
 * instance fields. The play, cast, download, share, list and shortcut handlers read those fields,
 * so they only hold data once Get's callback has run. The id is static, so every instance of
 * this activity shares it.
 */
package com.pellato.filmix.Views.Others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Framework.VideoSources;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Views.API.Comments;
import com.pellato.filmix.Views.ReviewsFilmix;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.gui.Search;

public class Kinopoisk extends AppCompatActivity {

    /**
     * The current numeric id, shared by every instance because it is static. onCreate or GetKP
     * overwrite it before Get formats it into the request URL.
     */
    private static String KPID = "666";
    /**
     * The raw "trailer" string from the last response. It can be null before any load, or the text
     * "null" when the JSON value was null.
     */
    private static String TRAILER;
    /**
     * The image URLs for the viewer. Get rebuilds the list for each response: index 0 is the
     * poster, and the screenshot previews follow in response order.
     */
    private ArrayList<String> IMAGES;

    /**
     * The details endpoint. The %s is filled with KPID by String.format in Get.
     */
    private static final String API = "https://apivideo.ru/api/kinopoisk.json?id=%s&token=YOUR_API_TOKEN";

    /**
     * All of these stay null until Get's callback fills them. FilmID is "kp_" plus the id and is
     * the key for every Sql.Profile list; DESC is the year line plus up to ten actor names, stored
     * with list entries; R_FilmName is the title as processed by
     * AnyHelper.ZonaHelper.RightFilmName, used for searches.
     */
    private String FILM_TITLE, O_FilmName, R_FilmName, FilmYear, DESC, TYPE, POSTER, FilmID, ID, GENRES;
    private ImageView _check_btn, _eye_btn, _fav_btn;
    /**
     * The indeterminate progress dialog shown while loading. Get's callback dismisses it, and so
     * does onDestroy if the screen closes first.
     */
    MaterialDialog loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView, so the layout inflates
        // with it. A theme name containing neither marker keeps the manifest default.
        if(Settings.Theme.GetTheme(this).contains("White")){
            this.setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            this.setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinopoisk);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.kp_title));

        // Fresco is set up here because on_image_clicked opens the Fresco-based ImageViewer.
        Fresco.initialize(this);

        _fav_btn = (ImageView) findViewById(R.id.filmix_heart_btn);
        _eye_btn = (ImageView) findViewById(R.id.filmix_eye_btn);
        _check_btn = (ImageView) findViewById(R.id.filmix_check_btn);

        loader = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true).show();

        // The id is resolved in order: an explicit "id" extra (also what pinned shortcuts send),
        // then the intent's data URL. The URL is parsed either from its last '-' or from a
        // two-segment path; otherwise the page is fetched and its body searched.
        if(getIntent().hasExtra("id")==true){
            Bundle extras = getIntent().getExtras();
            KPID = extras.getString("id");
            Get();
        } else if(getIntent()==null) {
            Toast.makeText(this, R.string.filmix_profile_uri_error_404, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // From here on, KPID briefly holds the whole URL text and is then narrowed down to the
            // id.
            KPID = getIntent().getDataString();
            Uri path = Uri.parse(KPID);
            if (KPID.contains("-")) {
                try {
                    // the id follows the last '-' and ends at the next '/'
                    int dash = KPID.lastIndexOf("-");
                    String rest = KPID.substring(dash + 1);
                    int slash = rest.indexOf("/");
                    KPID = rest.substring(0, slash).trim();
                    Get();
                } catch (Exception e){
                    Toast.makeText(this, R.string.unable_to_find_kpid, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {

                // Example: the path "/film/12345" has segments ["film", "12345"], so segment 1 is
                // the id. Any other segment count falls back to fetching the page.
                if (path.getPathSegments().size() == 2){
                    KPID = path.getPathSegments().get(1);
                    Get();
                } else {
                    GetKP(KPID);
                }
            }
        }
    }

    /**
     * Records this item as the last one opened and marks the three list buttons from stored state.
     * It then loads the details with caching off. Views are only touched inside the callback,
     * which runs after the response arrives.
     */
    private void Get(){
        ID = KPID;
        FilmID = "kp_"+ID;
        Sql.Profile.LastItem.set(FilmID);

        if (Sql.Profile.History.exists(FilmID)) {
            _check_btn.setImageResource(R.drawable.check_all);
        }

        if (Sql.Profile.NextList.exists(FilmID)) {
            _eye_btn.setImageResource(R.drawable.eye_light);
        }

        if (Sql.Profile.Favourites.exists(FilmID)) {
            _fav_btn.setImageResource(R.drawable.a_heart);
        }

        Ion.with(this).load(String.format(API, KPID)).noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // The dialog is dismissed whether the request succeeded or failed, before any
                // parsing.
                if (loader.isShowing()) loader.dismiss();
                if (e == null) {
                    String json = result.getResult();
                    try {
                        // Classifies the item by a plain substring search over the raw,
                        // still-escaped JSON text. If any of the six escaped markers appears
                        // anywhere in the body, TYPE is "S"; otherwise it is "M". TYPE is passed
                        // on to VideoSources.Search and the torrent search.
                        if(json.contains("\\u0441\\u0435\\u0440\\u0438\\u0430\\u043b")){
                            TYPE = "S";
                        } else if(json.contains("\\u0441\\u0435\\u0437\\u043e\\u043d")){
                            TYPE = "S";
                        } else if(json.contains("\\u0441\\u0435\\u0440\\u0438\\u044f")){
                            TYPE = "S";
                        } else if(json.contains("\\u0421\\u0435\\u0440\\u0438\\u044f")){
                            TYPE = "S";
                        } else if(json.contains("\\u0421\\u0435\\u0437\\u043e\\u043d")){
                            TYPE = "S";
                        } else if(json.contains("\\u0421\\u0435\\u0440\\u0438\\u0430\\u043b")){
                            TYPE = "S";
                        } else {
                            TYPE = "M";
                        }
                        // The list is recreated for each response, so images from an earlier load
                        // do not pile up.
                        IMAGES = new ArrayList<String>();
                        JSONObject jsonBody = new JSONObject(json);
                        if (jsonBody.has("name_ru")) {
                            String FilmName = jsonBody.getString("name_ru");
                            FILM_TITLE = FilmName;

                            R_FilmName = AnyHelper.ZonaHelper.RightFilmName(FilmName);
                            setTitle(FilmName);
                            TextView FilmNameTextView = (TextView) findViewById(R.id.kp_title);
                            // With org.json, getString on a JSON null yields the text "null". The
                            // code therefore swaps that text for a placeholder throughout. Note
                            // that replace also changes "null" anywhere inside a real value.
                            FilmNameTextView.setText(FilmName.replace("null", "..."));
                        }

                        // getString throws when "name_en" is missing. The outer catch then ends
                        // the screen, so this key is effectively required.
                        String original_title = jsonBody.getString("name_en");
                        if (!jsonBody.isNull("name_en")) {
                            getSupportActionBar().setSubtitle(original_title);
                            O_FilmName = jsonBody.getString("name_en");
                        }

                        FilmYear = jsonBody.getString("year");
                        // DESC starts with the year label and a line break. Actor names are
                        // appended later, and the whole string is saved with list entries.
                        DESC="Год: "+ FilmYear+"<br/>";

                        String FilmCountry = jsonBody.getString("country");

                        String FilmSlogon = jsonBody.getString("slogon");

                        String FilmGenre = jsonBody.getString("genre");
                        GENRES = FilmGenre;

                        String FilmDescription = jsonBody.getString("description");

                        String kpPoster = jsonBody.getString("poster_film_small");
                        // When the small poster is null, a URL is built from the id instead.
                        // Either way it becomes IMAGES[0] and POSTER, which PinShortcut later uses
                        // as the icon source.
                        if (jsonBody.isNull("poster_film_small")) {
                            kpPoster = "https://st.kp.yandex.net/images/film_iphone/iphone360_" + ID + ".jpg";
                        }

                        IMAGES.add(kpPoster);

                        Picasso.with(Kinopoisk.this).load(kpPoster).into((ImageView) findViewById(R.id.kp_poster));
                        POSTER=kpPoster;

                        TRAILER=jsonBody.getString("trailer");

                        String FilmMPAA = jsonBody.getString("age_limit");

                        String Duration = jsonBody.getString("time_film");

                        // Each rating is shown as "value (count)", for example "7.5 (1000)". A
                        // null part becomes "0" when it is displayed.
                        String IMDB = jsonBody.getJSONObject("rating").getString("imdb") + " (" + jsonBody.getJSONObject("rating").getString("imdb_num") + ")";

                        String KP = jsonBody.getJSONObject("rating").getString("kp_rating") + " (" + jsonBody.getJSONObject("rating").getString("kp_rating_num") + ")";

                        String premier_rus = jsonBody.getString("premier_rus");

                        if (!jsonBody.getJSONObject("creators").isNull("actor")) {
                            JSONArray ActorsArray = jsonBody.getJSONObject("creators").getJSONArray("actor");
                            String Actors = "";
                            // At most the first ten names are used. Each is followed by ", ". The
                            // trim then leaves a trailing comma, which the substring drops: "A, B,
                            // " becomes "A, B," and then "A, B".
                            if (ActorsArray.length() > 10){
                                for (int i = 0; i < 10; i++) {
                                    Actors += ActorsArray.getJSONObject(i).getString("name_person_ru") + ", ";
                                }
                            } else {
                                for (int i = 0; i < ActorsArray.length(); i++) {
                                    Actors += ActorsArray.getJSONObject(i).getString("name_person_ru") + ", ";
                                }
                            }
                            // The finished actor string goes into both DESC and the view.
                            // Directors are shown but not added to DESC.
                            Actors = Actors.trim();
                            if (Actors.length() > 0) Actors = Actors.substring(0, Actors.length() - 1);
                            DESC+=Actors;
                            TextView ActorsTextView = (TextView) findViewById(R.id.kp_actors);
                            ActorsTextView.setText(Actors);
                        } else {
                            TextView ActorsTextView = (TextView) findViewById(R.id.kp_actors);
                            ActorsTextView.setText("...");
                        }

                        if (!jsonBody.getJSONObject("creators").isNull("director")) {
                            JSONArray DirectorsArray = jsonBody.getJSONObject("creators").getJSONArray("director");
                            String Directors = "";
                            if (DirectorsArray.length() > 10){
                                for (int i = 0; i < 10; i++) {
                                    Directors += DirectorsArray.getJSONObject(i).getString("name_person_ru") + ", ";
                                }
                            } else {
                                for (int i = 0; i < DirectorsArray.length(); i++) {
                                    Directors += DirectorsArray.getJSONObject(i).getString("name_person_ru") + ", ";
                                }
                            }
                            Directors = Directors.trim();
                            if (Directors.length() > 0) Directors = Directors.substring(0, Directors.length() - 1);
                            TextView DirectorsTextView = (TextView) findViewById(R.id.kp_directors);
                            DirectorsTextView.setText(Directors);
                        } else {
                            TextView DirectorsTextView = (TextView) findViewById(R.id.kp_directors);
                            DirectorsTextView.setText("...");
                        }

                        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.kp_screens);
                        if (!jsonBody.isNull("screen_film")) {
                            JSONArray ScreenJSONArray = jsonBody.getJSONArray("screen_film");
                            // Every preview goes into IMAGES for the full-screen viewer. Only
                            // indexes 0 to 2 get one of the three fixed thumbnails; any further
                            // ones are viewer-only.
                            for (int i = 0; i < ScreenJSONArray.length(); i++) {
                                String item = ScreenJSONArray.getJSONObject(i).getString("preview");
                                IMAGES.add(item);
                                switch (i) {
                                    case 0:
                                        Picasso.with(Kinopoisk.this).load(item).into((ImageView) findViewById(R.id.kp_screen_1));
                                        break;
                                    case 1:
                                        Picasso.with(Kinopoisk.this).load(item).into((ImageView) findViewById(R.id.kp_screen_2));
                                        break;

                                    case 2:
                                        Picasso.with(Kinopoisk.this).load(item).into((ImageView) findViewById(R.id.kp_screen_3));
                                        break;
                                }
                            }
                            scrollView.setVisibility(View.VISIBLE);
                        } else {
                            scrollView.setVisibility(View.GONE);
                        }

                        if (original_title != null) {
                            TextView original_titleTextView = (TextView) findViewById(R.id.kp_subtitle);
                            original_titleTextView.setText(original_title.replace("null", "..."));
                        }

                        if (FilmYear == null) {
                            TextView FilmDateTextView = (TextView) findViewById(R.id.kp_year);
                            FilmDateTextView.setText("...");
                        } else {
                            TextView FilmDateTextView = (TextView) findViewById(R.id.kp_year);
                            FilmDateTextView.setText(FilmYear.replace("null", "..."));
                        }

                        if (FilmCountry == null) {
                            TextView FilmCountryTextView = (TextView) findViewById(R.id.kp_country);
                            FilmCountryTextView.setText("...");
                        } else {
                            TextView FilmCountryTextView = (TextView) findViewById(R.id.kp_country);
                            FilmCountryTextView.setText(FilmCountry.replace("null", "..."));
                        }

                        if (FilmSlogon == null) {
                            TextView FilmSlogonTextView = (TextView) findViewById(R.id.kp_slogon);
                            FilmSlogonTextView.setText("...");
                        } else {
                            TextView FilmSlogonTextView = (TextView) findViewById(R.id.kp_slogon);
                            FilmSlogonTextView.setText(FilmSlogon.replace("null", "..."));
                        }

                        if (FilmGenre == null) {
                            TextView FilmGenreTextView = (TextView) findViewById(R.id.kp_genres);
                            FilmGenreTextView.setText("...");
                        } else {
                            TextView FilmGenreTextView = (TextView) findViewById(R.id.kp_genres);
                            FilmGenreTextView.setText(FilmGenre.replace("null", "..."));
                        }
                        if (FilmDescription == null) {
                            TextView FilmDescriptionTextView = (TextView) findViewById(R.id.kp_description);
                            FilmDescriptionTextView.setText("...");
                        } else {
                            TextView FilmDescriptionTextView = (TextView) findViewById(R.id.kp_description);
                            FilmDescriptionTextView.setText(Html.fromHtml(FilmDescription.replace("null", "...")));
                        }

                        if (FilmMPAA != null) {
                            TextView FilmMPAATextView = (TextView) findViewById(R.id.kp_mpaa);
                            // The age limit is shown with a leading plus, for example "16" becomes
                            // "+16". A JSON null shows as "+0".
                            FilmMPAATextView.setText(String.format("+%s", (FilmMPAA.replace("null", "0"))));
                        }

                        if (Duration == null) {
                            TextView DurationTextView = (TextView) findViewById(R.id.kp_duration);
                            DurationTextView.setText("...");
                        } else {
                            TextView DurationTextView = (TextView) findViewById(R.id.kp_duration);
                            DurationTextView.setText(Duration.replace("null", "..."));
                        }

                        TextView KPTextView = (TextView) findViewById(R.id.kp_kp);
                        KPTextView.setText(KP.replace("null", "0"));

                        TextView IMDBTextView = (TextView) findViewById(R.id.kp_imdb);
                        IMDBTextView.setText(IMDB.replace("null", "0"));

                        TextView premier_rusTextView = (TextView) findViewById(R.id.kp_added);
                        premier_rusTextView.setText(premier_rus.replace("null", "..."));

                        TextView RateTextView = (TextView) findViewById(R.id.kp_rating);
                        // The review rating uses the same "value (count)" form as the other two
                        // ratings, with nulls shown as "0".
                        RateTextView.setText(String.format("%s (%s)", jsonBody.getJSONObject("rating").getString("good_review"), jsonBody.getJSONObject("rating").getString("good_review_vote_count")).replace("null", "0"));
                    } catch (Exception err) {
                        Log.e("ex", err.getMessage()+"/");
                        Toast.makeText(Kinopoisk.this, R.string.kp_data_err, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(Kinopoisk.this, R.string.kp_data_err, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    private void GetKP(String url){
        Ion.with(this)
                .load(url).followRedirect(false).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(e==null){
                    String body = result.getResult();
                    try {
                        if(body.contains("kp://filmDetail/")){
                            // the id follows "kp://filmDetail/" and ends at the next quote
                            int first = body.indexOf("kp://filmDetail/");
                            String rest = body.substring(first+16);
                            int last = rest.indexOf("\"");
                            KPID=rest.substring(0, last).trim();
                            Get();
                        } else {
                            Log.e("else", body);
                            Toast.makeText(Kinopoisk.this, R.string.unable_to_find_kpid, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e2){
                        Log.e("ex", e2.getMessage()+"/");
                        Toast.makeText(Kinopoisk.this, R.string.unable_to_find_kpid, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Log.e("else", e.getMessage()+"/");
                    Toast.makeText(Kinopoisk.this, R.string.unable_to_find_kpid, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kp_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.kp_menu_open_yt:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.youtube.com/results?search_query="+Uri.encode(R_FilmName)));
                startActivity(i);
                break;
            case R.id.kp_menu_open_kp:
                WebLauncher.Open(this, String.format("https://www.kinopoisk.ru/film/%s/", ID));
                break;
            case R.id.kp_menu_share:
                Share();
                break;
            case R.id.kp_menu_reviews:
                Intent intent2 = new Intent(Kinopoisk.this, ReviewsFilmix.class);
                intent2.putExtra("u", ID);
                intent2.putExtra("t", FILM_TITLE);
                startActivity(intent2);
                break;
            case R.id.kp_menu_comments:
                Intent intent3 = new Intent(Kinopoisk.this, Comments.class);
                intent3.putExtra("u", ID);
                intent3.putExtra("t", FILM_TITLE);
                startActivity(intent3);
                break;
            case R.id.kp_menu_create_shortcut:
                PinShortcut();
                break;
            case R.id.kp_menu_cast_to_tv:

                // The search query prefers the original-language name and falls back to the local
                // title when that name is absent or empty. O_FilmName is set to "" here, so later
                // uses never see null.
                String defTitle = FILM_TITLE;
                if(O_FilmName==null) O_FilmName = "";
                final String finalQ = (O_FilmName.length() > 0 ? O_FilmName : defTitle);

                // With no cast targets available, only an explanation dialog is shown and nothing
                // is searched.
                if(Cast.Get(this).size()<1){
                    new MaterialDialog.Builder(this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                    break;
                }

                // When Cast.Has reports a usable player, the search starts at once with play
                // action 1. Otherwise the user picks from the list, and the pick is saved as the
                // default cast player first.
                if(Cast.Has(this)==true){
                    Settings.DEFAULT_PLAY_ACTION.set(this, 1);
                    VideoSources.Search(this, finalQ, FilmYear, R_FilmName, TYPE, "");
                    SetCheck();
                    break;
                }

                // Open Selection Dialog
                new MaterialDialog.Builder(this)
                        .items(Cast.Get(this))
                        .title(R.string.choose_cast_player)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Runs later, when the user taps a list entry. It reads FilmYear,
                                // R_FilmName and TYPE as they are at that moment.
                                Settings.DEFAULT_CAST_PLAYER.set(Kinopoisk.this, text.toString());
                                Settings.DEFAULT_PLAY_ACTION.set(Kinopoisk.this, 1);
                                VideoSources.Search(Kinopoisk.this, finalQ, FilmYear, R_FilmName, TYPE, "");
                                SetCheck();
                            }
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps the progress dialog from outliving the activity when it finishes
        // before the callback has run.
        if (loader.isShowing()) loader.dismiss();
        super.onDestroy();
    }

    /**
     * Shares a plain-text message built from share_body, with the title and the link for this id.
     * The title is also the subject.
     */
    private void Share() {
        Intent sIntent = new Intent(android.content.Intent.ACTION_SEND);
        sIntent.setType("text/plain");
        String uri = "https://kinopoisk.ru/film/"+ID;
        String shareBody = String.format(getString(R.string.share_body), FILM_TITLE, uri);
        sIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FILM_TITLE);
        sIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sIntent, getString(R.string.share_title)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.loadAds(this);
    }

    /**
     * Starts the torrent search with the processed title and the original name. "fid" is always
     * "0" from this screen.
     */
    public void on_torrent_finder_click(View v) {
        final Intent torrentSearch = new Intent(this, Search.class);
        torrentSearch.putExtra("q", R_FilmName);
        torrentSearch.putExtra("type", TYPE);
        torrentSearch.putExtra("fid", "0");
        torrentSearch.putExtra("orig", O_FilmName);
        startActivity(torrentSearch);
    }

    /**
     * Toggles membership in NextList and sets the icon to match. An entry stores the poster,
     * genres, DESC and title captured by Get.
     */
    public void on_eye_clicked(View v) {
        if (Sql.Profile.NextList.exists(FilmID)) {
            Sql.Profile.NextList.remove(FilmID);
            _eye_btn.setImageResource(R.drawable.eye_outline);
        } else {
            Sql.Profile.NextList.set(FilmID, FilmID, POSTER, GENRES, DESC,FILM_TITLE);
            _eye_btn.setImageResource(R.drawable.eye_light);
        }
    }

    /**
     * Toggles the History entry. New entries are saved with "0", "0" and "Filmix" as their last
     * three values, the same as SetCheck.
     */
    public void on_check_clicked(View v) {
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        } else {
            Sql.Profile.History.set(FilmID, FilmID, POSTER, GENRES, DESC,FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    public void on_heart_clicked(View v) {
        if (Sql.Profile.Favourites.exists(FilmID)) {
            Sql.Profile.Favourites.remove(FilmID);
            _fav_btn.setImageResource(R.drawable.a_heart_outline);
        } else {
            Sql.Profile.Favourites.set(FilmID, FilmID, POSTER, GENRES, DESC,FILM_TITLE);
            _fav_btn.setImageResource(R.drawable.a_heart);
        }
    }

    /**
     * Marks the item as checked after a play, cast or download. An existing History entry is
     * removed and written again with the current data, so both paths end in the same state with
     * the check icon shown.
     */
    private void SetCheck(){
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, FilmID, POSTER, GENRES, DESC,FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        } else {
            Sql.Profile.History.set(FilmID, FilmID, POSTER, GENRES, DESC,FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * The three launch paths differ only in the DEFAULT_PLAY_ACTION value set before
     * VideoSources.Search: 0 here, 1 for cast, 2 for download. All three then mark the item in
     * History.
     */
    public void on_play_clicked(View v) {
        String defTitle = FILM_TITLE;
        if(O_FilmName==null) O_FilmName = "";
        String finalQ = (O_FilmName.length() > 0 ? O_FilmName : defTitle);
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        VideoSources.Search(this, finalQ, FilmYear, R_FilmName, TYPE, "");
        SetCheck();
    }

    public void on_download_clicked(View v) {
        String defTitle = FILM_TITLE;
        if(O_FilmName==null) O_FilmName = "";
        String finalQ = (O_FilmName.length() > 0 ? O_FilmName : defTitle);
        Settings.DEFAULT_PLAY_ACTION.set(this, 2);
        VideoSources.Search(this, finalQ, FilmYear, R_FilmName, TYPE, "");
        SetCheck();
    }


    /**
     * The trailer plays only when the field was loaded and is not the text "null". Play action 0
     * is set first in every case, even when only the toast is shown.
     */
    public void on_trailer_click(View view) {
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);

        if (TRAILER != null) {
            if (!TRAILER.equals("null")) {
                VideoLauncher.Launch(this, TRAILER, String.format("%s - трейлер", FILM_TITLE), null, "0", null);
            } else {
                Toast.makeText(this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
    }

    public void on_image_clicked(View view){
        // The clicked view's tag must parse as an integer. It becomes the start index into IMAGES,
        // where 0 is the poster and higher numbers are screenshots.
        int start = Integer.parseInt(view.getTag().toString());
        new ImageViewer.Builder<>(Kinopoisk.this, IMAGES)
                .setStartPosition(start)
                .show();
    }

    /**
     * Tries to crop the bitmap with CircleTransform and keeps the uncropped bitmap if that throws.
     * The shortcut relaunches this activity with an "id" extra, which onCreate's first branch
     * handles. The shortcut id is "id" plus FilmID, for example "idkp_12345", so it is the same
     * for each film.
     */
    private void AddShortcut(Bitmap bitmap) {
        try {
            bitmap = new CircleTransform().transform(bitmap);
        } catch (Exception e){
            Log.e("profile", "icon_transform_error");
        }
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(Kinopoisk.this)) {
            Intent shortcutIntent = new Intent(Kinopoisk.this, Kinopoisk.class)
                    .setAction(Intent.ACTION_MAIN)
                    .putExtra("id", ID);
            ShortcutInfoCompat pinShortcutInfo =
                    new ShortcutInfoCompat.Builder(Kinopoisk.this, "id"+FilmID)
                            .setIntent(shortcutIntent)
                            .setShortLabel(FILM_TITLE)
                            .setLongLabel(FILM_TITLE)
                            .setIcon(bitmap != null ? IconCompat.createWithBitmap(bitmap) : null)
                            .build();
            ShortcutManagerCompat.requestPinShortcut(Kinopoisk.this, pinShortcutInfo,
                    null);
        }else {
            Toast.makeText(this, R.string.shortcut_launcher_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTER is set only inside Get's callback. A relative path starting with '/' gets the
     * Domain.Get prefix before the download.
     */
    private void PinShortcut(){
        String Icon = POSTER;
        if(Icon.startsWith("/")==true){
            Icon=String.format("%s%s", Domain.Get(this), Icon);
        }

        Ion.with(Kinopoisk.this).load(Icon).noCache().asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if(e==null){
                    // The downloaded poster is scaled to 128 by 128 pixels before it becomes the
                    // shortcut icon.
                    Bitmap icon= Bitmap.createScaledBitmap(result, 128, 128, true);
                    AddShortcut(icon);
                } else {
                    Log.e("err", e.getMessage()+"/");
                    AddShortcut(null);
                }
            }
        });

    }

}
