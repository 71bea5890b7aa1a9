/*
 * Runs the main catalogue screen: a section is chosen from the action-bar list or the drawer,
 * which builds a URL template with sort placeholders, and Get fetches one page of JSON items and
 * fills a grid adapter and a list adapter from the same static lists ITEMS_ARRAY and ITEMS_URI.
 * Scrolling to the end raises PAGE and appends "&cstart=" to fetch and append the next page; isNew
 * decides whether a load replaces the lists or appends to them. Country, genre and year filters
 * are edited in dialogs, persisted in Settings and appended to the URL as fragments. Login posts a
 * form, copies session cookies and a token from the response headers into Settings, then fetches
 * an unread-notification count that is drawn as a badge on a menu icon.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.ItemsGridAPI;
import com.pellato.filmix.Adapters.ItemsMain;
import com.pellato.filmix.Adapters.ItemsMainAPI;
import com.pellato.filmix.Background.Messages;
import com.pellato.filmix.Helpers.Assets;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.Others.Kinopoisk;
import com.pellato.filmix.Views.Sync.Notifications;
import com.pellato.filmix.Widgets.CountDrawable;
import com.pellato.kinopoisk.Views.KPMain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pellato.Views.new_favs;
import net.pellato.Views.new_settings;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;

public class FilmixMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the first back press and cleared by a Handler 2000 ms later, so a second press inside
     * that window leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * The %s is filled with Domain.Get in Notifications.
     */
    private static final String NOTIFICATIONS_API = "%s/api/notifications/get";
    /**
     * True makes the next load replace ITEMS_ARRAY/ITEMS_URI and skip restoring the scroll
     * position. The scroll listeners set it false so a page is appended and the user stays where
     * they were.
     */
    private static boolean isNew;
    LinearLayout items_loading;
    /**
     * The current section's unfiltered template, set in the section callback; the filter dialog
     * rebuilds BASE_URL from it.
     */
    private static String DEF_URL;
    /**
     * Base for paging. Scroll listeners rebuild BASE_URL from it plus, for sections 1 to 3,
     * FILTERS_2, so it must hold no filter fragment of its own. Sort reloads from it the same way.
     */
    private static String ROOT_URL;
    /**
     * The template Get actually requests. It keeps two %s slots that Get fills with the sort field
     * and direction, e.g. ".../android.php?orderby=%s&orderdir=%s" with sorting "title" becomes
     * "orderby=title&orderdir=asc".
     */
    private static String BASE_URL;
    /**
     * The unread count as text from the server's "unreaded" field. It starts at "0" and
     * onPrepareOptionsMenu passes it to setCount for the badge.
     */
    private String NOTIFICATIONS_COUNT = "0";
    /**
     * ITEMS_URI and ITEMS_ARRAY are parallel: index i of both describes the same item, and the
     * click handlers read both at the adapter position, so every add must go to both or to
     * neither.
     */
    private static ArrayList<String> ITEMS_URI;
    private static ArrayList<String> ITEMS_ARRAY;
    /**
     * The lastItem value at which a page request last fired. It stops the same end-of-list
     * position from firing again on every onScroll call, and is reset to 0 for a new list.
     */
    private static int preLast;
    /**
     * Gates paging. It is false from onCreate until the first successful Get sets it true.
     */
    private static boolean NEXT = true;
    /**
     * One-based page number; the scroll listeners increment it before putting it in "&cstart=".
     */
    private static int PAGE = 1;
    /**
     * One client for all requests of this activity.
     */
    private OkHttpClient client = new OkHttpClient();
    RelativeLayout items_error_1;
    GridView grd;
    ListView lst;
    /**
     * Position in the filmix_topbar_items list. Positions 1, 2 and 3 are the ones that show the
     * filter menu item, take FILTERS_2 in their URLs and have genre dialogs.
     */
    private int CATEGORY;
    private static String APP_VERSION = "";
    RelativeLayout error;
    /**
     * Whether the filter menu item is shown; set from CATEGORY in the section callback and read
     * when the menu is built or prepared.
     */
    private boolean SHOW_FILTERS;
    /**
     * Concatenated country, genre and year fragments in that order. For example, years 2018 and
     * 2016 alone give "-y2018-y2016".
     */
    private static String FILTERS_2 = "";
    private static String filter_path = "";
    /**
     * Display texts of the chosen countries, genres and years joined with ", "; the filter dialog
     * shows them in its three TextViews.
     */
    private static String filter_selected_countries;
    private static String filter_selected_genres;
    private static String filter_selected_years;
    /**
     * Indices chosen in the multi-choice dialogs, passed back to preselect the same entries the
     * next time a dialog opens.
     */
    private static Integer[] _filter_selected_countries;
    private static Integer[] _filter_selected_genres;
    private static Integer[] _filter_selected_years;
    /**
     * Maps "c", "g" and "y" to the URL fragment built from the current selections. The filter
     * dialog's OK button joins the present keys in c, g, y order.
     */
    private static Map<String, String> filter_ids = new HashMap<>();
    TextView _filter_country;
    TextView _filter_genres;
    TextView _filter_year;
    /**
     * Fragments parallel to the labels built by CountryArray and GenresArray, so a dialog index
     * picks the fragment of the label the user chose.
     */
    ArrayList<String> COUNTRYS = new ArrayList<>();
    ArrayList<String> GANRES = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Logs in by posting the credentials as a form behind a non-cancelable progress dialog. The
     * server's answer is judged only by its headers: the dle_user_id, dle_password and dle_hash
     * cookies are copied into Settings as "name=value" pieces, and only a dle_hash cookie marks
     * the user as logged in. Afterwards a FILMIXNET cookie and the X-FX-Token header are stored
     * too. A failed call or a non-2xx status only closes the progress dialog.
     */
    private void Auth(final String login, String password){
        final MaterialDialog regdialog = new MaterialDialog.Builder(FilmixMain.this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content(R.string.authenticating)
                .show();
        // The form carries the password, the login and a fixed login=submit field.
        final RequestBody formBody = new FormBody.Builder()
                .add("login_password", password)
                .add("login_name", login)
                .add("login", "submit")
                .build();
        final String Url = Domain.Get(this) + "/android.php?get_profile";
        // OkHttp's post() sets the method and body again, so the form, not the empty body given to
        // method(), is what is sent.
        Request request = new Request.Builder()
                .url(Url)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent","")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        // OkHttp calls these callbacks on a background thread, so every view change is posted with
        // runOnUiThread.
        FilmixMain.this.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override

            public void onFailure(Call call, IOException e) {
                Log.e("fail", e.getMessage() + "/");
                FilmixMain.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        regdialog.dismiss();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                // A non-2xx status goes to the else branch, which only logs and closes the dialog.
                if (response.isSuccessful()) {
                    FilmixMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Declared outside the try so the FILMIXNET and token steps below can
                            // still read the header text.
                            String headers = "";
                            try {
                                // Built up front with the auth_error text and shown by any failing
                                // cookie step; a found dle_hash swaps in auth_success before
                                // showing it.
                                Snackbar snackbar = Snackbar.make((RelativeLayout) findViewById(R.id.filmix_main_page), R.string.auth_error, Snackbar.LENGTH_SHORT);
                                int cookie_start;
                                String cookie;
                                regdialog.dismiss();

                                // The body is read here on the UI thread; onCreate's permitAll
                                // StrictMode policy keeps this network read from being rejected.
                                String html = response.body().string();
                                // Headers.toString renders one "Name: value" line per header, so
                                // every Set-Cookie line can be searched as plain text.
                                headers = response.headers().toString();
                                try {
                                    // For a line "Set-Cookie: dle_user_id=42; path=/", the
                                    // substring from the match up to the first ';' is
                                    // "dle_user_id=42", stored with its name. A cookie without a
                                    // later ';' makes substring throw, and the snackbar shows.
                                    cookie_start = headers.indexOf("dle_user_id=");
                                    if (cookie_start > 0) {
                                        cookie = headers.substring(cookie_start);
                                        cookie = cookie.substring(0, cookie.indexOf(";"));
                                        Settings.USER_LOGIN.set(FilmixMain.this, cookie);
                                    }
                                } catch (Exception e) {
                                    snackbar.show();
                                }
                                try {
                                    cookie_start = headers.indexOf("dle_password=");
                                    if (cookie_start > 0) {
                                        cookie = headers.substring(cookie_start);
                                        cookie = cookie.substring(0, cookie.indexOf(";"));
                                        Settings.USER_PASS.set(FilmixMain.this, cookie);
                                    }
                                } catch (Exception e) {
                                    snackbar.show();
                                }
                                // The only success path. It sets HAS_USER and USER_NAME,
                                // invalidateOptionsMenu makes onPrepareOptionsMenu show the user
                                // name and the notification icon, and Notifications fetches the
                                // badge count.
                                try {
                                    cookie_start = headers.indexOf("dle_hash=");
                                    if (cookie_start > 0) {
                                        cookie = headers.substring(cookie_start);
                                        cookie = cookie.substring(0, cookie.indexOf(";"));
                                        Settings.USER_HASH.set(FilmixMain.this, cookie);
                                        snackbar.setText(R.string.auth_success);
                                        snackbar.show();
                                        Settings.HAS_USER.set(FilmixMain.this, true);
                                        Settings.USER_NAME.set(FilmixMain.this, login);
                                        invalidateOptionsMenu();
                                        Notifications();
                                    } else {
                                        snackbar.show();
                                    }
                                } catch (Exception e) {
                                    snackbar.show();
                                }
                            } catch (Exception e) {
                                items_loading.setVisibility(View.GONE);
                                error.setVisibility(View.VISIBLE);
                                return;
                            }
                            // Failures here are ignored, so a missing or unterminated FILMIXNET
                            // cookie leaves the stored one unchanged.
                            try {
                                int cookie_start = headers.indexOf("FILMIXNET=");
                                if (cookie_start > 0) {
                                    String cookie = headers.substring(cookie_start);
                                    cookie = cookie.substring(0, cookie.indexOf(";"));
                                    Settings.FILMIX_COOKIE.set(FilmixMain.this, cookie);
                                }
                            } catch (Exception e) {
                            }
                            // response.header returns null when the header is absent, and that
                            // null is what gets stored.
                            try {
                                Settings.XFXTOKEN.set(FilmixMain.this, response.header("X-FX-Token"));
                                Log.e("xtoken", "token updated");
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    Log.e("else", response.toString());
                    response.close();
                    FilmixMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            regdialog.dismiss();
                        }
                    });
                }
            }
        });
    }
    /**
     * A logged-in user opens the account screen; otherwise the login dialog is shown.
     */
    private void AuthCheck(){
        if(Settings.HAS_USER.get(this))
            startActivity(new Intent(FilmixMain.this, Account.class));
        else
            Login();
    }
    /**
     * Builds the country labels for the multi-choice dialog from the Countries asset JSON, in the
     * order of names(). Each key has every "f" replaced by "-c" (a key such as f5 becomes -c5) and
     * goes to COUNTRYS in the same iteration as its label. An empty or unparsable asset makes
     * names() or the parse throw, which is logged, and the labels gathered so far are returned.
     */
    private ArrayList<String> CountryArray(){
        ArrayList<String> Items = new ArrayList<>();
        try{
            JSONObject data = new JSONObject(Assets.Countries(this));
            for (int i = 0; i < data.names().length(); i++){
                String k = data.names().getString(i);
                Items.add(data.getString(k));
                // onCreate clears COUNTRYS once; this loop only appends, so the first set of
                // fragments keeps the indices the dialog returns.
                this.COUNTRYS.add(k.replace("f", "-c"));
            }
        }catch (Exception e){Log.e("ex", e.getMessage());}
        return Items;
    }
    /**
     * Opens the filter dialog whose three TextViews show the saved selection texts. Those
     * TextViews are kept in fields because on_filter_clicked, run by the dialog's rows, rewrites
     * them after each pick. OK turns the current filter_ids into FILTERS_2, persists everything
     * and reloads page one; the default button clears every stored filter and reloads without
     * filters.
     */
    private void Filter(){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_filters, null);
        // Must be assigned before on_filter_clicked runs, since its callbacks write to these
        // fields.
        _filter_country = view.findViewById(R.id.filter_countries);
        _filter_country.setText(filter_selected_countries);
        _filter_genres = view.findViewById(R.id.filter_genres);
        _filter_genres.setText(filter_selected_genres);
        _filter_year = view.findViewById(R.id.filter_years);
        _filter_year.setText(filter_selected_years);
        new MaterialDialog.Builder(FilmixMain.this)
                .title(R.string.filter)
                .customView(view, true)
                .positiveText(R.string.ok_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // result collects the URL fragments; jres holds one key's fragment at a
                        // time for the JSON saved in Settings.
                        String result = "";
                        String jres = "";
                        JSONObject res_category = new JSONObject();
                        // Only a key set by a dialog pick is present. Its indices are saved
                        // space-separated, e.g. {0, 3} becomes "0 3".
                        if(filter_ids.containsKey("c")){
                            result += filter_ids.get("c");
                            jres += filter_ids.get("c");
                            String selected = "";
                            for(Integer integer: _filter_selected_countries){
                                selected += integer + " ";}
                            selected = selected.trim();
                            Settings.FILTERS.SELECTED_COUNTRIES.set(FilmixMain.this, selected);
                        }
                        // The key is written as "" when absent, so the saved JSON always has c, g
                        // and y; StartFilters needs all three or its parse fails.
                        try {res_category.put("c", jres);
                        }catch (JSONException e){}
                        jres = "";
                        if(filter_ids.containsKey("g")){
                            result += filter_ids.get("g");
                            jres += filter_ids.get("g");
                            String selected = "";
                            for(Integer integer: _filter_selected_genres){
                                selected += integer + " ";}
                            selected = selected.trim();
                            Settings.FILTERS.SELECTED_GENRES.set(FilmixMain.this, selected);
                        }
                        try {res_category.put("g", jres);
                        }catch (JSONException e){}
                        jres = "";
                        if(filter_ids.containsKey("y")){
                            result += filter_ids.get("y");
                            jres += filter_ids.get("y");
                            String selected = "";
                            for(Integer integer: _filter_selected_years){
                                selected += integer + " ";}
                            selected = selected.trim();
                            Settings.FILTERS.SELECTED_YEARS.set(FilmixMain.this, selected);
                        }
                        try {res_category.put("y", jres);
                        }catch (JSONException e){}
                        // Persisted as one JSON object, e.g. {"c":"-c5","g":"","y":"-y2018"},
                        // which StartFilters reads back on the next launch.
                        Settings.FILTERS.FILTER_CATEGORIES.set(FilmixMain.this, res_category.toString());
                        Settings.FILTERS.COUNTRIES.set(FilmixMain.this, filter_selected_countries);
                        Settings.FILTERS.GENRES.set(FilmixMain.this, filter_selected_genres);
                        Settings.FILTERS.YEARS.set(FilmixMain.this, filter_selected_years);
                        FILTERS_2 = result;
                        // BASE_URL becomes DEF_URL plus the filters while ROOT_URL stays
                        // unfiltered, so paging can add FILTERS_2 to ROOT_URL exactly once.
                        BASE_URL = DEF_URL;
                        ROOT_URL = BASE_URL;
                        BASE_URL += FILTERS_2;
                        // Starts a fresh first page: isNew clears the lists again in Get, and
                        // preLast 0 lets the end-of-list check fire for page two.
                        isNew = true;
                        PAGE = 1;
                        preLast = 0;
                        ITEMS_ARRAY = new ArrayList<>();
                        ITEMS_URI = new ArrayList<>();
                        Get();
                    }
                })
                .negativeText(R.string.filter_default)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Stays empty, so FILTERS_2 is cleared and the reload uses the plain
                        // DEF_URL.
                        String result = "";
                        Settings.FILTERS.FILTER_CATEGORIES.set(FilmixMain.this, "");
                        Settings.FILTERS.COUNTRIES.set(FilmixMain.this, "");
                        Settings.FILTERS.GENRES.set(FilmixMain.this, "");
                        Settings.FILTERS.YEARS.set(FilmixMain.this, "");
                        Settings.FILTERS.SELECTED_YEARS.set(FilmixMain.this, "");
                        Settings.FILTERS.SELECTED_GENRES.set(FilmixMain.this, "");
                        Settings.FILTERS.SELECTED_COUNTRIES.set(FilmixMain.this, "");
                        // StartFilters re-reads the now-empty Settings into the selection fields.
                        // The empty category JSON fails to parse, so filter_ids stays this fresh
                        // empty map.
                        filter_ids = new HashMap<>();
                        StartFilters();
                        FILTERS_2 = result;
                        BASE_URL = DEF_URL;
                        ROOT_URL = BASE_URL;
                        BASE_URL += FILTERS_2;
                        isNew = true;
                        PAGE = 1;
                        preLast = 0;
                        ITEMS_ARRAY = new ArrayList<>();
                        ITEMS_URI = new ArrayList<>();
                        Get();
                    }
                })
                .show();
    }

    /**
     * Works like CountryArray but starts GANRES afresh and uses "-g" fragments. Unless
     * CONTENT_FOR_18 is set, the entry labelled "Для взрослых" is left out of both lists together,
     * so labels and fragments keep the same indices.
     */
    private ArrayList<String> GenresArray(){
        ArrayList<String> Items = new ArrayList<>();
        GANRES = new ArrayList<>();
        try{
            JSONObject data = new JSONObject(Assets.Genres(this));
            for (int i = 0; i < data.names().length(); i++){
                String k = data.names().getString(i);
                String v = data.getString(k);
                // The setting is read once per entry; both branches add the label and fragment as
                // a pair.
                if(Settings.CONTENT_FOR_18.get(this)){
                    Items.add(v);
                    GANRES.add(k.replace("f", "-g"));
                }else {
                    if(!v.equals("Для взрослых")) {
                        Items.add(v);
                        GANRES.add(k.replace("f", "-g"));
                    }
                }
            }
        }catch (Exception e){Log.e("ex", e.getMessage());}
        return Items;
    }

    /**
     * Loads the page BASE_URL points to and shows it in both views. The JSON array's objects go to
     * ITEMS_ARRAY and their "id" values to ITEMS_URI, appended unless isNew, and both adapters are
     * rebuilt from the whole list. A non-2xx status, a network failure or a parse error hides the
     * loading bar and shows the error page, whose retry button calls Get again with the same URL.
     * An answer that arrives after the lists were replaced for another section, filter or sort is
     * dropped.
     */
    private void Get(){
        final ArrayList<String> items = ITEMS_ARRAY;
        NEXT = false;
        items_loading.setVisibility(View.VISIBLE);
        // The direction follows the sort field: "title" sorts ascending, every other field
        // descending.
        String order = "desc";
        if(Settings.DEFAULT_NEW_SORTING.get(this).equals("title")){
            order = "asc";
        }
        Request request = new Request.Builder()
                .url(String.format(BASE_URL, Settings.DEFAULT_NEW_SORTING.get(this), order))
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent","")
                .build();
        FilmixMain.this.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()){
                    final String html;
                    try {
                        html = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    FilmixMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (items != ITEMS_ARRAY) return;
                            try {
                                items_loading.setVisibility(View.GONE);
                                // Callers that start a new list have already cleared the lists;
                                // this clears them once more, right before the new page is added.
                                if (isNew){
                                    ITEMS_ARRAY = new ArrayList<>();
                                    ITEMS_URI = new ArrayList<>();
                                }

                                    JSONArray arr = new JSONArray(html);
                                    // An empty array only shows a toast; the adapters are still
                                    // rebuilt and NEXT still turns true.
                                    if (arr.length() == 0) {
                                        Toast.makeText(FilmixMain.this, R.string.films_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                    for (int i = 0; arr.length() > i; i++) {
                                        String result = arr.getJSONObject(i).toString();
                                        // When set, items whose lowercased "quality" contains
                                        // "cam" are left out of both lists. An item without
                                        // "quality" throws and the whole page falls to the error
                                        // view.
                                        if(Settings.CAMRIP_SETTINGS.get(FilmixMain.this)){
                                            String q = arr.getJSONObject(i).getString("quality").toLowerCase();
                                            if(q.contains("cam")){

                                            }else {
                                                ITEMS_ARRAY.add(result);
                                                ITEMS_URI.add(arr.getJSONObject(i).getString("id"));
                                            }
                                        }else {
                                            ITEMS_ARRAY.add(result);
                                            ITEMS_URI.add(arr.getJSONObject(i).getString("id"));
                                        }
                                    }
                                    // Both adapters get the full list, not just the new page, so
                                    // each page rebuilds the whole view.
                                    final String[] cv_items = new String[ITEMS_ARRAY.size()];
                                    ITEMS_ARRAY.toArray(cv_items);
                                    // Positions are saved before setAdapter, because a new adapter
                                    // resets the scroll position.
                                    Parcelable state = lst.onSaveInstanceState();
                                    Parcelable gridState = grd.onSaveInstanceState();
                                    ItemsGridAPI gridAdapter = new ItemsGridAPI(FilmixMain.this, cv_items);
                                    ItemsMainAPI listAdapter = new ItemsMainAPI(FilmixMain.this, cv_items);
                                    grd.setAdapter(gridAdapter);
                                    lst.setAdapter(listAdapter);
                                    // For an appended page the saved positions are restored,
                                    // keeping the user at the spot that triggered the load.
                                    if (!isNew){
                                        lst.onRestoreInstanceState(state);
                                        grd.onRestoreInstanceState(gridState);
                                    }
                                    // Enables the scroll listeners to request the following page.
                                    NEXT = true;
                            } catch (Exception e){
                                items_loading.setVisibility(View.GONE);
                                error.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } else {
                    response.close();
                    FilmixMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (items != ITEMS_ARRAY) return;
                            items_loading.setVisibility(View.GONE);
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                FilmixMain.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (items != ITEMS_ARRAY) return;
                        items_loading.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Shows the login dialog. OK checks the field lengths and only then calls Auth; the negative
     * button opens the registration page through WebLauncher.
     */
    private void Login(){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_login, null);
        final EditText login = (EditText)view.findViewById(R.id.d_login);
        final EditText pass = (EditText)view.findViewById(R.id.d_pass);
        MaterialDialog logdialog = new MaterialDialog.Builder(FilmixMain.this)
                .customView(view, true)
                .title(R.string.authenticate_title)
                .positiveText(R.string.login)
                .negativeText(R.string.registration)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        RelativeLayout page = (RelativeLayout) findViewById(R.id.filmix_main_page);
                        String str_login = login.getText().toString();
                        String str_pass = pass.getText().toString();
                        // Both comparisons are always evaluated with |. A login of 2 characters
                        // fails here; "abc" with the password "123" passes this check but fails
                        // the next one.
                        if(str_login.length() < 3 | str_login.length() > 60){
                            Snackbar
                                    .make(page, FilmixMain.this.getString(R.string.r_login_error_1), Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            if(str_pass.length() < 4){
                                Snackbar
                                        .make(page, R.string.r_pass_error_1, Snackbar.LENGTH_SHORT)
                                        .show();
                            } else {
                                Auth(str_login, str_pass);
                            }
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // The registration link is a fixed address, not built from Domain.Get.
                        String link = String.format("%s/register", "https://filmix.gold");
                        WebLauncher.Open(FilmixMain.this, link);
                    }
                })
                .build();
        logdialog.show();

    }
    /**
     * Does nothing for a logged-out user. Otherwise it posts page=1 and expects JSON like
     * {"message":{"unreaded":"3"}}; the count is stored as text and the menu is invalidated so the
     * badge is redrawn. Every failure is only logged, so the old count stays.
     */
    private void Notifications(){
        if(Settings.HAS_USER.get(this)){
            RequestBody formBody = new FormBody.Builder()
                    .add("page","1")
                    .build();
            Request request = new Request.Builder()
                    .url(String.format(NOTIFICATIONS_API, Domain.Get(this)))
                    .addHeader("Accept", "")
                    .addHeader("Cookie2", "$Version=1")
                    .addHeader("Host", Domain.Host(this))
                    .addHeader("Cookie", Auth.GetCookies(this))
                    .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                    .addHeader("User-Agent","")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            // Called from Auth's success path and from every onStart.
            FilmixMain.this.client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override

                public void onFailure(Call call, final IOException e) {
                    Log.e("notify_err", "msg / " + e.getMessage());

                }
                @Override
                public void onResponse(Call call, final Response response) {
                    // The parsing below runs on OkHttp's thread; the assignment is posted to the
                    // UI thread.
                    if (response.isSuccessful()) {
                        try {
                            String msg = response.body().string();
                            JSONObject base = new JSONObject(msg);
                            // A body without a "message" object throws and is logged. org.json's
                            // getString also returns a number as text, so a numeric "unreaded"
                            // such as 3 becomes "3".
                            base = base.getJSONObject("message");
                            if(base.has("unreaded")){
                                final String unreaded = base.getString("unreaded");
                                FilmixMain.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NOTIFICATIONS_COUNT = unreaded;
                                        invalidateOptionsMenu();
                                    }
                                });
                            }
                        }catch (Exception e){
                            Log.e("notify_err", "msg / " + e.getMessage());
                        }
                    }else {
                        Log.e("notify_err", "network /" + response.toString());
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Parses an HTML listing page. It cuts out each block from "<article c" up to "</article>",
     * takes the item link from inside it, and fills the same parallel lists and adapters as Get,
     * using the HTML adapters ItemsGrid and ItemsMain. Any exception is logged and leaves the
     * views unchanged.
     */
    private void Parse(String html){
        try {
            if (isNew) {
                ITEMS_ARRAY = new ArrayList<>();
                ITEMS_URI = new ArrayList<>();
            }
            // Each pass drops the text before the article and keeps the rest from "</article>" on,
            // so the loop moves forward and ends when no article start is left. An article without
            // a closing tag makes substring throw.
            while (html.contains("<article c")) {
                int start = html.indexOf("<article c");
                html = html.substring(start);
                // The block ends just before "</article>", so the closing tag is not part of the
                // stored article.
                int end = html.indexOf("</article>");
                String rest = html.substring(end);
                String article = html.substring(0, end);
                html = rest;
                // The prefix is 21 characters long, so pos + 21 is the first character of the link.
                // For example, href="abc" followed by a quote yields "abc".
                String link = "itemprop=\"url\" href=\"";
                int pos = article.indexOf(link);
                link = article.substring(pos + 21);
                pos = link.indexOf("\"");
                link = link.substring(0, pos);
                // The CAM check here is a case-sensitive match on the quality div, unlike Get's
                // lowercase "cam" check.
                if (Settings.CAMRIP_SETTINGS.get(this)) {
                    if (article.contains("<div class=\"quality\">CAM")) {
                    } else {
                        ITEMS_ARRAY.add(article);
                        ITEMS_URI.add(link);
                    }
                } else {
                    ITEMS_ARRAY.add(article);
                    ITEMS_URI.add(link);
                }
            }

            // As in Get, the adapters get the full list and the scroll position is saved first so
            // appended pages keep it.
            final String[] cv_items = new String[ITEMS_ARRAY.size()];
            ITEMS_ARRAY.toArray(cv_items);
            Parcelable state = lst.onSaveInstanceState();
            Parcelable gridState = grd.onSaveInstanceState();
            ItemsGrid gridAdapter = new ItemsGrid(FilmixMain.this, cv_items);
            ItemsMain listAdapter = new ItemsMain(FilmixMain.this, cv_items);
            grd.setAdapter(gridAdapter);
            lst.setAdapter(listAdapter);
            if (!isNew) {
                lst.onRestoreInstanceState(state);
                grd.onRestoreInstanceState(gridState);
            }
        } catch (Exception e){
            Log.e("err", e.getMessage() + "/");
        }
    }

    /**
     * Called after a sort menu item has saved the new field. It starts a fresh first page, and Get
     * reads the new field from Settings when it fills BASE_URL.
     */
    private void Sort(){
        FilmixMain.isNew = true;
        FilmixMain.PAGE = 1;
        FilmixMain.preLast = 0;
        FilmixMain.ITEMS_ARRAY = new ArrayList<>();
        FilmixMain.ITEMS_URI = new ArrayList<>();
        // ROOT_URL holds no filter fragment; sections 1 to 3 add FILTERS_2 as the scroll
        // listeners do.
        if(CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3){
            BASE_URL = ROOT_URL + FILTERS_2;
        } else {
            BASE_URL = ROOT_URL;
        }
        Get();
    }

    /**
     * Loads the saved filter texts and selection indices from Settings, then parses the saved
     * category JSON into FILTERS_2 and filter_ids. The JSON must have all of c, g and y; an empty
     * or partial value throws JSONException, which is ignored and leaves FILTERS_2 and filter_ids
     * as they were. onCreate calls it before the section callback, so sections 1 to 3 start with
     * the saved filters.
     */
    private void StartFilters(){
        filter_selected_countries = Settings.FILTERS.COUNTRIES.get(this);
        filter_selected_genres = Settings.FILTERS.GENRES.get(this);
        filter_selected_years = Settings.FILTERS.YEARS.get(this);
        _filter_selected_countries = Settings.FILTERS.SELECTED_COUNTRIES.get(this);
        _filter_selected_genres = Settings.FILTERS.SELECTED_GENRES.get(this);
        _filter_selected_years = Settings.FILTERS.SELECTED_YEARS.get(this);
        try {
            // For {"c":"-c5","g":"","y":"-y2018"}, FILTERS_2 becomes "-c5-y2018".
            JSONObject cats = new JSONObject(Settings.FILTERS.FILTER_CATEGORIES.get(this));
            FILTERS_2 = cats.getString("c") + cats.getString("g") + cats.getString("y");
            filter_ids = new HashMap<>();
            filter_ids.put("c", cats.getString("c"));
            filter_ids.put("g", cats.getString("g"));
            filter_ids.put("y", cats.getString("y"));
        } catch (JSONException e) {
        }
    }

    private void on_about_click(){
        startActivity(new Intent(FilmixMain.this, About.class));
    }

    /**
     * An open drawer is closed first. Otherwise the first press shows a hint and the second press
     * within 2000 ms exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, the flag is left alone, so closing the drawer never counts as the
        // first press.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                Snackbar.make((RelativeLayout)findViewById(R.id.filmix_main_page), R.string.main_exit_toast, Snackbar.LENGTH_SHORT)
                        .show();
            }
            // Set on every press outside the drawer; on the second press it is already true and
            // super.onBackPressed has run.
            doubleBackToExitPressedOnce = true;
            // Each press posts its own reset, so a press at 0 s and another at 1.5 s exits, while
            // a press at 2.5 s only shows the hint again.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Sets up the screen: theme, saved filters, list and grid listeners, the drawer and the
     * section list. The first page is not loaded here directly; it comes from the section callback
     * once the saved section is selected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. Themes whose names contain neither "White" nor "Dark" keep the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")){
            this.setTheme(R.style.AppTheme_NoActionBar);
        }else if(Settings.Theme.GetTheme(this).contains("Dark")){
            this.setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filmix_main);

        // Must run before the section callback so the filtered sections append the saved
        // FILTERS_2.
        StartFilters();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Reset on each launch, whatever value was stored before.
        Settings.PROXY_STATE.set(this, false);

        Messages.Show(this);

        COUNTRYS = new ArrayList<>();

        CATEGORY = Settings.DEFAULT_TOPBAR_PAGE.get(this);
        isNew = false;
        ITEMS_URI = new ArrayList<>();
        ITEMS_ARRAY = new ArrayList<>();
        PAGE = 1;
        NEXT = false;
        SHOW_FILTERS = false;
        items_loading = (LinearLayout)findViewById(R.id.new_items_loading);
        error = (RelativeLayout)findViewById(R.id.error_page);
        // Initialized before any adapter is created.
        Fresco.initialize(FilmixMain.this);
        // permitAll lets the UI thread do network and disk work without StrictMode errors, which
        // the body reads inside runOnUiThread blocks rely on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Updater.Update.Run(this);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = packageInfo.versionName;
        } catch (Exception e) {

        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // On a new version the what's-new list is shown once and the version is stored without
        // dots, e.g. "2.5.1" is saved as "251".
        if(Settings.Version.isNew(this)){
            new MaterialDialog.Builder(this)
                    .title(String.format(getString(R.string.updated_to), APP_VERSION))
                    .items(R.array.whats_new)
                    .neutralText(R.string.ok_button)
                    .show();
            Settings.Version.Set(this, APP_VERSION.replace(".", ""));
        }
        grd = (GridView)findViewById(R.id.grid_items_view);
        grd.setDrawSelectorOnTop(true);
        // The clicked position indexes both parallel lists; the Profile screen gets the id as "u"
        // and the item JSON as "json". A stale position throws and the click is ignored.
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    String url = ITEMS_URI.get(position);
                    String in_json = ITEMS_ARRAY.get(position);
                    Intent _profile = new Intent(FilmixMain.this, Profile.class);
                    _profile.putExtra("u", url);
                    _profile.putExtra("json", in_json);
                    FilmixMain.this.startActivity(_profile);
                } catch (Exception e) {
                }
            }
        });
        // onScroll is called often, also while the list is still, so the checks below decide when
        // a new page is actually requested.
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The grid and the list have their own listeners but share PAGE and preLast, so
                // only one of the two views may trigger paging at a time.
                if(view.getId() == R.id.grid_items_view) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // The end is in view when the first visible index plus the visible count
                    // equals the total. For 20 items with 15 to 19 on screen, 15 + 5 = 20.
                    if (lastItem == totalItemCount) {
                        // An empty view gives 0 + 0 = 0, which equals the initial preLast of 0, so
                        // no page is requested before the first one has loaded.
                        if (preLast != lastItem) {
                            if(NEXT) {
                                isNew = false;
                                items_loading.setVisibility(View.VISIBLE);
                                PAGE++;
                                // For sections 1 to 3 with ROOT_URL R and FILTERS_2 "-y2018", page
                                // 2 requests R + "-y2018&cstart=2"; other sections use R +
                                // "&cstart=2".
                                if(CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3){
                                    BASE_URL = ROOT_URL + FILTERS_2 + "&cstart=" + PAGE;
                                } else {
                                    BASE_URL = ROOT_URL + "&cstart=" + PAGE;
                                }
                                // Recording 20 here skips the repeated callbacks at 20; after page
                                // two arrives the total grows, e.g. to 40, and the next end fires
                                // at 40.
                                preLast = lastItem;
                                Get();
                            }
                        }
                    }
                }
            }
        });
        lst = (ListView)findViewById(R.id.new_main_items_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    String url = ITEMS_URI.get(position);
                    String in_json = ITEMS_ARRAY.get(position);
                    Intent _profile = new Intent(FilmixMain.this, Profile.class);
                    _profile.putExtra("u", url);
                    _profile.putExtra("json", in_json);
                    FilmixMain.this.startActivity(_profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same paging logic as the grid listener, for the list view.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(view.getId() == R.id.new_main_items_list) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) {
                            if(NEXT) {
                                isNew = false;
                                items_loading.setVisibility(View.VISIBLE);
                                PAGE++;
                                if(CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3){
                                    BASE_URL = ROOT_URL + FILTERS_2 + "&cstart=" + PAGE;
                                } else {
                                    BASE_URL = ROOT_URL + "&cstart=" + PAGE;
                                }
                                preLast = lastItem;
                                Get();
                            }
                        }
                    }
                }
            }
        });
        // Only the two stored values switch views; any other value leaves both views as the layout
        // defines them.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // When DonateBtn is set, the donate item is hidden from the drawer.
        if(Settings.DonateBtn.get(this)){
            navigationView.getMenu().findItem(R.id.donate).setVisible(false);
        }
        // The section list in the action bar uses the filmix_topbar_items array; its positions are
        // the CATEGORY values handled below.
        ArrayAdapter<String> arr = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.filmix_topbar_items));
        arr.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Each section choice sets CATEGORY and the URL templates, resets the paging state and
        // loads page one.
        getSupportActionBar().setListNavigationCallbacks(arr, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                CATEGORY = itemPosition;
                // Only these three sections show the filter menu item; invalidateOptionsMenu
                // re-runs onPrepareOptionsMenu so its visibility follows.
                if(CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3){
                    SHOW_FILTERS = true;
                    invalidateOptionsMenu();
                } else {
                    SHOW_FILTERS = false;
                    invalidateOptionsMenu();
                }
                // Every case sets DEF_URL and ROOT_URL to the unfiltered template. Only cases 1 to
                // 3 append FILTERS_2 to BASE_URL, and only for this first page.
                switch (CATEGORY){

                    case 0:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?orderby=%s&orderdir=%s";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        break;
                    // Case 2 and case 3 differ from this one only in the filters path fragment.
                    case 1:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s0";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        BASE_URL += FILTERS_2;
                        break;
                    case 2:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s7";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        BASE_URL += FILTERS_2;
                        break;
                    case 3:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s14";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        BASE_URL += FILTERS_2;
                        break;
                    case 4:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s93";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        break;
                    case 5:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s0-s7-g21";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        break;
                    case 6:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s0-s7-g16";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        break;
                    case 7:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/android.php?do=cat&category=&orderby=%s&orderdir=%s&requested_url=filters/s0-q4";
                        ROOT_URL = BASE_URL;
                        DEF_URL = ROOT_URL;
                        break;

                }
                // Checks the drawer entry with the same index as the section position, so the
                // first drawer items must be in the same order as the section list.
                navigationView.getMenu().getItem(CATEGORY).setChecked(true);
                isNew = true;
                PAGE = 1;
                preLast = 0;
                ITEMS_ARRAY = new ArrayList<String>();
                ITEMS_URI = new ArrayList<String>();
                Get();
                // Returning false reports the event as not consumed.
                return false;
            }
        });
        // Selecting the saved section is what runs the callback above and loads the first page.
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);
        // A stored last item shorter than 3 characters disables the drawer's last-item entry;
        // onStart enables it again once a longer value is present.
        if(Sql.Profile.LastItem.get().length() < 3){
            navigationView.getMenu().findItem(R.id.last).setEnabled(false);
        }
        // The storage check and the domain check run after the screen is set up.
        Storage.haveStoragePermission(this);
        Domain.Check(this);
    }

    /**
     * Marks the sort item that matches the saved field; a value outside the six cases leaves none
     * checked. The filter item follows SHOW_FILTERS and the notification icon is shown only to a
     * logged-in user.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix_main, menu);
        switch (Settings.DEFAULT_NEW_SORTING.get(this)){
            case "date":
                menu.findItem(R.id.menu_sorting_date).setChecked(true);
                break;
            case "title":
                menu.findItem(R.id.menu_sorting_abc).setChecked(true);
                break;
            case "year":
                menu.findItem(R.id.menu_sorting_year).setChecked(true);
                break;
            case "rating":
                menu.findItem(R.id.menu_sorting_rating).setChecked(true);
                break;
            case "news_read":
                menu.findItem(R.id.menu_sorting_views).setChecked(true);
                break;
            case "comm_num":
                menu.findItem(R.id.menu_sorting_comments).setChecked(true);
                break;
        }
        if(SHOW_FILTERS){
            menu.findItem(R.id.filmix_filters).setVisible(true);
        }
        else{
            menu.findItem(R.id.filmix_filters).setVisible(false);
        }
        if(Settings.HAS_USER.get(this)){
            menu.findItem(R.id.ic_notification).setVisible(true);
        }else {
            menu.findItem(R.id.ic_notification).setVisible(false);
        }
        return true;
    }

    /**
     * Section entries change the action-bar selection, which runs the section callback and
     * reloads. The other entries open screens, and every choice closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The favourites-style entries share one screen and differ in "i" (0 favourites, 1 next, 2
        // history) and the title "t".
        switch (id){
            case R.id.nav_new_items:
                getSupportActionBar().setSelectedNavigationItem(0);
                CATEGORY = 0;
                break;
            case R.id.nav_films:
                getSupportActionBar().setSelectedNavigationItem(1);
                CATEGORY = 1;
                break;
            case R.id.nav_serials:
                getSupportActionBar().setSelectedNavigationItem(2);
                CATEGORY = 2;
                break;
            case R.id.nav_cartoon:
                getSupportActionBar().setSelectedNavigationItem(3);
                CATEGORY = 3;
                break;
            case R.id.nav_cartoon_series:
                getSupportActionBar().setSelectedNavigationItem(4);
                CATEGORY = 4;
                break;
            // The drawer order differs from the section order here: documentary maps to position 6
            // and anime to 5.
            case R.id.nav_documentary:
                getSupportActionBar().setSelectedNavigationItem(6);
                CATEGORY = 6;
                break;
            case R.id.nav_anime:
                getSupportActionBar().setSelectedNavigationItem(5);
                CATEGORY = 5;
                break;
            case R.id.nav_uhd:
                getSupportActionBar().setSelectedNavigationItem(7);
                CATEGORY = 7;
                break;
            case R.id.nav_random:
                startActivity(new Intent(FilmixMain.this, Randomizer.class));
                break;
            case R.id.nav_kp:
                startActivity(new Intent(FilmixMain.this, KPMain.class));
                break;
            case R.id.next:
                Intent next_act = new Intent(FilmixMain.this, new_favs.class);
                next_act.putExtra("i", 1);
                next_act.putExtra("t", getResources().getString(R.string.next_films));
                startActivity(next_act);
                break;
            case R.id.favs:
                Intent fav_act = new Intent(FilmixMain.this, new_favs.class);
                fav_act.putExtra("i", 0);
                fav_act.putExtra("t", getResources().getString(R.string.f_my_favs));
                startActivity(fav_act);
                break;
            // A value starting with "kp_" opens the other item screen with the text after the
            // prefix as "id", e.g. "kp_123" gives "123". Any other value opens Profile with the
            // value as "u".
            case R.id.last:
                if(Sql.Profile.LastItem.get().startsWith("kp_")){
                    String kp_id = Sql.Profile.LastItem.get().substring(3);
                    Intent kp_item = new Intent(FilmixMain.this, Kinopoisk.class);
                    kp_item.putExtra("id", kp_id);
                    startActivity(kp_item);
                } else {
                    Intent _profile = new Intent(FilmixMain.this, Profile.class);
                    _profile.putExtra("u", Sql.Profile.LastItem.get());
                    startActivity(_profile);
                }
                break;
            case R.id.history:
                Intent his_act = new Intent(FilmixMain.this, new_favs.class);
                his_act.putExtra("i", 2);
                his_act.putExtra("t", getResources().getString(R.string.viewed));
                startActivity(his_act);
                break;
            case R.id.settings:
                startActivity(new Intent(FilmixMain.this, new_settings.class));
                break;
            case R.id.faq:
                startActivity(new Intent(FilmixMain.this, FAQ.class));
                break;
            case R.id.plugins:
                startActivity(new Intent(FilmixMain.this, Plugins.class));
                break;
            // Opens the store app page; without an app for that scheme, ActivityNotFoundException
            // falls back to the same page in the web store.
            case R.id.ads_off:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.ads")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
                }
                break;
            case R.id.email_us:
                startActivity(new Intent(this, Support.class));
                break;
            case R.id.donate:
                startActivity(new Intent(FilmixMain.this, Donate.class));break;
            case R.id.about_app:on_about_click();break;
        }
        // Runs for every entry, including the ones that open another screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles the toolbar menu: login or account, search, filters, genre dialogs for sections 1 to
     * 3, the six sort fields, the list or grid toggle and notifications. Every branch falls
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.filmix_login:
                AuthCheck();
                break;
            case R.id.filmix_search:
                startActivity(new Intent(FilmixMain.this, Searcher.class));
                break;
            case R.id.filmix_filters:
                Filter();
                break;
            // In other sections this opens nothing.
            case R.id.filmix_genres:
                switch (CATEGORY){
                    case 1:
                        new MaterialDialog.Builder(FilmixMain.this)
                                .title(R.string.title_genres_films)
                                .items(R.array.filmix_films_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // The chosen index picks the matching entry from the links
                                        // array, so the genre and link arrays must be the same
                                        // length and order. DEF_URL is not changed, so a later
                                        // filter dialog rebuilds from the section URL and drops
                                        // the genre.
                                        BASE_URL = Domain.Get(FilmixMain.this) +
                                                getResources().getStringArray(R.array.filmix_films_links)[which];
                                        ROOT_URL = BASE_URL;
                                        BASE_URL += FILTERS_2;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<String>();
                                        ITEMS_URI = new ArrayList<String>();
                                        Get();
                                    }
                                })
                                .show();
                        break;
                    case 2:
                        new MaterialDialog.Builder(FilmixMain.this)
                                .title(R.string.title_genres_serials)
                                .items(R.array.filmix_serials_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        BASE_URL = Domain.Get(FilmixMain.this) +
                                                getResources().getStringArray(R.array.filmix_serials_links)[which];
                                        ROOT_URL = BASE_URL;
                                        BASE_URL += FILTERS_2;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<String>();
                                        ITEMS_URI = new ArrayList<String>();
                                        Get();
                                    }
                                })
                                .show();
                        break;
                    case 3:
                        new MaterialDialog.Builder(FilmixMain.this)
                                .title(R.string.cartoons_with_genres)
                                .items(R.array.filmix_cartoons_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        BASE_URL = Domain.Get(FilmixMain.this) +
                                                getResources().getStringArray(R.array.filmix_cartoon_links)[which];
                                        ROOT_URL = BASE_URL;
                                        BASE_URL += FILTERS_2;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<String>();
                                        ITEMS_URI = new ArrayList<String>();
                                        Get();
                                    }
                                })
                                .show();
                        break;

                }
                break;
            // Each sort item checks itself, saves its field name (the same names
            // onCreateOptionsMenu matches) and reloads through Sort.
            case R.id.menu_sorting_abc:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "title");
                Sort();
                break;
            case R.id.menu_sorting_date:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "date");
                Sort();
                break;
            case R.id.menu_sorting_comments:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "comm_num");
                Sort();
                break;
            case R.id.menu_sorting_rating:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating");
                Sort();
                break;
            case R.id.menu_sorting_views:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "news_read");
                Sort();
                break;
            case R.id.menu_sorting_year:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "year");
                Sort();
                break;
            // Swaps the stored mode and the visible view; invalidateOptionsMenu lets
            // onPrepareOptionsMenu update this item's title and icon.
            case R.id.filmix_list_type:
                if (Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")) {
                    Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Сетка");
                    lst.setVisibility(View.GONE);
                    grd.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                } else {
                    Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Список");
                    lst.setVisibility(View.VISIBLE);
                    grd.setVisibility(View.GONE);
                    invalidateOptionsMenu();
                }
                break;
            case R.id.ic_notification:
                startActivity(new Intent(FilmixMain.this, Notifications.class));
                break;
        }
        // Always returns super's result, whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each invalidateOptionsMenu and refreshes the badge, the filter item, the
     * list-type item and the login title from the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        // Redraws the badge with the count last stored by Notifications.
        setCount(FilmixMain.this, NOTIFICATIONS_COUNT, menu);
        if(SHOW_FILTERS){
            menu.findItem(R.id.filmix_filters).setVisible(true);
        }else {
            menu.findItem(R.id.filmix_filters).setVisible(false);
        }
        // The title and icon show the mode that is in use now: list icon for "Список", grid icon
        // otherwise.
        if (Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")){
            menu.findItem(R.id.filmix_list_type).setTitle("Список");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_list);
        } else {
            menu.findItem(R.id.filmix_list_type).setTitle("Сетка");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_grid);
        }
        // A logged-in user's name replaces the login title, and the item then opens the account
        // screen through AuthCheck.
        if(Settings.HAS_USER.get(this)){
            menu.findItem(R.id.filmix_login).setTitle(Settings.USER_NAME.get(this));
        }else {
            menu.findItem(R.id.filmix_login).setTitle(R.string.menu_auth);
        }
        if(Settings.HAS_USER.get(this)){
            menu.findItem(R.id.ic_notification).setVisible(true);
        }else {
            menu.findItem(R.id.ic_notification).setVisible(false);
        }
        return true;
    }

    /**
     * Re-applies display settings on every return to this screen, so changes made while another
     * screen was on top take effect. It also refreshes the last-item and ads drawer entries and
     * the notification count.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The two Orientation values choose between the portrait and landscape column settings;
        // any other value leaves the columns unchanged.
        if(Display.Orientation(this) == Display.PORTRAIT){
            int columns = Settings.GRID_COLUMS.get(this);
            // 0 means AUTO_FIT and a positive value is a fixed count, e.g. 3 gives three columns;
            // a negative value changes nothing.
            if(columns == 0){
                grd.setNumColumns(GridView.AUTO_FIT);
            }else if (columns > 0){
                grd.setNumColumns(columns);
            }
        } else if(Display.Orientation(this) == Display.LANDSCAPE){
            int columns = Settings.GRID_COLUMS_LAND.get(this);
            if(columns == 0){
                grd.setNumColumns(GridView.AUTO_FIT);
            }else if (columns > 0){
                grd.setNumColumns(columns);
            }
        }
        // Same view choice as in onCreate, repeated so a list type changed elsewhere is shown.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        // Checked each time the screen starts.
        MemoryCache.loadAds(FilmixMain.this);
        // The last-item entry is enabled only when the stored value has at least 3 characters.
        if(Sql.Profile.LastItem.get().length() < 3){
            NavigationView drawer = (NavigationView)findViewById(R.id.nav_view);
            drawer.getMenu().findItem(R.id.last).setEnabled(false);
        } else {
            NavigationView drawer = (NavigationView)findViewById(R.id.nav_view);
            drawer.getMenu().findItem(R.id.last).setEnabled(true);
        }
        // When Checker.Go is true, the ads_off entry is hidden; otherwise it is shown.
        if(Checker.Go(this)){
            NavigationView drawer = (NavigationView)findViewById(R.id.nav_view);
            drawer.getMenu().findItem(R.id.ads_off).setVisible(false);
        } else {
            NavigationView drawer = (NavigationView)findViewById(R.id.nav_view);
            drawer.getMenu().findItem(R.id.ads_off).setVisible(true);
        }
        // Refreshes the count; the menu is invalidated now and again when the count arrives.
        Notifications();
        invalidateOptionsMenu();
    }

    /**
     * Opens the picker for one filter row; the row's tag must hold 0, 1 or 2 as text, since
     * Integer.parseInt throws on anything else. Each picker preselects the saved indices, and its
     * callback stores the new indices, the joined labels for the filter dialog and the URL
     * fragment in filter_ids.
     */
    public void on_filter_clicked(View v){

        // 0 picks countries, 1 genres and 2 years; any other number does nothing.
        switch (Integer.parseInt(v.getTag().toString())){
            case 0:
                // CountryArray is run again each time this picker opens.
                new MaterialDialog.Builder(FilmixMain.this)
                        .title(R.string.country)
                        .items(CountryArray())
                        .itemsCallbackMultiChoice(_filter_selected_countries, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                String selected = "";
                                String selected_ids = "";
                                // Kept so the filter dialog's OK button can save these indices and
                                // the next picker preselects them.
                                _filter_selected_countries = which;
                                // which[i] and text[i] describe the same pick, so the label and
                                // the fragment come from one selected row.
                                for(int i = 0; text.length > i; i++){
                                    selected += text[i] + ", ";
                                    selected_ids += COUNTRYS.get(which[i]);
                                }
                                // For picks "A" and "B" the text is "A, B, "; trim leaves "A, B,"
                                // and the substring drops the last comma, giving "A, B". With no
                                // picks both strings stay empty.
                                selected = selected.trim();
                                if(selected.length() > 0)
                                    selected = selected.substring(0, selected.length() - 1);
                                filter_selected_countries = selected;
                                _filter_country.setText(filter_selected_countries);
                                // The key is set even for an empty selection, so OK then saves ""
                                // for it.
                                filter_ids.remove("c");
                                filter_ids.put("c", selected_ids);
                                return true; // allow selection
                            }
                        })
                        .positiveText(R.string.ok_button)
                        .show();
                break;
            case 1:
                new MaterialDialog.Builder(FilmixMain.this)
                        .title(R.string.genres)
                        .items(GenresArray())
                        .itemsCallbackMultiChoice(_filter_selected_genres, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                String selected = "";
                                String selected_ids = "";
                                _filter_selected_genres = which;
                                for(int i = 0; text.length > i; i++){
                                    selected += text[i] + ", ";
                                    selected_ids += GANRES.get(which[i]);
                                }
                                selected = selected.trim();
                                if(selected.length() > 0)
                                    selected = selected.substring(0, selected.length() - 1);
                                filter_selected_genres = selected;
                                _filter_genres.setText(filter_selected_genres);
                                filter_ids.remove("g");
                                filter_ids.put("g", selected_ids);
                                return true; // allow selection
                            }
                        })
                        .positiveText(R.string.ok_button)
                        .show();
                break;
            // The year list is built each time the picker opens and is final so the callback can
            // read it.
            case 2:
                final ArrayList<String> Years = new ArrayList<>();
                // The list runs from 2018 down to 1903, so index 0 is 2018 and index 2 is 2016.
                for (int i = 2018; i >1902; i--){
                    Years.add(Integer.toString(i));
                }
                new MaterialDialog.Builder(FilmixMain.this)
                        .title(R.string.year_of_show)
                        .items(Years)
                        .itemsCallbackMultiChoice(_filter_selected_years, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                String selected = "";
                                String selected_ids = "";
                                _filter_selected_years = which;
                                for(int i = 0; text.length > i; i++){
                                    selected += text[i] + ", ";
                                    // Picking indices 0 and 2 gives "-y2018-y2016".
                                    selected_ids += "-y" + Years.get(which[i]);
                                }
                                selected = selected.trim();
                                if(selected.length() > 0)
                                    selected = selected.substring(0, selected.length() - 1);
                                filter_selected_years = selected;
                                _filter_year.setText(filter_selected_years);
                                filter_ids.remove("y");
                                filter_ids.put("y", selected_ids);
                                return true; // allow selection
                            }
                        })
                        .positiveText(R.string.ok_button)
                        .show();
                break;
        }
    }

    /**
     * Retry button of the error page: it reloads the same BASE_URL with the current isNew, so a
     * failed appended page is fetched again as an append.
     */
    public void on_update_clicked(View v){
        error.setVisibility(View.GONE);
        items_loading.setVisibility(View.VISIBLE);
        // The loading bar was already shown above; Get shows it again.
        Get();
    }

    /**
     * Draws the count on the notification icon. The icon must be a LayerDrawable with a layer
     * ic_group_count; any failure, such as a missing item or another drawable type, is ignored and
     * the icon stays as it was.
     */
    public void setCount(Context context, String count, Menu menu) {
        try {
            MenuItem menuItem = menu.findItem(R.id.ic_notification);
            // The cast throws ClassCastException for any other drawable type, which the catch
            // below absorbs.
            LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

            // Update the count badge layer of the notification icon
            Drawable _badge = icon.findDrawableByLayerId(R.id.ic_group_count);
            CountDrawable badge;
            // An existing CountDrawable is reused; otherwise a new one is created and put into the
            // layer.
            if (_badge != null && _badge instanceof CountDrawable) {
                badge = (CountDrawable) _badge;
            } else {
                badge = new CountDrawable(context);
            }

            badge.setCount(count);
            // mutate gives this icon its own drawable state, so swapping the layer does not change
            // other users of the same drawable.
            icon.mutate();
            icon.setDrawableByLayerId(R.id.ic_group_count, badge);
        } catch (Exception e){

        }
    }
}
