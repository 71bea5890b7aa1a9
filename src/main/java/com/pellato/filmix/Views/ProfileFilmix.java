/*
 * Shows the details page of one film or series. onCreate takes the page address from the intent.
 * LoadPage downloads that HTML with OkHttp, and Parse cuts each field out by searching for fixed
 * markup markers, filling the views and fields such as ID, the titles, the poster, DESC and the
 * synced favourite and watch-later actions. The click and menu handlers then read those fields to
 * toggle local or synced bookmarks, vote, open video sources, trailers, torrents, comments and
 * shortcuts. When the account is synced, LoadPlaylist fetches the translation list and the current
 * subscriptions, and on_heart_clicked posts subscribe or unsubscribe forms whose replies reload
 * that list. Most fields are shared mutable state written by Parse, so the handlers assume the
 * page has already been parsed.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Framework.Sync;
import com.pellato.filmix.Framework.VideoSources;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Decoder;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Text;
import com.pellato.filmix.Helpers.Trailer;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Services.AVideo;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.pellato.filmix.Views.API.Profile;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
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
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;
import ru.veldetra.lib.torrents.gui.Search;

/**
 * The static fields here are shared by every instance of this activity and outlive any single one.
 * Opening another profile through on_item_click or a person's film list therefore overwrites them,
 * while the instance fields start empty for each new activity.
 */
public class ProfileFilmix extends AppCompatActivity {
    //static values
    private static String URI;
    private static String LINK_WOTHOUT_DOMAIN; //path part of URI
    /**
     * REVIEW_URI and COMMENTS_URI hold the links Parse reads from the page tabs, or null when a
     * tab is absent. The menu handlers test for null before opening the review or comment screens.
     */
    private static String REVIEW_URI;
    private static String COMMENTS_URI;
    /**
     * FILM_TITLE is the trimmed title from the h1 heading. It labels shortcuts, shares and
     * bookmarks, and it is the fallback search query when there is no original name.
     */
    private static String FILM_TITLE;
    /**
     * PERSONS and PERSONS_ID are parallel lists: index i of one names the actor whose person id is
     * index i of the other. on_person_click relies on this to map a picked row to GetPersonInfo.
     */
    private static ArrayList<String> PERSONS;
    private static ArrayList<String> PERSONS_ID;
    /**
     * TYPE is S when the page carries data-serial="yes" and M otherwise. It is passed to source
     * and torrent searches, and the Zona launch turns it into a series flag.
     */
    private static String TYPE;
    //service values
    private String ID;
    /**
     * FilmID is ID prefixed with f_. It is the key for local favourites, watch-later and history
     * rows, and it is part of the shortcut id.
     */
    private String FilmID;
    /**
     * FilmYear holds the year link text and is passed to the searches that take a year.
     */
    private String FilmYear;
    /**
     * Parse builds DESC from the year line, the translation line and the actor list, joined with
     * <br/> tags. It is stored with every local bookmark.
     */
    private String DESC;
    /**
     * TRAILER holds the decoded trailer link read from the page script. It stays null when that
     * script variable is absent.
     */
    private String TRAILER;
    /**
     * KPID is filled only by GetKPID when its lookup succeeds. While it is null, the menu falls
     * back to a name search and the sources receive a null id.
     */
    private String KPID;
    private String GENRES;
    /**
     * O_FilmName is the original title. The handlers set it to an empty string when it is null, so
     * their length test picks FILM_TITLE instead.
     */
    private String O_FilmName;
    /**
     * R_FilmName is the title as reworked by AnyHelper.ZonaHelper.RightFilmName, or FILM_TITLE
     * when that step yields nothing. It is the query handed to most sources.
     */
    private String R_FilmName;
    /**
     * POSTER keeps the og:image link exactly as the page gives it. PinShortcut prefixes the domain
     * when the link starts with a slash.
     */
    private String POSTER;
    private String HDGO_URI;
    /**
     * MOONWALK_URI comes from the same lookup as KPID. Its branch in on_play_checked proceeds only
     * when the value is non-empty.
     */
    private String MOONWALK_URI;
    /**
     * One OkHttp client serves the page, player-data, subscription and lookup calls of this
     * instance, so they share its connection pool.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * TRANS lists the translation names from the player data, in the reverse of the order names()
     * returned them. It starts empty, so on_heart_clicked takes the plain toggle path until
     * LoadPlaylist has replied.
     */
    private ArrayList<String> TRANS = new ArrayList<>();
    /**
     * SUBSCRIPTIONS is the JSON text of the subscribed translations array, or an empty string when
     * that array is empty.
     */
    private String SUBSCRIPTIONS;
    /**
     * FAVS_ACTION is plus when the item is not yet a synced favourite and minus when it is. Each
     * toggle sends the current value and then flips it.
     */
    private String FAVS_ACTION;
    /**
     * WATCH_LATER_ACTION works the same way as FAVS_ACTION, flipping between add and rm.
     */
    private String WATCH_LATER_ACTION;
    /**
     * SELECTED_TRANS holds the positions in TRANS whose names occur in SUBSCRIPTIONS. They
     * preselect the boxes of the subscription dialog.
     */
    private ArrayList<Integer> SELECTED_TRANS;
    /**
     * SERVICES is the source list of the ask-every-time dialog. GetKPID fills it with either eight
     * names or four.
     */
    private ArrayList<String> SERVICES;
    /**
     * SERIAL_EPISODE_INFO holds the newest episode as four strings, in the order UpdateEpisodes
     * adds them: episode, season, date, id.
     */
    private static ArrayList<String> SERIAL_EPISODE_INFO;
    /**
     * IMAGES feeds the full-screen viewer. It holds the enlarged poster first when one was found,
     * then each screenshot in page order.
     */
    private static ArrayList<String> IMAGES;

    //controls
    ImageView _fav_btn;
    /**
     * The eye and check buttons, like the heart above them, have their icons swapped by Parse and
     * the click handlers to show the watch-later and watched states.
     */
    ImageView _eye_btn;
    ImageView _check_btn;

    /**
     * Asks the site API for one person's short profile by id and fills a person_info view with
     * age, zodiac sign, birth date, career, birth place and both names, then shows it in a dialog.
     * The dialog's negative button opens a second list with the person's films; picking one starts
     * a new ProfileFilmix for that film's url and closes this one.
     */
    private void GetPersonInfo(String id) {
        // The headers mimic an in-page XMLHttpRequest with a random user agent, and Referer is the
        // current film page.
        Ion.with(this)
                .load("POST", Domain.Get(ProfileFilmix.this) + "/api/person/short_info")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(ProfileFilmix.this)).getHost())
                .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("id", id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result)
                    {
                        // On a transport error nothing is shown and the exception is dropped.
                        if ( e == null )
                        {
                            try
                            {
                                // Any missing key makes getString or getJSONObject throw, and the
                                // outer catch only logs it. The dialog therefore appears only when
                                // every field is present.
                                JSONObject f_json = new JSONObject(result.getResult());
                                final JSONObject f_message = f_json.getJSONObject("message");
                                final View dialog = getLayoutInflater().inflate(R.layout.person_info, null);
                                TextView person_name = (TextView) dialog.findViewById(R.id.person_name);
                                TextView person_orig_name = (TextView) dialog.findViewById(R.id.person_orig_name);
                                TextView person_bday = (TextView) dialog.findViewById(R.id.person_bday);
                                TextView person_career = (TextView) dialog.findViewById(R.id.person_career);
                                TextView person_location = (TextView) dialog.findViewById(R.id.person_location);
                                TextView person_age = (TextView) dialog.findViewById(R.id.person_age);
                                final ImageView person_image = (ImageView) dialog.findViewById(R.id.person_image);


                                // movies and movies_uri are filled in the same loop, so the list
                                // position picked later indexes the matching url.
                                JSONArray f_movies = f_message.getJSONArray("movies");

                                final ArrayList<String> movies = new ArrayList<>();
                                final ArrayList<String> movies_uri = new ArrayList<>();

                                for ( int i = 0; i < f_movies.length(); i++ )
                                {
                                    JSONObject movie = f_movies.getJSONObject(i);
                                    movies.add(movie.getString("title"));
                                    movies_uri.add(movie.getString("url"));
                                }

                                // Age and zodiac share one line, joined as "age, zodiac".
                                person_age.setText(String.format("%s, %s", f_message.getString("age_text"), f_message.getString("zodiak")));
                                person_bday.setText(String.format("%s", f_message.getString("birth")));
                                person_career.setText(f_message.getString("career"));
                                person_location.setText(f_message.getString("birth_place"));
                                person_name.setText(f_message.getString("name"));
                                person_orig_name.setText(f_message.getString("original_name"));

                                // When images are disabled in settings, the avatar view is hidden
                                // instead of loaded. Otherwise Picasso loads it cropped to a
                                // circle, with a fallback avatar on error.
                                if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) person_image.setVisibility(View.GONE);
                                else Picasso.with(ProfileFilmix.this)
                                        .load(f_message.getString("poster"))
                                        .transform(new CircleTransform())
                                        .error(R.drawable.noavatar)
                                        .into(person_image);



                                // The dialog's only button is the negative one, and its callback
                                // builds the film list dialog from the two lists filled above.
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .customView(dialog, true)
                                        .negativeText(R.string.with_acot)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                            {
                                                try
                                                {
                                                    // The name is read from f_message again here, so the
                                                    // JSONException has to be caught inside the click
                                                    // callback.
                                                    new MaterialDialog.Builder(ProfileFilmix.this)
                                                            .title(f_message.getString("name"))
                                                            .items(movies)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                                                {
                                                                    // Opens the chosen film in a fresh instance of this
                                                                    // activity, passing the url as the u extra, and then
                                                                    // finishes this instance.
                                                                    Intent intent = new Intent(ProfileFilmix.this, ProfileFilmix.class);
                                                                    intent.putExtra("u",movies_uri.get(which));
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            })
                                                            .show();
                                                }
                                                catch (JSONException ex1){ex1.printStackTrace();}
                                            }
                                        }).show();
                            }
                            catch (Exception ex){Log.e("err", ex.getMessage() + "/");}
                        }
                    }
                });
    }

    /**
     * Posts the post id to player_data with the saved cookies and, on success, rebuilds TRANS,
     * SUBSCRIPTIONS and SELECTED_TRANS from the translations object. Parse calls it when the
     * account is synced, and Subscribe and Unsubscribe call it after each reply.
     */
    private void LoadPlaylist()
    {
        // The form carries the post id and showfull=true.
        RequestBody form_body = new FormBody.Builder()
                .add("post_id", ID)
                .add("showfull", "true")
                .build();

        // Referer and the stored cookies tie the request to the logged-in session for this page.
        Request request = new Request.Builder()
                .url(Domain.Get(ProfileFilmix.this) + "/api/movies/player_data")
                .addHeader("Referer", URI)
                .addHeader("Cookie", Auth.GetCookies(ProfileFilmix.this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("Accept", "application/json, text/javascript, *; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(form_body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            // A failed call leaves TRANS and the subscription fields as they were.
            @Override
            public void onFailure(Call call, IOException e)
            {

            }

            @Override
            public void onResponse(Call call, final Response response)
            {
                if ( response.isSuccessful() )
                {
                    // The lists are replaced inside runOnUiThread, the same thread on which the
                    // click handlers read them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            String content;
                            try {content = response.body().string();}
                            catch (Exception ex)
                            {
                                Log.e("filmix_Err", ex.getMessage() + " /");
                                return;
                            }

                            try
                            {
                                JSONObject root = new JSONObject(content);
                                JSONObject translations = root.getJSONObject("message").getJSONObject("translations");
                                // The translation names are the keys of the flash object.
                                JSONArray names = translations.getJSONObject("flash").names();

                                // A new list replaces TRANS rather than clearing it, and names are
                                // added last first: for keys [A, B, C], TRANS becomes [C, B, A].
                                TRANS = new ArrayList<>();
                                for ( int i = 0; i < names.length(); i++ )
                                    TRANS.add(names.get(names.length()-(i+1)).toString());

                                JSONArray subscriptions = translations.getJSONArray("subscriptions");
                                // An empty array leaves SUBSCRIPTIONS as an empty string, so no
                                // translation matches in the loop below.
                                if ( subscriptions.length() > 0 )
                                    SUBSCRIPTIONS = subscriptions.toString();
                                else SUBSCRIPTIONS = "";

                                SELECTED_TRANS = new ArrayList<>();
                                // Membership is a substring test on the array's JSON text. With
                                // SUBSCRIPTIONS ["B"] and TRANS [C, B, A], only index 1 is
                                // selected.
                                for ( int i = 0; i < TRANS.size(); i++ )
                                {
                                    if ( SUBSCRIPTIONS.contains(TRANS.get(i)) ) SELECTED_TRANS.add(i);
                                }
                            }
                            catch (Exception ex){}
                        }
                    });

                }
                else response.close();
            }
        });
    }

    /**
     * Fetches the page at URI with the saved cookies behind a non-cancellable spinner and hands
     * the HTML to Parse on the main thread. A network failure, a non-success reply, an unreadable
     * body or an exception escaping Parse closes the activity.
     */
    private void LoadPage()
    {
        final MaterialDialog md = new MaterialDialog.Builder(ProfileFilmix.this)
                .cancelable(false)
                .progress(true,0)
                .progressIndeterminateStyle(true)
                .show();
        Request request_profile = new Request.Builder()
                .url(URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("Cookie", Auth.GetCookies(ProfileFilmix.this))
                .build();

        // OkHttp runs these callbacks off the main thread, so all view work is posted with
        // runOnUiThread.
        client.newCall(request_profile).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                md.dismiss();
                finish();
            }

            @Override
            public void onResponse(Call call, final Response response)
            {
                if ( response.isSuccessful() )
                {
                    // The body is read here, on the callback thread, so the main thread only
                    // parses it. If reading fails, body stays null and the runnable closes the
                    // activity.
                    String body = null;
                    try {body = response.body().string();}
                    catch (Exception ex) {}
                    final String result = body;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Parse catches errors field by field; this outer catch closes the
                                // page on anything that still escapes.
                                if ( result == null ) {finish(); return;}
                                Parse(result);
                            }
                            catch (Exception ex)
                            {finish();}
                        }
                    });
                }
                else { response.close(); finish(); }
                // This runs on both branches, after the parse has been posted but not necessarily
                // run.
                md.dismiss();
            }
        });
    }

    /**
     * Reads each field from the raw HTML by finding a fixed marker string, moving past it and
     * cutting up to the next < or quote. Each field sits in its own try, so a missing or changed
     * marker only hides or skips that one view. Order matters where fields build on each other:
     * the title comes before the R_FilmName fallback, the year before the translation and actors
     * because DESC is first assigned there, and ID before the bookmark icons, the playlist search
     * and the synced action states.
     */
    private void Parse(String result)
    {
        //movie or serial
        try
        {
            // The page flags a series with data-serial="yes"; anything else is treated as a movie.
            if ( result.contains("data-serial=\"yes\"") ) TYPE = "S";
            else TYPE = "M";
        }
        catch (Exception ex)
        {}

        //get q & set val
        try
        {
            // The pattern used throughout: indexOf finds the marker, the position moves past it,
            // and the text up to the next < is the value. For <h1 class="name"
            // itemprop="name">Title</h1> the value is Title. A marker found at index 0 counts as
            // absent, the same as -1.
            TextView ui = (TextView) findViewById(R.id.filmix_title);
            String q = "<h1 class=\"name\" itemprop=\"name\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("<");

                // Text.Beutifier.HTML turns the raw markup text into display text before it is
                // trimmed and stored.
                String value = Text.Beutifier.HTML(full_q.substring(0, o_pos));

                ui.setText(value.trim());
                FILM_TITLE = value.trim();
                // R_FilmName is derived from the untrimmed value.
                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(value);
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {Log.e("filmix_profile_title",ex.getMessage() + "/");}

        // Falls back to the plain title when the helper produced nothing or the title block
        // failed.
        if ( R_FilmName == null ) R_FilmName = FILM_TITLE;

        //get sq & set val
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_subtitle);

            // The original-name block follows the same cut as the title.
            String q = "<div class=\"origin-name\" itemprop=\"alternativeHeadline\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("<");
                // Unlike the title, the raw text is trimmed before Beutifier runs. An empty
                // original name hides the subtitle but still sets O_FilmName to an empty string.
                String value = Text.Beutifier.HTML(full_q.substring(0, o_pos).trim());

                ui.setText(value.trim());
                O_FilmName = value.trim();

                if ( value.length() == 0 )
                    ui.setVisibility(View.GONE);
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {} // не критично для работы приложения

        //Get data block
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_kp);

            // The rating marker is a class list on the link, and the value is the first <p>…</p>
            // after it. For …icon-kinopoisk"><p>7.5</p> the text shown is 7.5.
            String q = "kinopoisk btn-tooltip icon-kinopoisk";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                String full_q = result.substring(q_pos);
                int skp_pos = full_q.indexOf("<p>") + 3;
                String skp = full_q.substring(skp_pos);
                int oc_pos = skp.indexOf("</p>");
                String value = Text.Beutifier.HTML(skp.substring(0,oc_pos).trim());
                ui.setText(value);

            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex){} // не критично для работы приложения (:

        //get IMDB rating
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_imdb);

            // Same cut as the kinopoisk block, keyed on the imdb class list.
            String q = "imdb btn-tooltip icon-imdb";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                String full_q = result.substring(q_pos);
                int skp_pos = full_q.indexOf("<p>") + 3;
                String skp = full_q.substring(skp_pos);
                int oc_pos = skp.indexOf("</p>");
                String value = Text.Beutifier.HTML(skp.substring(0,oc_pos).trim());
                ui.setText(value);
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex){}

        //get Posotive value
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_prositive);

            // The positive and negative vote counts sit directly after the rateinf class markers.
            String q = "rateinf ratePos\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0)
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("<");
                String value = Text.Beutifier.HTML(full_q.substring(0, o_pos));
                ui.setText(value.trim());
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {}

        //get Negative value
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_negative);

            String q = "rateinf rateNeg\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0)
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("<");
                String value = Text.Beutifier.HTML(full_q.substring(0, o_pos));
                ui.setText(value.trim());
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {}

        //get negative %
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_negative_percentage);

            // The percentage is the attribute value up to the closing quote; for example,
            // data-percent-n="37" gives 37.
            String q = "data-percent-n=\"";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0)
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("\"");
                String value = full_q.substring(0, o_pos);
                // parseInt throws on a non-number before setText runs, so in that case both the
                // slider and the text stay unchanged.
                int percent = Integer.parseInt(value);
                ui.setText(String.format("%s%%", value.trim()));

                View progress = findViewById(R.id.filmix_negative_slider);

                // The slider is 160 dp wide at 100 percent. The first part is integer math, then
                // the result is scaled by density and rounded: 37 gives 37*160/100 = 59, which at
                // density 2.0 is 118.5 and is cast to 118 px.
                int px = (int) (percent * 160 / 100 * getResources().getDisplayMetrics().density + 0.5F);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(px, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));

                // Anchoring to the parent's right edge makes the negative bar extend leftward from
                // the right side.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                progress.setLayoutParams(layoutParams);

            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {}

        //get positive %
        try
        {
            TextView ui = (TextView) findViewById(R.id.filmix_prositive_percentage);

            // Only the positive text is set; there is no positive slider to resize.
            String q = "data-percent-p=\"";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0)
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int o_pos = full_q.indexOf("\"");
                String value = full_q.substring(0, o_pos);
                ui.setText(String.format("%s%%", value.trim()));

            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {}

        //get poster
        try
        {
            // The poster link comes from the og:image meta tag.
            String q = "<meta property=\"og:image\" content=\"";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int e_pos = full_q.indexOf("\"");
                String poster_uri = full_q.substring(0, e_pos);
                POSTER = poster_uri;
                // IMAGES gets the big variant by swapping thumbs/w220 for big in the path, while
                // the view loads the thumbnail unchanged and POSTER keeps the thumbnail link.
                String whole_size_poster = poster_uri.replace("thumbs/w220", "big");
                IMAGES.add(whole_size_poster);
                if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) findViewById(R.id.filmix_poster).setVisibility(View.GONE);
                else
                    Picasso.with(ProfileFilmix.this)
                        .load(poster_uri)
                        .error(R.drawable.null_poster)
                        .into((ImageView)findViewById(R.id.filmix_poster));
            }
        }
        catch (Exception ex)
        {}

        //get mpaa
        try
        {
            String q = "MPAA:</span><span class=\"item-content\">";
            int q_pos = result.indexOf(q);
            TextView ui = (TextView) findViewById(R.id.filmix_mpaa);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int crop = full_q.indexOf("<");
                // Only the digits of the MPAA value are kept and a plus is appended, so 16+ shows
                // as 16+; a value with no digits hides the view.
                String mpaa = full_q.substring(0, crop).trim().replaceAll("[^0-9]", "");
                if (mpaa.length() > 0)
                    ui.setText(mpaa + "+");
                else ui.setVisibility(View.GONE);
            }
            else ui.setVisibility(View.GONE);
        }
        catch (Exception ex )
        {}

        try
        {
            // Resolution numbers are stripped from the quality badge and the rest is upper-cased,
            // so "webdl 1080" becomes WEBDL.
            String q = "<div class=\"quality\">";
            int quality_position = result.indexOf(q);
            if ( quality_position > 0 )
            {
                quality_position += q.length();
                String full_quality = result.substring(quality_position);
                int end = full_quality.indexOf("<");
                String final_quality = full_quality.substring(0, end)
                        .replace("360", "").replace("480","")
                        .replace("720","").replace("1080","")
                        .replace("1440","").replace("2160","").trim();
                TextView ui = (TextView) findViewById(R.id.filmix_quality);
                ui.setText(final_quality.toUpperCase());
            }
        }
        catch (Exception ex)
        {}

        //get serial status
        try
        {
            // The series status is the text of the first ico span. The status panel is shown only
            // for the two Russian values meaning closed and on air, each with its own coloured
            // background.
            String q = "<span class=\"ico\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int s = full_q.indexOf("<");
                String status = full_q.substring(0, s).trim();
                TextView ui = (TextView) findViewById(R.id.filmix_serials_status);
                ui.setText(status.toUpperCase());

                LinearLayout panel = (LinearLayout) findViewById(R.id.filmix_serials_status_panel);

                // Any other status text leaves the panel hidden. The background is set only from
                // Jelly Bean up, but the panel shows on every version.
                switch ( status ) {
                    case "Закрыт":
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ui.setBackgroundResource(R.drawable.filmix_profile_serial_status_red);
                        panel.setVisibility(View.VISIBLE);
                        break;
                    case "В эфире":
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ui.setBackgroundResource(R.drawable.filmix_profile_serial_status_green);
                        panel.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ex)
        {}

        try
        {
            // The added-episodes text is wrapped in <u> and rendered with Html.fromHtml, so it
            // shows underlined.
            String q = "<span class=\"added-info\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_q = result.substring(q_pos);
                int s = full_q.indexOf("<");
                String added = full_q.substring(0, s).trim();

                TextView ui = (TextView) findViewById(R.id.filmix_added_episodes);
                added = "<u>" + added + "</u>";
                ui.setText(Html.fromHtml(added));
            }
        }
        catch (Exception ex)
        {}

        //get tizer
        try
        {
            // The tagline panel is shown unless the value is exactly a single dash.
            String q = "Слоган:</span><span class=\"item-content\">";
            int pos = result.indexOf(q);
            if ( pos > 0 )
            {
                pos += q.length();
                String full_tizer = result.substring(pos);
                int out = full_tizer.indexOf("<");
                String tizer = Text.Beutifier.HTML(full_tizer.substring(0, out).trim());
                TextView ui = (TextView) findViewById(R.id.filmix_tizer);
                ui.setText(tizer);
                LinearLayout ll = (LinearLayout) findViewById(R.id.filmix_tizer_panel);
                if ( !tizer.equals("-"))ll.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {} // не критично для работы приложения


        //get country
        try
        {
            // The country marker ends inside the opening <a tag, so the cut first skips to the
            // next > and then takes the text up to <. Only the first linked country is read.
            String q = "Страна:</span><span class=\"item-content\"><span><a";
            int pos = result.indexOf(q);
            if ( pos > 0 )
            {
                pos += q.length();
                String full_country = result.substring(pos);

                full_country = full_country.substring(full_country.indexOf(">") + 1);
                int out = full_country.indexOf("<");

                String countries = full_country.substring(0, out).trim();

                String value = Text.Beutifier.HTML(countries);
                LinearLayout ll = (LinearLayout) findViewById(R.id.filmix_country_panel);
                TextView ui = (TextView) findViewById(R.id.filmix_country);
                ui.setText(value);
                ll.setVisibility(View.VISIBLE);

            }
        }
        catch (Exception ex)
        {} // не критично для работы приложения (:

        // get year
        try
        {
            // Same skip-to-> cut as the country block, reading the year link's text.
            String q = "<a itemprop=\"copyrightYear\"";
            int year_box_position = result.indexOf(q);
            String year = "";
            if ( year_box_position > 0 )
            {
                year_box_position += q.length();
                String full_year_html = result.substring(year_box_position);
                full_year_html = full_year_html.substring(full_year_html.indexOf(">") + 1);
                int end = full_year_html.indexOf("<");
                year = Text.Beutifier.HTML(full_year_html.substring(0, end).trim());
                TextView ui = (TextView) findViewById(R.id.filmix_year);
                ui.setText(year);
                LinearLayout ll = (LinearLayout) findViewById(R.id.filmix_year_panel);
                ll.setVisibility(View.VISIBLE);
                FilmYear = year;
                // DESC is assigned here, not appended to, so this block must run before the
                // translation and actor blocks that add to it. For the year 2010 it starts as
                // "Год: 2010<br/>" (Year: 2010).
                DESC = "Год: " + year + "<br/>";
            }
        }
        catch (Exception ex)
        {} // не критично для работы приложения (:

        // Get directors
        try
        {
            // Directors are read from the block up to the first </div>. Each pass takes the text
            // after itemprop="name"> up to <, then drops everything before that <, so the next
            // href =" can be found. The lengths are written as numbers: href =" is 7 characters
            // and itemprop="name"> is 16.
            String q = "Режиссер:</span><span class=\"item-content\">";
            int directors_pos = result.indexOf(q);
            String directors = "";
            if ( directors_pos > 0 )
            {
                directors_pos += q.length();
                String full_dir_html = result.substring(directors_pos);
                full_dir_html = full_dir_html.substring(0, full_dir_html.indexOf("</div>"));
                while ( full_dir_html.contains("href =\"") )
                {
                    String temp = full_dir_html.substring(full_dir_html.indexOf("href =\"") + 7);
                    int s = temp.indexOf("\"");
                    String dir_href = temp.substring(0, s);
                    temp = temp.substring(s);
                    temp = temp.substring(temp.indexOf("itemprop=\"name\">") + 16);
                    s = temp.indexOf("<");
                    full_dir_html = temp.substring(s);
                    // Names collect as " A, B,"; the trailing comma is cut and the result trimmed,
                    // giving "A, B".
                    directors += " " + temp.substring(0,s).trim() + ",";
                }
                if ( directors.endsWith(",") ) directors = directors.substring(0, directors.length() - 1);
                directors = directors.trim();
                TextView ui = (TextView) findViewById(R.id.filmix_directors);
                ui.setText(directors.trim());
                // The panel is shown only when at least one name was found.
                if(directors.length() > 0)((LinearLayout) findViewById(R.id.filmix_directors_panel)).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){}

        //get translate
        try
        {
            // The translation line is shown and appended to DESC, followed by <br/>.
            String q = "Перевод:</span><span class=\"item-content\">";
            int pos = result.indexOf(q);
            if ( pos > 0 )
            {
                pos += q.length();
                String full_l = result.substring(pos);
                int o = full_l.indexOf("<");
                String lang = Text.Beutifier.HTML(full_l.substring(0, o).trim());
                TextView ui = (TextView) findViewById(R.id.filmix_translate);
                ui.setText(lang);
                ((LinearLayout) findViewById(R.id.filmix_translate_panel)).setVisibility(View.VISIBLE);
                DESC += lang + "<br/>";
            }
        }
        catch (Exception ex)
        {} // не критично для работы приложения (:

        //get characters
        try
        {
            // Actors use the same cut as the directors, but each pass first reads a data-id from
            // the remaining HTML.
            String q = "В ролях:</span><span class=\"item-content\">";
            int actor_pos = result.indexOf(q);
            String actors = "";
            if ( actor_pos > 0 )
            {
                actor_pos += q.length();
                String full_a_html = result.substring(actor_pos); //full html to trim
                full_a_html = full_a_html.substring(0, full_a_html.indexOf("</div>"));
                PERSONS = new ArrayList<>();
                PERSONS_ID = new ArrayList<>();
                while ( full_a_html.contains("href =\"") )
                {
                    // data-id=" is 9 characters. The search starts at the beginning of the
                    // remaining HTML, so the id found is the first one still left there.
                    String get_id = full_a_html.substring(full_a_html.indexOf("data-id=\"") + 9);
                    String id = get_id.substring(0, get_id.indexOf("\""));


                    String temp = full_a_html.substring(full_a_html.indexOf("href =\"") + 7);
                    int s = temp.indexOf("\"");
                    String ref = temp.substring(0, s);
                    temp = temp.substring(s);
                    temp = temp.substring(temp.indexOf("itemprop=\"name\">") + 16);
                    s = temp.indexOf("<");
                    full_a_html = temp.substring(s);
                    String person_name = temp.substring(0,s).trim();
                    // Only actors with an id go into PERSONS and PERSONS_ID, which keeps the two
                    // lists aligned; every name still goes into the shown text.
                    if ( id.length() > 0 )
                    {
                        PERSONS.add(person_name);
                        PERSONS_ID.add(id);
                    }
                    actors += " " + person_name + ",";
                }
                if ( actors.endsWith(",") ) actors = actors.substring(0, actors.length() - 1);
                TextView ui = (TextView) findViewById(R.id.filmix_actors);
                ui.setText(actors.trim());
                ((LinearLayout) findViewById(R.id.filmix_actors_panel)).setVisibility(View.VISIBLE);
                // DESC gets the comma list, with its leading space, after the year and translation
                // lines.
                DESC += actors;
            }
        }
        catch (Exception ex){}

        //get genres
        try
        {
            // This marker has a space between the closing and the opening span, unlike the other
            // markers.
            String q = "Жанр:</span> <span class=\"item-content\">";
            int g_pos = result.indexOf(q);
            String genres = "";
            if ( g_pos > 0 )
            {
                g_pos += q.length();
                String full_g_html = result.substring(g_pos);
                full_g_html = full_g_html.substring(0, full_g_html.indexOf("</div>"));
                // Each pass jumps to the next href=", then past the > that ends the tag, takes the
                // text up to <, and continues from that <.
                while ( full_g_html.contains("href=\"") )
                {
                    String temp = full_g_html.substring(full_g_html.indexOf("href=\""));
                    temp = temp.substring(temp.indexOf(">") + 1);
                    int e = temp.indexOf("<");
                    full_g_html = temp.substring(e);
                    genres += " " + temp.substring(0, e).trim() + ",";
                }

                if ( genres.endsWith(",") ) genres = genres.substring(0, genres.length() - 1);
                TextView ui = (TextView) findViewById(R.id.filmix_genres);
                ui.setText(genres.trim());
                ((LinearLayout) findViewById(R.id.filmix_genres_panel)).setVisibility(View.VISIBLE);
                // GENRES is the trimmed comma list and is stored with local bookmarks.
                GENRES = genres.trim();
            }
        }
        catch (Exception ex){} // не критично для работы приложения

        //get duration time
        try
        {
            String q = "Время:</span><span class=\"item-content\">";
            int pos = result.indexOf(q);
            if ( pos > 0 )
            {
                pos += q.length();
                String part = result.substring(pos);
                int o = part.indexOf("<");
                String timecode = Text.Beutifier.HTML(part.substring(0, o).trim());
                TextView ui = (TextView) findViewById(R.id.filmix_duration);
                ui.setText(timecode);
                ((LinearLayout) findViewById(R.id.filmix_duration_panel)).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {} // не критично для работы приложения (:

        //get description
        try
        {
            // The description runs to the first </div> after the full-story block, and its <br />
            // tags become new lines.
            String q = "<div class=\"full-story\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String full_html = result.substring(q_pos);
                int tail_block = full_html.indexOf("</div>");
                String final_html = full_html.substring(0, tail_block);
                // The replacements rewrite the page's wording about the site and run in order: the
                // longest phrase first, then the phrase with на, then the bare word, so a shorter
                // rule never breaks up a phrase a longer one should have matched. The last
                // replacement deletes its word.
                final_html = final_html.replace("<br />", "\n")
                        .replace("Смотрите на сайте онлайн фильм", "Смотрите на Кино HD фильм")
                        .replace("на сайте", "на \"Кино HD\"")
                        .replace("сайте", "Кино HD")
                        .replace("онлайн", "").trim();
                final_html = Text.Beutifier.HTML(final_html);
                TextView ui = (TextView) findViewById(R.id.filmix_description);
                ui.setText(final_html);
                ((LinearLayout) findViewById(R.id.filmix_description_panel)).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {} // не критично

        // get added timestamp
        try
        {
            // The cut skips to the first "> after the meta marker and reads the text up to the
            // next <, so the value is the visible text after the tag, not the content attribute.
            String q = "<meta itemprop=\"dateCreated\" content=\"";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                q_pos += q.length();
                String final_html = result.substring(q_pos);
                final_html = final_html.substring(final_html.indexOf("\">") + 2);
                final_html = final_html.substring(0, final_html.indexOf("<"));
                TextView ui = (TextView) findViewById(R.id.filmix_added);
                ui.setText(final_html);
                ((LinearLayout)findViewById(R.id.filmix_added_panel)).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {} // не критично

        //get screenshots
        try
        {
            // Every <img src=" in the frames list goes into IMAGES with the domain prefixed and
            // the big/original variant swapped in. Only the first three thumbnails are loaded into
            // the three screen views.
            String q = "<ul class=\"frames-list\">";
            int f_pos = result.indexOf(q);
            if ( f_pos > 0 )
            {
                String full_f_html = result.substring(f_pos);
                full_f_html = full_f_html.substring(0, full_f_html.indexOf("</ul>"));
                int s_count = 0;
                while ( full_f_html.contains("<img src=\"") )
                {
                    String temp = full_f_html.substring(full_f_html.indexOf("<img src=\"") + 10);
                    int s = temp.indexOf("\"");
                    full_f_html = temp.substring(s);
                    String full_p = Domain.Get(ProfileFilmix.this) + temp.substring(0,s);
                    // For …thumbs/w220/x_small.jpg the viewer gets …big/x_original.jpg, while the
                    // view loads the small thumbnail.
                    String new_cover = full_p;
                    new_cover = new_cover.replace("thumbs/w220", "big")
                            .replace("_small.jpg","_original.jpg");

                    IMAGES.add(new_cover);

                    ++s_count;
                    switch ( s_count )
                    {
                        case 1:
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) findViewById(R.id.filmix_screen_1).setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(full_p)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.filmix_screen_1));
                            break;
                        case 2:
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) findViewById(R.id.filmix_screen_2).setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(full_p)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.filmix_screen_2));
                            break;
                        case 3:
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) findViewById(R.id.filmix_screen_3).setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(full_p)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.filmix_screen_3));
                            break;

                    }

                }
                (findViewById(R.id.filmix_screen_panel)).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){} // не критично для работы приложения

        // get comments uri
        try
        {
            // item_pos + 43 equals the marker's length, so the cut starts right after href=" and
            // the link runs to the next quote. A missing tab leaves COMMENTS_URI null for the menu
            // check.
            String q = "data-id=\"comments\"><a rel=\"nofollow\" href=\"";
            int item_pos = result.indexOf(q);
            if ( item_pos > 0 )
            {
                String full_item_html = result.substring(item_pos + 43);
                int s = full_item_html.indexOf("\"");
                COMMENTS_URI = full_item_html.substring(0, s).trim();
            }
            else COMMENTS_URI = null;
        }
        catch (Exception ex){}

        // get reviews uri
        try
        {
            // The reviews marker is one character shorter than the comments one, hence 42.
            String q = "data-id=\"reviews\"><a rel=\"nofollow\" href=\"";
            int item_pos = result.indexOf(q);
            if ( item_pos > 0 )
            {
                String full_item_html = result.substring(item_pos + 42);
                int s = full_item_html.indexOf("\"");
                REVIEW_URI = full_item_html.substring(0, s).trim();
            }
            else REVIEW_URI = null;
        }
        catch (Exception ex){}

        //get id and set bookmarker domain
        try
        {
            // The post id is the text after the article class prefix up to the quote. For <article
            // class="fullstory news-12345" ID is 12345 and FilmID is f_12345.
            String q = "<article class=\"fullstory news-";
            String full_item_html = result.substring(result.indexOf(q) + q.length());
            int s = full_item_html.indexOf("\"");
            ID = full_item_html.substring(0, s).trim();
            //bookmark uri
            FilmID = "f_" + ID;

            // Without sync, the heart and eye icons come from the local tables. With sync, the
            // page itself sets them further down, and the translation list is fetched.
            if ( !Auth.SYNC_STATE(ProfileFilmix.this) )
            {
                if ( Sql.Profile.Favourites.exists(FilmID) )
                    _fav_btn.setImageResource(R.drawable.a_heart);

                if ( Sql.Profile.NextList.exists(FilmID) )
                    _eye_btn.setImageResource(R.drawable.eye_light);
            }
            else LoadPlaylist();

            // The watched mark comes from local history whether or not sync is on.
            if ( Sql.Profile.History.exists(FilmID) )
                _check_btn.setImageResource(R.drawable.check_all);

        }
        catch (Exception ex)
        {}
        //init playlist
        new Filmix().SearchPlaylist(ProfileFilmix.this, ID, FILM_TITLE);
        //get trailer url
        try
        {
            // The trailer link is the single-quoted value after this script variable; the +2 skips
            // the space and the opening quote. trailerVideoLink5 = 'abc'; yields abc, which
            // Decoder.Decode then turns into TRAILER.
            String q = "trailerVideoLink5 =";
            int l_pos = result.indexOf(q);
            if ( l_pos > 0 )
            {
                String full_l = result.substring(l_pos + q.length() + 2).trim();
                q = "'";
                int end = full_l.indexOf(q);
                TRAILER = full_l.substring(0,end).trim();
                TRAILER = Decoder.Decode(TRAILER);
            }
        }
        catch (Exception ex)
        {}

        //get related items
        try
        {
            // Each pass over the related items reads an href, then the following <img src=" (10
            // characters), then the text after <div class="film-name"> (23 characters), and
            // continues after the name. Relative poster paths get the domain prefixed.
            String q = "<div id=\"careers-actor\" class=\"slider slider-main\">";
            int q_pos = result.indexOf(q);
            if ( q_pos > 0 )
            {
                String full_q = result.substring(q_pos);
                int e_pos = full_q.indexOf("</ul>");
                String area = full_q.substring(0, e_pos);
                int counter = 0;

                while ( area.contains("href=\"") )
                {
                    counter++;
                    int s = 0;
                    String part = area.substring(area.indexOf("href=\"") + 6);
                    s = part.indexOf("\"");
                    String trunz = part.substring(s);
                    String href = part.substring(0, s);
                    part = trunz.substring(trunz.indexOf("<img src=\"") + 10);
                    s = part.indexOf("\"");
                    trunz = part.substring(s);
                    String poster = part.substring(0, s);
                    if ( poster.startsWith("/") ) poster = Domain.Get(ProfileFilmix.this) + poster;
                    part = trunz.substring(trunz.indexOf("<div class=\"film-name\">") + 23);
                    s = part.indexOf("<");
                    trunz = part.substring(s);
                    String name = part.substring(0, s);
                    area = trunz;

                    // Only the first five items fill slots 1 to 5 of the t_, p_ and n_ views, and
                    // the href goes into the n_ layout's tag, which on_item_click reads. Further
                    // items are parsed but not shown.
                    switch ( counter )
                    {
                        case 1:
                            TextView ui1 = (TextView) findViewById(R.id.t_1);
                            ui1.setText(name);
                            ImageView iv1 = (ImageView) findViewById(R.id.p_1);
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) iv1.setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(poster)
                                    .error(R.drawable.null_poster)
                                    .into(iv1);
                            LinearLayout ll1 = (LinearLayout) findViewById(R.id.n_1);
                            ll1.setTag(href);
                            break;
                        case 2:
                            TextView ui2 = (TextView) findViewById(R.id.t_2);
                            ui2.setText(name);
                            ImageView iv2 = (ImageView) findViewById(R.id.p_2);
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) iv2.setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(poster)
                                    .error(R.drawable.null_poster)
                                    .into(iv2);
                            LinearLayout ll2 = (LinearLayout) findViewById(R.id.n_2);
                            ll2.setTag(href);
                            break;
                        case 3:
                            TextView ui3 = (TextView) findViewById(R.id.t_3);
                            ui3.setText(name);
                            ImageView iv3 = (ImageView) findViewById(R.id.p_3);
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) iv3.setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(poster)
                                    .error(R.drawable.null_poster)
                                    .into(iv3);
                            LinearLayout ll3 = (LinearLayout) findViewById(R.id.n_3);
                            ll3.setTag(href);
                            break;
                        case 4:
                            TextView ui4 = (TextView) findViewById(R.id.t_4);
                            ui4.setText(name);
                            ImageView iv4 = (ImageView) findViewById(R.id.p_4);
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) iv4.setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(poster)
                                    .error(R.drawable.null_poster)
                                    .into(iv4);
                            LinearLayout ll4 = (LinearLayout) findViewById(R.id.n_4);
                            ll4.setTag(href);
                            break;
                        case 5:
                            TextView ui5 = (TextView) findViewById(R.id.t_5);
                            ui5.setText(name);
                            ImageView iv5 = (ImageView) findViewById(R.id.p_5);
                            if( Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) iv5.setVisibility(View.GONE);
                            else Picasso.with(ProfileFilmix.this)
                                    .load(poster)
                                    .error(R.drawable.null_poster)
                                    .into(iv5);
                            LinearLayout ll5 = (LinearLayout) findViewById(R.id.n_5);
                            ll5.setTag(href);
                            break;
                    }
                }
            }
        }
        catch (Exception ex){}

        // With sync on, the favourite and watch-later states are read from the page's onclick
        // handlers instead of the local tables.
        if ( Auth.SYNC_STATE(ProfileFilmix.this))
        {
            try
            {
                String q = "onclick=\"common.doFavorites";
                int pos = result.indexOf(q);
                if ( pos > 0 )
                {
                    // pos + 27 is the length of onclick="common.doFavorites, so args is the
                    // argument text up to ");". An argument containing plus means the item is not
                    // a favourite yet, shown with the outline heart.
                    String args = result.substring(pos + 27);
                    int end = args.indexOf(");");
                    args = args.substring(0,end);

                    if ( args.contains("plus") )
                    {
                        FAVS_ACTION = "plus";
                        _fav_btn.setImageResource(R.drawable.a_heart_outline);
                    }
                    else
                    {
                        FAVS_ACTION = "minus";
                        _fav_btn.setImageResource(R.drawable.a_heart);
                    }
                }
            }
            catch (Exception ex){}

            try
            {
                String q = "onclick=\"watch_later";
                int pos = result.indexOf(q);
                if ( pos > 0 )
                {
                    // pos + 20 is the length of onclick="watch_later. An argument containing true
                    // means the item can still be added, so the eye shows as an outline.
                    String args = result.substring(pos + 20);
                    int end = args.indexOf(");");
                    args = args.substring(0,end);

                    if ( args.contains("true") )
                    {
                        WATCH_LATER_ACTION = "add";
                        _eye_btn.setImageResource(R.drawable.eye_outline);
                    }
                    else
                    {
                        WATCH_LATER_ACTION = "rm";
                        _eye_btn.setImageResource(R.drawable.eye_light);
                    }
                }
            }
            catch (Exception ex){}
        }
    }

    /**
     * Sets the theme, resolves the page address, hands it to the Profile activity and then runs
     * the local load. The theme must be applied before super.onCreate and setContentView for the
     * layout to use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Theme names containing White or Dark pick the matching style; any other value keeps the
        // default theme.
        if ( Settings.Theme.GetTheme(this).contains("White") )
            setTheme(R.style.AppTheme);
        else if ( Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_filmix);

        // The up arrow shown here is handled by onSupportNavigateUp.
        android.support.v7.app.ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayHomeAsUpEnabled(true);

        _fav_btn = (ImageView) findViewById(R.id.filmix_heart_btn);
        _eye_btn = (ImageView) findViewById(R.id.filmix_eye_btn);
        _check_btn = (ImageView) findViewById(R.id.filmix_check_btn);


        // The address comes from the u extra when present, otherwise from the intent data, as when
        // a link is opened from outside the app.
        if ( getIntent().hasExtra("u") )
        {
            URI = getIntent().getExtras().getString("u");
            LINK_WOTHOUT_DOMAIN = Uri.parse(URI).getPath();
        } else if ( getIntent() == null )
        {
            Toast.makeText(ProfileFilmix.this, R.string.filmix_profile_uri_error_404, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            URI = getIntent().getDataString();
            LINK_WOTHOUT_DOMAIN = Uri.parse(URI).getPath();
        }

        // The address is passed on to Profile and this instance finishes. finish only schedules
        // the close, so the statements below still run, including LoadPage.
        Intent intent = new Intent(ProfileFilmix.this, Profile.class);
        intent.putExtra("u", URI);
        startActivity(intent);
        this.finish();
        //init values
        SERVICES = new ArrayList<>();
        // IMAGES is replaced here, before LoadPage, because Parse adds to it.
        IMAGES = new ArrayList<>();

        // Records this address as the last opened item.
        Sql.Profile.LastItem.set(URI);

        setTitle(getString(R.string.filmix_profile_info));

        //start parse
        LoadPage();
    }





    /**
     * Inflates the menu whose items onOptionsItemSelected dispatches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.filmix_profile, menu);

        return true;
    }

    /**
     * Every branch falls through to the superclass call, whose return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_create_shortcut:
                PinShortcut();
                break;

            case R.id.menu_share:
                Share();
                break;

            // With a known KPID the film's page opens directly; otherwise a search for the
            // URL-encoded R_FilmName opens.
            case R.id.menu_open_kp:
                String kp_url_uri;
                if ( KPID != null )
                    kp_url_uri = String.format("https://www.kinopoisk.ru/film/%s",KPID);
                else kp_url_uri = String.format("https://www.kinopoisk.ru/index.php?kp_query=%s",Uri.encode(R_FilmName));

                WebLauncher.Open(ProfileFilmix.this, kp_url_uri);
                break;
            // Opens a search for R_FilmName in whatever app handles the view intent.
            case R.id.menu_open_yt:
                Intent youtube = new Intent(Intent.ACTION_VIEW);
                youtube.setData(Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(R_FilmName)));
                startActivity(youtube);
                break;
            case R.id.menu_open_site:
                WebLauncher.Open(ProfileFilmix.this, URI);
                break;
            // With no entries from Cast.Get, a notice is shown. When Cast.Has is true, the search
            // starts at once. Otherwise a list of Cast.Get entries is shown, and the pick is saved
            // as DEFAULT_CAST_PLAYER before starting.
            case R.id.filmix_menu_cast_to_tv:
                if ( O_FilmName == null ) O_FilmName = "";
                // The query prefers the original name and falls back to FILM_TITLE when that is
                // empty.
                final String finalQ = O_FilmName.length() > 0 ? O_FilmName : FILM_TITLE;

                if( Cast.Get(ProfileFilmix.this).size() < 1 )
                {
                    new MaterialDialog.Builder(ProfileFilmix.this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                }
                else if(Cast.Has(ProfileFilmix.this))
                {
                    // 1 is the value the cast paths store as the default play action; play and
                    // trailer store 0 and download stores 2.
                    Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 1);
                    // With BETA_SEARCH on, VideoSources.Search runs and history records Filmix as
                    // the source; otherwise on_play_checked follows the default-source setting.
                    if ( Settings.BETA_SEARCH.get(ProfileFilmix.this) )
                    {
                        VideoSources.Search(ProfileFilmix.this, finalQ, FilmYear, R_FilmName , TYPE, URI);
                        SetCheck("Filmix");
                    }
                    else on_play_checked();
                }
                else
                    new MaterialDialog.Builder(ProfileFilmix.this)
                            .items(Cast.Get(ProfileFilmix.this))
                            .title(R.string.choose_cast_player)
                            .itemsCallback(new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                {
                                    Settings.DEFAULT_CAST_PLAYER.set(ProfileFilmix.this, text.toString());
                                    Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 1);

                                    if ( Settings.BETA_SEARCH.get(ProfileFilmix.this) )
                                    {
                                        VideoSources.Search(ProfileFilmix.this, finalQ, FilmYear, R_FilmName , TYPE, URI);
                                        SetCheck("Filmix");
                                    }
                                    else on_play_checked();
                                }
                            })
                            .show();
                break;
            // Comments and reviews open only when Parse found their link, and the title goes along
            // as t.
            case R.id.filmix_menu_comments:
                // check comments uri
                if( COMMENTS_URI == null) Toast.makeText(ProfileFilmix.this, R.string.filmix_profile_comments_empty, Toast.LENGTH_SHORT).show();
                else
                {
                    Intent comments = new Intent(ProfileFilmix.this, CommentsFilmix.class);
                    comments.putExtra("u", COMMENTS_URI);
                    comments.putExtra("t", FILM_TITLE);
                    startActivity(comments);
                }
                break;

            case R.id.filmix_menu_reviews:
                // check reviews uri
                if( REVIEW_URI == null) Toast.makeText(ProfileFilmix.this, R.string.filmix_profile_review_empty, Toast.LENGTH_SHORT).show();
                else
                {
                    Intent review = new Intent(ProfileFilmix.this, ReviewsFilmix.class);
                    review.putExtra("u", REVIEW_URI);
                    review.putExtra("t", FILM_TITLE);
                    startActivity(review);
                }
                break;
            // Notifications toggle a row in the serial notification table keyed by ID. Adding is
            // refused at a count of 10 or more and needs episode data from UpdateEpisodes;
            // removing does not touch the count.
            case R.id.filmix_menu_notification:
                if ( Settings.NOTIFICATIONS_STATE.get(ProfileFilmix.this) )
                {
                    if ( Sql.Notification.Serials.exists(ID) )
                        Sql.Notification.Serials.remove(ID);
                    else
                    {
                        if ( Settings.NOTIFICATIONS_COUNT.get(ProfileFilmix.this) >= 10 )
                            Toast.makeText(ProfileFilmix.this, R.string.service_limit_error, Toast.LENGTH_SHORT).show();
                        else
                        {
                            if ( SERIAL_EPISODE_INFO != null && SERIAL_EPISODE_INFO.size() > 0 )
                            {
                                // The table gets the season before the episode: indices 1, 0, 2, 3
                                // of a list stored in episode, season, date, id order.
                                Sql.Notification.Serials.set(ID, LINK_WOTHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                // The counter goes up only after a row has been written.
                                Settings.NOTIFICATIONS_COUNT.set(ProfileFilmix.this, Settings.NOTIFICATIONS_COUNT.get(ProfileFilmix.this) + 1);
                            }
                        }
                    }
                }
                else
                    Toast.makeText(ProfileFilmix.this, R.string.service_disabled_error, Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls MemoryCache.loadAds each time the activity comes to the foreground.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        MemoryCache.loadAds(this);
    }

    /**
     * The action bar's up arrow just closes this page.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Toggles the watched mark in local history keyed by FilmID. A new row stores the page data
     * with two 0 values and Filmix as the source label.
     */
    public void on_check_clicked(View view)
    {
        if ( Sql.Profile.History.exists(FilmID) )
        {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        }
        else
        {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * Starts the download flow: 2 is stored as the default play action, then either the broader
     * source search or the default-source choice runs, depending on BETA_SEARCH.
     */
    public void on_download_clicked(View view)
    {
        if ( O_FilmName == null ) O_FilmName = "";
        String q = O_FilmName.length() > 0 ? O_FilmName : FILM_TITLE;
        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 2);
        if ( Settings.BETA_SEARCH.get(ProfileFilmix.this) )
        {
            VideoSources.Search(ProfileFilmix.this, q, FilmYear, R_FilmName , TYPE, URI);
            SetCheck("Filmix");
        }
        else on_play_checked();
    }

    /**
     * Fetches the episode schedule for ID and shows the episodes of the first season key in a
     * dialog. Errors are only logged or printed.
     */
    public void on_episodes_info_click(View view)
    {
        Ion.with(ProfileFilmix.this)
                .load("POST", Domain.Get(ProfileFilmix.this) + "/api/episodes/get")
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(ProfileFilmix.this)).getHost())
                .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result)
                    {
                        if (e == null)
                        {
                            String html = result.getResult();
                            try
                            {
                                JSONObject f_json = new JSONObject(html);
                                JSONObject f_message = f_json.getJSONObject("message");
                                JSONObject episodes = f_message.getJSONObject("episodes");
                                // Only the first key of the episodes object is used, and its name
                                // also heads the dialog as "N сезон" (season N).
                                String season = episodes.names().get(0).toString();
                                JSONArray f_season = episodes.getJSONArray(season);

                                String content = "";
                                for ( int i = 0; i < f_season.length(); i++ )
                                {

                                    // An entry with a non-empty sd value is shown bold with the
                                    // time left; for e 5 and sd "3 дня" the line reads "5 серия,
                                    // осталось 3 дня" (episode 5, 3 days left). The n and d values
                                    // follow on their own lines, then a blank line.
                                    if ( f_season.getJSONObject(i).getString("sd").length() > 0 )
                                    {
                                        content += "<b>" + f_season.getJSONObject(i).getString("e") + " серия, осталось " + f_season.getJSONObject(i).getString("sd") + "</b>";
                                    }
                                    else
                                    {
                                        content += f_season.getJSONObject(i).getString("e") + " серия";
                                    }
                                    content += "<br/>" + f_season.getJSONObject(i).getString("n");
                                    content += "<br/>" + f_season.getJSONObject(i).getString("d") + "<br/> <br/>";

                                }
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .content(Html.fromHtml(content))
                                        .title(season + " сезон")
                                        .positiveText(R.string.ok_button)
                                        .show();
                            } catch (Exception ex){ex.printStackTrace();}
                        }
                        else Log.e("e", e.getMessage() + "/");
                    }
                });
    }

    /**
     * Toggles watch-later. With sync, the current WATCH_LATER_ACTION is sent and then flipped, so
     * the icon shows the state after sending, not a confirmed result, and a null action does
     * nothing. Without sync, the local NextList row is added or removed.
     */
    public void on_eye_clicked(View view)
    {
        if ( Auth.SYNC_STATE(ProfileFilmix.this)) {
            if ( WATCH_LATER_ACTION != null ) switch (WATCH_LATER_ACTION) {
                case "add":
                    Sync.WatchLater(ProfileFilmix.this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "rm";
                    _eye_btn.setImageResource(R.drawable.eye_light);
                    break;
                case "rm":
                    Sync.WatchLater(ProfileFilmix.this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "add";
                    _eye_btn.setImageResource(R.drawable.eye_outline);
                    break;
            }
        } else
        {
            if ( Sql.Profile.NextList.exists(FilmID) )
            {
                Sql.Profile.NextList.remove(FilmID);
                _eye_btn.setImageResource(R.drawable.eye_outline);
            }
            else
            {
                Sql.Profile.NextList.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
        }
    }

    /**
     * Sends a down vote for ID and redraws both counts, both percentages and the negative slider
     * from the reply.
     */
    public void on_filmix_rating_down(View view)
    {
        Ion.with(ProfileFilmix.this)
                .load(Domain.Get(ProfileFilmix.this) + "/engine/ajax/rating.php?go_rate=-1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result)
                    {
                        // Any failure, including a transport error that leaves no result, ends in
                        // the empty catch and leaves the views as they were.
                        try
                        {
                            JSONObject f_result = new JSONObject(result.getResult());
                            // The vote totals are read from the object under the error key of the
                            // reply.
                            JSONObject f_votes = f_result.getJSONObject("error");
                            String p_votes = f_votes.getString("p_votes");
                            String n_votes = f_votes.getString("n_votes");
                            String p_rate = f_votes.getString("p_rate");
                            String n_rate = f_votes.getString("n_rate");
                            //get negative %
                            TextView ui1 = (TextView) findViewById(R.id.filmix_negative_percentage);
                            ui1.setText(String.format("%s%%", n_rate.trim()));

                            int percent = Integer.parseInt(n_rate);
                            View progress = findViewById(R.id.filmix_negative_slider);
                            // Same width rule as in Parse: 160 dp at 100 percent, integer percent
                            // math first, then density, then rounding.
                            int px = (int) (percent * 160 / 100 * getResources().getDisplayMetrics().density + 0.5F);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(px, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            progress.setLayoutParams(layoutParams);

                            //get positive %
                            TextView ui = (TextView) findViewById(R.id.filmix_prositive_percentage);
                            ui.setText(String.format("%s%%", p_rate.trim()));

                            TextView neg_count = (TextView) findViewById(R.id.filmix_negative);
                            neg_count.setText(n_votes);

                            TextView pos_count = (TextView) findViewById(R.id.filmix_prositive);
                            pos_count.setText(p_votes);
                        }
                        catch (Exception ex){}


                    }
                });
    }

    /**
     * Same as on_filmix_rating_down, with go_rate=1.
     */
    public void on_filmix_rating_up(View view)
    {
        Ion.with(ProfileFilmix.this)
                .load(Domain.Get(ProfileFilmix.this) + "/engine/ajax/rating.php?go_rate=1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result)
                    {
                        try
                        {
                            JSONObject f_result = new JSONObject(result.getResult());
                            JSONObject f_votes = f_result.getJSONObject("error");
                            String p_votes = f_votes.getString("p_votes");
                            String n_votes = f_votes.getString("n_votes");
                            String p_rate = f_votes.getString("p_rate");
                            String n_rate = f_votes.getString("n_rate");
                            //get negative %
                            TextView ui1 = (TextView) findViewById(R.id.filmix_negative_percentage);
                            ui1.setText(String.format("%s%%", n_rate.trim()));

                            int percent = Integer.parseInt(n_rate);
                            View progress = findViewById(R.id.filmix_negative_slider);
                            int px = (int) (percent * 160 / 100 * getResources().getDisplayMetrics().density + 0.5F);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(px, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            progress.setLayoutParams(layoutParams);

                            //get positive %
                            TextView ui = (TextView) findViewById(R.id.filmix_prositive_percentage);
                            ui.setText(String.format("%s%%", p_rate.trim()));

                            TextView neg_count = (TextView) findViewById(R.id.filmix_negative);
                            neg_count.setText(n_votes);

                            TextView pos_count = (TextView) findViewById(R.id.filmix_prositive);
                            pos_count.setText(p_votes);
                        }
                        catch (Exception ex){}
                    }
                });

    }

    /**
     * Toggles favourites. Without sync, the local table is used. With sync and a known translation
     * list, a multi-choice dialog manages subscriptions and ties the favourite to them. With sync
     * and an empty list, FAVS_ACTION is sent and flipped.
     */
    public void on_heart_clicked(View view)
    {
        if ( Auth.SYNC_STATE(ProfileFilmix.this)) {
            if ( TRANS.size() > 0 )
            {
                // The boxes start checked at the positions in SELECTED_TRANS from the last
                // LoadPlaylist.
                final Integer[] init = SELECTED_TRANS.toArray(new Integer[SELECTED_TRANS.size()]);
                new MaterialDialog.Builder(ProfileFilmix.this)
                        .title("Подписки")
                        .items(TRANS)
                        .itemsCallbackMultiChoice(init, new MaterialDialog.ListCallbackMultiChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                            {
                                // Builds a form body from the checked names: with ID 7 and B
                                // checked it is id=7&translations[]=B. Names are inserted exactly
                                // as they appear.
                                String f_uri = "id=" + ID;
                                for ( int i = 0; i < text.length; i++ )
                                {
                                    f_uri += String.format("&translations[]=%s", text[i].toString());
                                }

                                // With nothing checked the body is just id=7, has no translations,
                                // and no subscribe is sent. Subscribing also makes the item a
                                // favourite if it was not one.
                                if ( f_uri.contains("translations") )
                                {
                                    Subscribe(f_uri);

                                    if ( FAVS_ACTION.equals("plus")) {
                                        Sync.Favourites(ProfileFilmix.this, FAVS_ACTION, ID);
                                        FAVS_ACTION = "minus";
                                        _fav_btn.setImageResource(R.drawable.a_heart);
                                    }
                                }

                                // unchecked is a copy of TRANS, so removing checked names here leaves
                                // TRANS whole.
                                ArrayList<String> unchecked = new ArrayList<>(TRANS);
                                int inital_size = unchecked.size();

                                for ( int i = 0; i < text.length; i++ )
                                {
                                    if ( unchecked.contains(text[i].toString()) )
                                    {
                                        unchecked.remove(text[i].toString());
                                    }
                                }

                                // The same kind of body is built from the unchecked names and sent
                                // to unsubscribe. For TRANS [A, B, C] with B checked, that is
                                // id=7&translations[]=A&translations[]=C.
                                f_uri = "id=" + ID;
                                for ( int i = 0; i < unchecked.size(); i++ )
                                {
                                    f_uri += String.format("&translations[]=%s", unchecked.get(i));
                                }

                                if ( f_uri.contains("translations") )
                                {
                                    Unsubscribe(f_uri);

                                    // The favourite is removed only when nothing was checked, so
                                    // unchecked still holds every name, and the item is currently
                                    // a favourite.
                                    if ( unchecked.size() == inital_size && FAVS_ACTION.equals("minus") ) {
                                        Sync.Favourites(ProfileFilmix.this, FAVS_ACTION, ID);
                                        FAVS_ACTION = "plus";
                                        _fav_btn.setImageResource(R.drawable.a_heart_outline);
                                    }
                                }


                                return true;
                            }
                        })
                        .positiveText(R.string.subscriptions_dialog_save_btn)
                        .negativeText(R.string.subscriptions_dialog_cancel_btn)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // Cancel unsubscribes with only the id and drops the favourite if
                                // it is set.
                                String f_uri = "id=" + ID;
                                Unsubscribe(f_uri);

                                if ( FAVS_ACTION.equals("minus") ) {
                                    Sync.Favourites(ProfileFilmix.this, FAVS_ACTION, ID);
                                    FAVS_ACTION = "plus";
                                    _fav_btn.setImageResource(R.drawable.a_heart_outline);
                                }
                            }
                        })
                        .show();
            } else
            {
                // With no translations known, the current action is sent and flipped, as in
                // on_eye_clicked.
                switch (FAVS_ACTION) {
                    case "plus":
                        Sync.Favourites(ProfileFilmix.this, FAVS_ACTION, ID);
                        FAVS_ACTION = "minus";
                        _fav_btn.setImageResource(R.drawable.a_heart);
                        break;
                    case "minus":
                        Sync.Favourites(ProfileFilmix.this, FAVS_ACTION, ID);
                        FAVS_ACTION = "plus";
                        _fav_btn.setImageResource(R.drawable.a_heart_outline);
                }
            }
        }
        else
        {
            // In local mode, the row keyed by FilmID is removed, or added with the page data.
            if ( Sql.Profile.Favourites.exists(FilmID) )
            {
                Sql.Profile.Favourites.remove(FilmID);
                _fav_btn.setImageResource(R.drawable.a_heart_outline);
            }
            else
            {
                Sql.Profile.Favourites.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
        }
    }

    /**
     * The view's tag is the start index into IMAGES, so tag 0 opens the poster when one was found.
     */
    public void on_image_clicked(View view)
    {
        int start = Integer.parseInt(view.getTag().toString());
        ImageViewer.Builder viewer = new ImageViewer.Builder(ProfileFilmix.this, IMAGES);
        viewer.setStartPosition(start);
        viewer.show();
    }

    /**
     * A related slot with no tag makes toString throw, which shows the missing-link toast instead.
     */
    public void on_item_click(View view)
    {
        try
        {
            String link = view.getTag().toString();
            Intent intent = new Intent(ProfileFilmix.this, ProfileFilmix.class);
            intent.putExtra("u", link);
            startActivity(intent);
            finish();
        }
        catch (Exception ex){Toast.makeText(ProfileFilmix.this, R.string.object_link_missing, Toast.LENGTH_SHORT).show();}
    }

    /**
     * Lists the actors that have ids; the picked position indexes PERSONS_ID for GetPersonInfo. An
     * empty list shows nothing.
     */
    public void on_person_click(View view)
    {
        if ( PERSONS.size() > 0 )
        {
            new MaterialDialog.Builder(ProfileFilmix.this)
                    .title(R.string.actors)
                    .items(PERSONS)
                    .itemsCallback(new MaterialDialog.ListCallback()
                    {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                        {
                            GetPersonInfo(PERSONS_ID.get(position));
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }
    /**
     * Starts a source according to VIDEO_SOURCES_DEFAULT. The ask-every-time value (Всегда
     * спрашивать) shows SERVICES as a list, and the other values launch one source directly. Each
     * launch first records its source in history through SetCheck. The extras differ per source:
     * several take t and kp, HDGO takes kpid, Kinokiwi takes ru, y and en, and Zona takes u, y and
     * the series flag.
     */
    public void on_play_checked()
    {
        switch ( Settings.VIDEO_SOURCES_DEFAULT.get(ProfileFilmix.this) )
        {
            case "Всегда спрашивать":
                new MaterialDialog.Builder(ProfileFilmix.this)
                        .title(R.string.change_source)
                        .items(SERVICES)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                {
                                    switch (text.toString()) {

                                        case "AVideo":
                                            SetCheck("AVideo");
                                            Intent av = new Intent(ProfileFilmix.this, AVideo.class);
                                            av.putExtra("t", R_FilmName);
                                            av.putExtra("kp", KPID);
                                            startActivity(av);
                                            break;
                                        case "Kodik":
                                            SetCheck("Kodik");
                                            Intent kodik = new Intent(ProfileFilmix.this, Kodik.class);
                                            kodik.putExtra("t", R_FilmName);
                                            kodik.putExtra("kp", KPID);
                                            startActivity(kodik);
                                            break;
                                        case "HDGo":
                                            SetCheck("HDGo");

                                            Intent hdgo = new Intent(ProfileFilmix.this, HDGO.class);
                                            hdgo.putExtra("t", R_FilmName);
                                            hdgo.putExtra("kpid", KPID);
                                            startActivity(hdgo);
                                            break;
                                        case "VideoFrame":
                                            SetCheck("VideoFrame");
                                            Intent vf = new Intent(ProfileFilmix.this, VideoFrame.class);
                                            vf.putExtra("t", R_FilmName);
                                            vf.putExtra("kp", KPID);
                                            startActivity(vf);
                                            break;
                                        case "Zona":
                                            // Zona receives true for TYPE S and false for M.
                                            boolean serial = TYPE.equals("S");
                                            SetCheck("Zona");
                                            Intent zona = new Intent(ProfileFilmix.this, Zona.class);
                                            zona.putExtra("u", R_FilmName);
                                            zona.putExtra("y", FilmYear);
                                            zona.putExtra("s", serial);
                                            startActivity(zona);

                                            break;
                                        case "Filmix":
                                            SetCheck("Filmix");

                                            Intent filmix = new Intent(ProfileFilmix.this, Filmix.class);
                                            filmix.putExtra("u", URI);
                                            filmix.putExtra("t", R_FilmName);
                                            startActivity(filmix);
                                            break;
                                        case "Kinokiwi":
                                            SetCheck("Kinokiwi");

                                            Intent kinokiwi = new Intent(ProfileFilmix.this, Kinokiwi.class);
                                            kinokiwi.putExtra("ru", R_FilmName);
                                            kinokiwi.putExtra("y", FilmYear);
                                            kinokiwi.putExtra("en", O_FilmName);
                                            startActivity(kinokiwi);
                                            break;
                                        case "Onlainfilm":
                                            SetCheck("Onlainfilm");

                                            Intent onlainfilm = new Intent(ProfileFilmix.this, Onlainfilm.class);
                                            onlainfilm.putExtra("ru", R_FilmName);
                                            startActivity(onlainfilm);
                                            break;
                                        // This option needs a non-empty MOONWALK_URI and a true
                                        // Launchers.checkMW; otherwise the user is offered the
                                        // store page or told that no link exists.
                                        case "Moonwalk":
                                            if ( MOONWALK_URI != null && MOONWALK_URI.length() > 0 )
                                            {
                                                if ( Launchers.checkMW(ProfileFilmix.this) )
                                                {
                                                    SetCheck("Moonwalk");
                                                    Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                                                }
                                                else
                                                {
                                                    new MaterialDialog.Builder(ProfileFilmix.this)
                                                            .title(R.string.profile_plugin_not_exist)
                                                            .content(R.string.profile_mw_plguin_not_exist_message)
                                                            .positiveText(R.string.profile_yes_btn)
                                                            .negativeText(R.string.profile_no_btn)
                                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                                                {
                                                                    if ( which == DialogAction.POSITIVE )
                                                                    {
                                                                        try
                                                                        {
                                                                            // The market: link opens the store app; when no app
                                                                            // handles it, the web store page opens instead.
                                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                                        }
                                                                        catch ( ActivityNotFoundException e )
                                                                        {
                                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                                        }
                                                                    }
                                                                }
                                                            })
                                                            .show();
                                                }

                                            }
                                            else Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            })
                            .show();
                    break;

                // The recommended default opens the Filmix source with the page URI and the search
                // name.
                case "Filmix (рекомендуем)":
                    SetCheck("Filmix");

                    Intent filmix = new Intent(ProfileFilmix.this, Filmix.class);
                    filmix.putExtra("u", URI);
                    filmix.putExtra("t", R_FilmName);
                    startActivity(filmix);
                    break;
                case "Zona":
                    SetCheck("Zona");

                    boolean serial = TYPE.equals("S");

                    Intent zona = new Intent(ProfileFilmix.this, Zona.class);
                    zona.putExtra("u", R_FilmName);
                    zona.putExtra("y", FilmYear);
                    zona.putExtra("s", serial);
                    startActivity(zona);
                    break;
                case "Onlainfilm":
                    SetCheck("Onlainfilm");

                    Intent onlainfilm = new Intent(ProfileFilmix.this, Onlainfilm.class);
                    onlainfilm.putExtra("ru", R_FilmName);
                    startActivity(onlainfilm);
                    break;
                case "Kinokiwi":
                    SetCheck("Kinokiwi");

                    Intent kinokiwi = new Intent(ProfileFilmix.this, Kinokiwi.class);
                    kinokiwi.putExtra("ru", R_FilmName);
                    kinokiwi.putExtra("y", FilmYear);
                    kinokiwi.putExtra("en", O_FilmName);
                    startActivity(kinokiwi);
                    break;
                case "HDGo":
                    SetCheck("HDGo");

                    Intent hdgo = new Intent(ProfileFilmix.this, HDGO.class);
                    hdgo.putExtra("t", R_FilmName);
                    hdgo.putExtra("kpid", KPID);
                    startActivity(hdgo);
                    break;
                case "VideoFrame":
                    SetCheck("VideoFrame");

                    Intent vf = new Intent(ProfileFilmix.this, VideoFrame.class);
                    vf.putExtra("t", R_FilmName);
                    vf.putExtra("kp", KPID);
                    startActivity(vf);
                    break;
                // Same checks and store offer as the dialog branch.
                case "Moonwalk":
                    if ( MOONWALK_URI != null && MOONWALK_URI.length() > 0 )
                    {
                        if ( Launchers.checkMW(ProfileFilmix.this) )
                        {
                            SetCheck("Moonwalk");
                            Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                        }
                        else
                        {
                            new MaterialDialog.Builder(ProfileFilmix.this)
                                    .title(R.string.profile_plugin_not_exist)
                                    .content(R.string.profile_mw_plguin_not_exist_message)
                                    .positiveText(R.string.profile_yes_btn)
                                    .negativeText(R.string.profile_no_btn)
                                    .onAny(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                        {
                                            if ( which == DialogAction.POSITIVE )
                                            {
                                                try
                                                {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                }
                                                catch ( ActivityNotFoundException e )
                                                {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                }
                                            }
                                        }
                                    })
                                    .show();
                        }

                    }
                    else Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                    break;
                case "AVideo":
                    SetCheck("AVideo");

                    Intent av = new Intent(ProfileFilmix.this, AVideo.class);
                    av.putExtra("t", R_FilmName);
                    av.putExtra("kp", KPID);
                    startActivity(av);
                    break;
                case "Kodik":
                    SetCheck("Kodik");

                    Intent kodik = new Intent(ProfileFilmix.this, Kodik.class);
                    kodik.putExtra("t", R_FilmName);
                    kodik.putExtra("kp", KPID);
                    startActivity(kodik);
                    break;
            }
    }

    /**
     * Plain play stores 0 as the default play action and always runs VideoSources.Search, unlike
     * download and cast, which consult BETA_SEARCH first.
     */
    public void on_play_clicked(View view)
    {
        if ( O_FilmName == null ) O_FilmName = "";
        String q = O_FilmName.length() > 0 ? O_FilmName : FILM_TITLE;
        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 0);

        VideoSources.Search(ProfileFilmix.this, q, FilmYear, R_FilmName , TYPE, URI);
        SetCheck("Filmix");
    }

    /**
     * Opens the torrent search with the search name, the type, the post id and the original name.
     */
    public void on_torrent_finder_click(View view)
    {
        Intent torrent_search = new Intent(ProfileFilmix.this, Search.class);
        torrent_search.putExtra("q", R_FilmName);
        torrent_search.putExtra("type", TYPE);
        torrent_search.putExtra("fid", ID);
        torrent_search.putExtra("orig", O_FilmName);
        startActivity(torrent_search);
    }

    /**
     * Stores 0 as the default play action and passes the title, KPID and decoded TRAILER to
     * Trailer.Show; KPID or TRAILER may be null here.
     */
    public void on_trailer_click(View view)
    {
        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 0);
        Trailer.Show(ProfileFilmix.this, FILM_TITLE, KPID, TRAILER);

    }

    /**
     * Pins a home-screen shortcut that reopens this activity with the page URI as u. The icon is
     * cropped to a circle; if that throws, the unchanged bitmap is used, and a null bitmap falls
     * back to the placeholder poster.
     */
    private void AddShortcut(Bitmap icon)
    {
        try
        {
            icon = new CircleTransform().transform(icon);
        }
        catch (Exception ex){Log.e("profile", "icon_transform_error");}

        // Launchers that cannot pin shortcuts get a toast instead.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(ProfileFilmix.this))
        {
            // The shortcut id is the text id followed by FilmID, so pinning the same film again
            // uses the same id.
            ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(ProfileFilmix.this, "id" + FilmID)
                    .setIntent(new Intent(ProfileFilmix.this, ProfileFilmix.class).setAction(Intent.ACTION_MAIN).putExtra("u", URI))
                    .setShortLabel(FILM_TITLE)
                    .setLongLabel(FILM_TITLE)
                    .setIcon(icon != null ? IconCompat.createWithBitmap(icon) : IconCompat.createWithResource(ProfileFilmix.this, R.drawable.null_poster))
                    .build();

            ShortcutManagerCompat.requestPinShortcut(ProfileFilmix.this, pinShortcutInfo, null);
        }
        else
        {
            Toast.makeText(ProfileFilmix.this, R.string.shortcut_launcher_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the poster, prefixing the domain to a relative path, and pins the shortcut with it
     * scaled to 128 by 128. On a download error the shortcut is pinned with the placeholder icon.
     */
    private void PinShortcut()
    {
        String poster = POSTER;
        if (poster.startsWith("/")) poster = String.format("%s%s", Domain.Get(ProfileFilmix.this), poster);

        Ion.with(ProfileFilmix.this)
                .load(poster)
                .noCache()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bp)
                    {
                        if ( e == null )
                        {
                            AddShortcut(android.graphics.Bitmap.createScaledBitmap(bp, 128, 128, true));
                        }
                        else { Log.e("err", e.getMessage() + "/"); AddShortcut(null);}
                    }
                });
    }

    /**
     * Posts the prepared form body to subscribe in the background and reloads translations when
     * the reply comes.
     */
    private void Subscribe(String f_uri)
    {
        try
        {
            // f_uri is already a form-encoded string, so it is sent as the raw body.
            MediaType media_type = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
            RequestBody form_body = RequestBody.create(media_type, f_uri);
            Request request = new Request.Builder()
                    .url(Domain.Get(ProfileFilmix.this) + "/api/movies/subscribe")
                    .addHeader("Referer", URI)
                    .addHeader("Cookie", Auth.GetCookies(ProfileFilmix.this))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                    .addHeader("Accept", "application/json, text/javascript, *; q=0.01")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(form_body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {Log.e("ex", e.getMessage() + " / ");}

                @Override
                public void onResponse(Call call, Response response)
                {
                    // The reply is only closed, then the translation list is reloaded so
                    // SELECTED_TRANS reflects the change. On a failure the error is logged and no
                    // reload happens.
                    response.close();
                    LoadPlaylist();
                }
            });
        }
        catch (Exception ex) {Log.e("ex", ex.getMessage() + " / ");}
    }

    /**
     * Mirror of Subscribe against the unsubscribe endpoint: posts the prepared form body, closes
     * the reply and reloads the translation list.
     */
    private void Unsubscribe(String f_uri)
    {
        try
        {
            MediaType media_type = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
            RequestBody form_body = RequestBody.create(media_type, f_uri);
            Request request = new Request.Builder()
                    .url(Domain.Get(ProfileFilmix.this) + "/api/movies/unsubscribe")
                    .addHeader("Referer", URI)
                    .addHeader("Cookie", Auth.GetCookies(ProfileFilmix.this))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                    .addHeader("Accept", "application/json, text/javascript, *; q=0.01")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(form_body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {Log.e("ex", e.getMessage() + " / ");}

                @Override
                public void onResponse(Call call, Response response)
                {
                    response.close();
                    LoadPlaylist();
                }
            });
        }
        catch (Exception ex) {Log.e("ex", ex.getMessage() + " / ");}
    }

    /**
     * Replaces SERIAL_EPISODE_INFO with an empty list, fetches episode data for ID, and stores the
     * last element of the message array as episode, season, date and id.
     */
    private void UpdateEpisodes()
    {
        SERIAL_EPISODE_INFO = new ArrayList<>();

        Ion.with(ProfileFilmix.this)
                .load("POST", Domain.Get(ProfileFilmix.this) + "/api/movies/get_episodes")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(ProfileFilmix.this))
                .addHeader("Referer", Domain.Get(ProfileFilmix.this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if ( e == null )
                        {
                            try
                            {
                                JSONObject root = new JSONObject(result.getResult());
                                JSONArray episodes = root.getJSONArray("message");
                                // The newest episode is taken as the last array element; an empty
                                // array makes this throw and leaves the list empty.
                                JSONObject episode = episodes.getJSONObject(episodes.length()-1);

                                SERIAL_EPISODE_INFO.add(episode.getString("episode"));
                                SERIAL_EPISODE_INFO.add(episode.getString("season"));
                                SERIAL_EPISODE_INFO.add(episode.getString("date"));
                                SERIAL_EPISODE_INFO.add(episode.getString("id"));

                                // An existing notification row is removed and written again, so it
                                // carries the new episode data.
                                if ( Sql.Notification.Serials.exists(ID) )
                                {
                                    Sql.Notification.Serials.remove(ID);
                                    Sql.Notification.Serials.set(ID, LINK_WOTHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                }

                            }catch (Exception ex1)
                            {Log.e("ex", ex1.getMessage() + "/");}
                        }
                        else
                        {
                            Log.e("e", e.getMessage() + "/");
                        }
                    }
                });
    }

    /**
     * Loads the icon font from assets and puts one glyph into each of the two rating icon views.
     * The characters are private-use code points that render only with that font.
     */
    private void icomoon()
    {
        TextView kp = (TextView) findViewById(R.id.kp_icon);
        Typeface icons = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        kp.setTypeface(icons);
        kp.setText("\uE91D");

        TextView imdb = (TextView) findViewById(R.id.imdb_icon);
        imdb.setTypeface(icons);
        imdb.setText("\uE91E");
    }

    /**
     * Looks up the search name on an external title service and fills SERVICES for the
     * ask-every-time dialog. When founded is true it adds eight sources and sets KPID and
     * MOONWALK_URI; otherwise it adds the four name-based sources. Every error path adds those
     * four only while the list is still empty, so repeated fallbacks do not duplicate entries.
     */
    private void GetKPID()
    {
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title=" + R_FilmName)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e("err", e.getMessage() + "/");
                // Fallback entries are added on the main thread, where the dialog reads the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if ( SERVICES.size() == 0 )
                        {
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response)
            {
                if ( response.isSuccessful() )
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {

                                // The body is read inside the main-thread runnable; a read error
                                // goes to the outer catch and the same fallback.
                                String str_resp = response.body().string();

                                try
                                {
                                    JSONObject json_resp = new JSONObject(str_resp);
                                    if ( json_resp.getBoolean("founded") )
                                    {
                                        json_resp = json_resp.getJSONObject("result");
                                        KPID = json_resp.getString("kinopoisk_id");
                                        MOONWALK_URI = json_resp.getString("iframe_url");

                                        SERVICES.add("AVideo");
                                        SERVICES.add("Filmix");
                                        SERVICES.add("HDGo");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Kodik");
                                        SERVICES.add("Moonwalk");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }
                                    else
                                    {
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }
                                }
                                catch (Exception ex1)
                                {
                                    if ( SERVICES.size() == 0 )
                                    {
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                if ( SERVICES.size() == 0 )
                                {
                                    SERVICES.add("Filmix");
                                    SERVICES.add("Kinokiwi");
                                    SERVICES.add("Onlainfilm");
                                    SERVICES.add("Zona");
                                }
                            }
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if ( SERVICES.size() == 0 )
                            {
                                SERVICES.add("Filmix");
                                SERVICES.add("Kinokiwi");
                                SERVICES.add("Onlainfilm");
                                SERVICES.add("Zona");
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Shares the title and page link as plain text through the system chooser, formatting
     * share_body with the title first and the URI second.
     */
    private void Share()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String body = String.format(getString(R.string.share_body), FILM_TITLE, URI);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, FILM_TITLE);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
    }

    /**
     * Marks the item watched with s as the source label. An existing row is removed and written
     * again so its label and page data are replaced, and the check icon is set either way.
     */
    private void SetCheck(String s)
    {

        if ( Sql.Profile.History.exists(FilmID) )
        {
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", s);
            _check_btn.setImageResource(R.drawable.check_all);
        }
        else
        {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", s);
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }
}
