/*
 * Shows the main catalogue screen: it downloads a listing page from the site returned by
 * Domain.Get(), cuts the HTML into item blocks, and feeds them to a list adapter and a grid
 * adapter, only one of which is visible. Category, genre, sort and year choices rebuild BASE_URL
 * and ROOT_URL, clear the item lists and call GetRes, whose callback hands the HTML to Parse.
 * Scrolling to the end loads ROOT_URL plus page/N/ and appends to what is already shown. Static
 * fields hold the paging and session state shared by all these callbacks, and ITEMS_ARRAY and
 * ITEMS_URI must stay parallel because item clicks look up the link by adapter position. A drawer
 * menu opens other screens, and two back presses in quick succession exit.
 */
package net.pellato.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellato.filmix.Views.Support;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import net.pellato.Adapters.Items;
import net.pellato.Adapters.ItemsGrid;
import net.pellato.Helpers.Domain;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;

/**
 * Acts as its own drawer listener through onNavigationItemSelected and owns all list state; every
 * network callback leads back into Parse and into the two views declared below.
 */
public class new_main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // global
    private static Integer CATEGORY=0;
    /**
     * Set by Parse from whether the latest page contained the next-page arrow. The scroll
     * listeners load another page only while it is true, so paging stops after the last page.
     */
    private static boolean NEXT = true;
    /**
     * True only while category 2 or 3 is selected; onCreateOptionsMenu and onPrepareOptionsMenu
     * read it to show or hide the genres item.
     */
    private static boolean GENRES;
    /**
     * Session cookie text sent as the Cookie header on every request. Each successful callback
     * replaces it with the PHPSESSID=value pair, and onCreate does not reset it, so it outlives an
     * activity instance within the process.
     */
    private static String PHPSESSID = "";
    /**
     * URL of the next request: equal to ROOT_URL for the first page, and ROOT_URL plus page/N/
     * while scrolling.
     */
    private static String BASE_URL;
    /**
     * Version name read in onCreate; it replaces VER in the about text and %v in the update title,
     * and is stored without dots as the seen version.
     */
    private static String APP_VERSION = "";
    private static String TYPE = "0";
    /**
     * First-page URL of the current section or genre; page URLs are built by appending to it,
     * which works because the section paths in Get end with a slash.
     */
    private static String ROOT_URL;
    /**
     * Page last requested; reset to 1 whenever the list is rebuilt and incremented before each
     * scroll-triggered load.
     */
    private static int PAGE =1;
    private FirebaseAnalytics mFirebaseAnalytics;

    //session
    private static ArrayList<String> ITEMS_ARRAY;
    /**
     * Item links in the same order as the HTML blocks in ITEMS_ARRAY. Parse adds to both lists or
     * to neither, so one adapter position indexes both.
     */
    private static ArrayList<String> ITEMS_URI;
    /**
     * Total item count at which the last scroll load was started. onScroll compares against it so
     * that reaching the same end again does not request the same page twice; it is reset to 0 with
     * each fresh list.
     */
    private static int preLast;
    /**
     * True when the list was just cleared for a new category, genre or sort, so Parse skips
     * restoring the old scroll position and the new list starts at the top. Scroll loads set it
     * false to keep the position.
     */
    private static boolean isNew;

    // components
    RelativeLayout items_error_1;
    /**
     * Progress indicator shown at the start of GetRes and hidden in every response callback, on
     * success or on failure.
     */
    LinearLayout items_loading;
    /**
     * The grid and the list receive fresh adapters over the same items in each Parse; the list
     * type setting decides which one is visible.
     */
    GridView gridView;
    ListView listView;

    // back press click event
    boolean doubleBackToExitPressedOnce = false;


    /**
     * Shows the genre names from new_film_genres. The chosen index selects the link at the same
     * index in new_film_genres_link, so the two arrays must match in length and order.
     */
    private void GenresAction()
    {
        new MaterialDialog.Builder(this)
            .title(R.string.title_genres_films)
            .items(R.array.new_film_genres)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    // The genre link is appended to the current domain and becomes the new root,
                    // so scroll paging continues inside the genre.
                    BASE_URL = Domain.Get() + getResources().getStringArray(R.array.new_film_genres_link)[which];
                    ROOT_URL = BASE_URL;
                    isNew=true;
                    PAGE=1;
                    preLast=0;
                    // Starting with empty lists and isNew set makes Parse show only this genre's
                    // items, from the top.
                    ITEMS_ARRAY = new ArrayList<>();
                    ITEMS_URI = new ArrayList<>();
                    // TYPE is sent as dlenewssortby in genre mode: category 2 (the /movies/ path
                    // in Get) gives 1, category 3 (/serials/) gives 2, and any other category
                    // gives 0.
                    if(CATEGORY==2){TYPE="1";} else if(CATEGORY==3){TYPE="2";} else {TYPE="0";}
                    // Mode g posts TYPE and, on success, resets the stored sort to date.
                    GetRes("g");
                }
            })
        .show();
    }

    /**
     * Maps CATEGORY, the spinner position from 0 to 5, to a section path on the current domain;
     * any other value leaves BASE_URL unchanged. Callers clear the item lists first, because Parse
     * appends to them.
     */
    private void Get()
    {
        switch (CATEGORY)
        {
            case 0:
                BASE_URL = Domain.Get() + "/bestmovies/";
                break;
            case 1:
                BASE_URL = Domain.Get() + "/filmy-2017/";
                break;
            case 2:
                BASE_URL = Domain.Get() + "/movies/";
                break;
            case 3:
                BASE_URL = Domain.Get() + "/serials/";
                break;
            case 4:
                BASE_URL = Domain.Get() + "/cartoons/";
                break;
            case 5:
                BASE_URL = Domain.Get() + "/tv/";
                break;
        }
        // The section page becomes the root that scroll paging builds on.
        ROOT_URL = BASE_URL;
        GetRes("s");
        // The year filter is reset to 0 only after the request has started. Mode s does not send
        // the year, so this order does not change the request; it only affects which year item is
        // checked when the menu is next built.
        Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this,"0");
    }

    /**
     * Starts an asynchronous Ion request to BASE_URL with the saved cookie and returns at once.
     * The callback parses the HTML into the shared lists and hides the progress view, or shows the
     * error panel on failure. A response that arrives after the lists were replaced for another
     * section, genre or sort is dropped. Modes y, g and s send multipart sort fields; any other
     * string, such as the d used for paging and retries, falls to the default branch, which sends
     * no body.
     */
    private void GetRes(String mode)
    {
        final ArrayList<String> items = ITEMS_ARRAY;
        items_loading.setVisibility(View.VISIBLE);
        switch (mode)
        {
            case "y":
                // Year mode sends the stored year as dlenewssortby, together with the stored sort
                // field as sort_by.
                Ion.with(this).load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING_BY_YEAR.get(this))
                        .setMultipartParameter("dledirection", "set_year")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (items != ITEMS_ARRAY) return;
                                // e is null only when the download finished, and result is read
                                // only in that case.
                                if (e==null) {
                                    Parse(result.getResult());
                                    // Takes the Cookie header of the request that was sent and
                                    // adds a semicolon so the last pair is terminated, then keeps
                                    // only the PHPSESSID pair. For example, a=1; PHPSESSID=abc
                                    // gives PHPSESSID=abc. If the pair is missing, indexOf returns
                                    // -1, substring throws, and the empty catch keeps the previous
                                    // value.
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        cookie = cookie.substring(cookie.indexOf("PHPSESSID="));
                                        cookie = cookie.substring(0, cookie.indexOf(";")).trim();
                                        PHPSESSID = cookie;
                                    }catch (Exception ex){}
                                    // Hidden only after Parse has replaced the adapters.
                                    items_loading.setVisibility(View.GONE);
                                }
                                else {
                                    // On failure the error panel is shown; on_refresh_clicked and
                                    // on_update_clicked hide it and retry the same BASE_URL.
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            default:
                // Used for page loads and retries: only the cookie is sent, and no sort or filter
                // fields.
                Ion.with(this).load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (items != ITEMS_ARRAY) return;
                                if (e == null) {
                                    Parse(result.getResult());
                                    // Same PHPSESSID extraction as in year mode; the loop of
                                    // parse, cookie and hide is repeated in every branch.
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        cookie = cookie.substring(cookie.indexOf("PHPSESSID="));
                                        cookie = cookie.substring(0, cookie.indexOf(";")).trim();
                                        PHPSESSID = cookie;
                                    } catch (Exception ex) {

                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            case "g":
                // Genre mode sends TYPE as dlenewssortby, with set_type as the direction field.
                Ion.with(this).load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", TYPE)
                        .setMultipartParameter("dledirection", "set_type")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (items != ITEMS_ARRAY) return;
                                if (e == null) {
                                    // A successful genre load resets the stored sort to date and
                                    // rebuilds the options menu, so onCreateOptionsMenu shows the
                                    // date item as checked.
                                    Settings.DEFAULT_NEW_SORTING.set(new_main.this,"date");
                                    // RELOAD MENU LIST
                                    invalidateOptionsMenu();
                                    Parse(result.getResult());
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        cookie = cookie.substring(cookie.indexOf("PHPSESSID="));
                                        cookie = cookie.substring(0, cookie.indexOf(";")).trim();
                                        PHPSESSID = cookie;
                                    } catch (Exception ex) {

                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            case "s":
                // Mode used for category and sort changes: the stored sort value is sent both as
                // dlenewssortby and as sort_by, with an empty dledirection.
                Ion.with(this).load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("dledirection", "")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (items != ITEMS_ARRAY) return;
                                if (e == null) {
                                    Parse(result.getResult());
                                    // Same PHPSESSID extraction as in the other branches.
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        cookie = cookie.substring(cookie.indexOf("PHPSESSID="));
                                        cookie = cookie.substring(0, cookie.indexOf(";")).trim();
                                        PHPSESSID = cookie;
                                    }catch (Exception ex){}
                                    items_loading.setVisibility(View.GONE);
                                }
                                else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Appends the items found in one page of HTML to ITEMS_ARRAY and ITEMS_URI, then rebuilds both
     * adapters over everything collected so far, so each page adds to the list rather than
     * replacing it. Any exception, such as a block with no clearfix marker after it, is logged and
     * leaves the views as they were, while blocks added before it stay in the lists.
     */
    private void Parse(String root)
    {
        try{
            // Assumes there is no further page until the next-arrow marker is found anywhere in
            // this page.
            NEXT = false;
            if(root.contains("class=\"next\"><i class=\"ion-ios-arrow-thin-right\">"))
            {
                NEXT = true;
            }
            String href;
            // Each pass cuts one block, from the poster marker up to the next clearfix marker,
            // then continues on the text from that marker onward. For poster A clearfix poster B
            // clearfix, two passes yield A and B, and the loop stops when no poster marker
            // remains.
            while (root.contains("<div class=\"poster\">")) {
                // Parse full item block
                String fromPoster=root.substring(root.indexOf("<div class=\"poster\">"));
                // end is measured inside fromPoster, so item runs from the poster marker up to the
                // clearfix marker, and rest starts at that marker itself.
                int end = fromPoster.indexOf("<div class=\"clearfix\">");
                String rest = fromPoster.substring(end);
                String item = fromPoster.substring(0,end); // full items
                // 9 is the length of <a href=", so href starts just after the opening quote of the
                // first link in the block and is then cut at the closing quote.
                href = item.substring(item.indexOf("<a href=\"")+9);
                href = href.substring(0, href.indexOf("\""));
                // With the CAMRip setting on, blocks carrying the CAMRip label are dropped from
                // both lists together, which keeps them aligned.
                if(Settings.CAMRIP_SETTINGS.get(this)) {
                    if (!item.contains("<span class=\"li link-cat\">CAMRip</span>")) {
                        ITEMS_ARRAY.add(item);
                        ITEMS_URI.add(href);
                    }
                }
                else {
                    ITEMS_ARRAY.add(item);
                    ITEMS_URI.add(href);
                }
                root=rest;
            }
            // The adapters receive every item collected so far, not just this page's items.
            String[] out = new String[ITEMS_ARRAY.size()];
            out = ITEMS_ARRAY.toArray(out);
            // Scroll positions are saved before the adapters are replaced, because setting a new
            // adapter resets them.
            Parcelable listState = listView.onSaveInstanceState();
            Parcelable gridState = gridView.onSaveInstanceState();
            Items itemsAdapter = new Items(this, out);
            ItemsGrid itemsGridAdapter = new ItemsGrid(this, out);
            gridView.setAdapter(itemsGridAdapter);
            listView.setAdapter(itemsAdapter);
            // Restored only for appended pages; a freshly cleared list starts at the top.
            if(!isNew) {
                listView.onRestoreInstanceState(listState);
                gridView.onRestoreInstanceState(gridState);
            }
        }
        catch(Exception e){
            // Only the top stack frame of the exception is logged.
            Log.e("EX",e.getStackTrace()[0].toString());
        }
    }

    /**
     * Clears the paging state and the lists, then reloads the section's first page (ROOT_URL) in
     * the given mode: s sends the stored sort value, y the stored year with it. Callers store the
     * new setting before calling this.
     */
    private void Sort(String mode)
    {
        isNew=true;
        BASE_URL = ROOT_URL;
        PAGE=1;
        preLast=0;
        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();
        GetRes(mode);
    }

    private void on_about_click()
    {
        // VER in the about text is replaced with the version name. The positive button opens an
        // external web page in a browser, and the negative button opens Support.
        new MaterialDialog.Builder(this)
                .title(R.string.about)
                .content(getString(R.string.about_page_text).replace("VER",APP_VERSION))
                .negativeText(R.string.m_write_us)
                .positiveText(R.string.m_forum_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://4pda.ru/forum/index.php?showtopic=787648"));
                        startActivity(intent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startActivity(new Intent(new_main.this, Support.class));
                    }
                })
                .show();
    }

    /**
     * An open drawer is closed first. Otherwise the first press shows a hint and arms a flag, and
     * a press while the flag is still set falls through to the default back handling, which
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            }
            else
            {
                Snackbar.make((RelativeLayout)findViewById(R.id.new_main_page), R.string.main_exit_toast, Snackbar.LENGTH_SHORT).show();
            }
            // The flag is set in both branches, and the runnable posted here clears it 2000 ms
            // later.
            this.doubleBackToExitPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    /**
     * Applies the stored theme, finds the views, resets the paging state, runs the startup
     * helpers, wires the click and scroll listeners, and sets up the toolbar spinner. No request
     * is made here directly; the first load comes from the spinner's navigation callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the manifest theme. A name containing neither White nor Dark keeps that
        // manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")){setTheme(R.style.AppTheme_NoActionBar);}
        else if(Settings.Theme.GetTheme(this).contains("Dark")){setTheme(R.style.AppDarkTheme_NoActionBar);}

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_activity);

        items_error_1 = (RelativeLayout) findViewById(R.id.new_items_error_1);
        items_loading = (LinearLayout) findViewById(R.id.new_items_loading);
        // Static state can remain from an earlier instance in the same process, so the paging
        // fields are reset here; PHPSESSID and the URLs are left as they were.
        TYPE="0";
        isNew = false;
        ITEMS_URI = new ArrayList<>();
        ITEMS_ARRAY = new ArrayList<>();
        PAGE=1;
        // The stored category becomes the initial spinner position set at the end of onCreate. The
        // setting also serves FilmixMain's longer list; a position beyond this screen's sections
        // opens the first.
        CATEGORY = Settings.DEFAULT_TOPBAR_PAGE.get(this);
        if (CATEGORY >= getResources().getStringArray(R.array.new_items_topbar_list).length) CATEGORY = 0;

        Fresco.initialize(this);
        // Replaces the main-thread policy with one that permits every operation, so disk or
        // network work done on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Updater.Update.Run(this);

        // If the package lookup throws, APP_VERSION keeps its previous value.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = pi.versionName;
        }
        catch (Exception e){}

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Storage.Start runs only when NewVersionSettings reports a first run.
        if(NewVersionSettings.IsFirstRun(this)) {
            Storage.Start(this);
        }

        // After the update dialog is shown, the current version name is stored without dots; for
        // example, 1.2.3 is stored as 123.
        if(Settings.Version.isNew(this))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.m_updated);
            builder.setNeutralButton(R.string.ok_button, null);
            builder.setTitle(getString(R.string.m_updated_title).replace("%v",APP_VERSION));
            builder.setCancelable(true);
            builder.create().show();
            Settings.Version.Set(this,APP_VERSION.replace(".",""));
        }

        gridView = (GridView) findViewById(R.id.grid_items_view);

        // callback listeners - shot actions and scroll update

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ITEMS_URI directly, which works only because Parse keeps
                // that list parallel to the adapter items. The link is passed to new_profile as
                // the extra u. A row of the old list, tapped while a new one loads, is ignored.
                if (position >= ITEMS_URI.size()) return;
                String link = ITEMS_URI.get(position);
                Intent i = new Intent(new_main.this, new_profile.class);
                i.putExtra("u", link);
                startActivity(i);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(view.getId()==R.id.grid_items_view)
                {
                    // The last visible index plus one equals the total when the end of the list is
                    // on screen. For example, first 10, visible 6 and total 16 give 16, which
                    // triggers a load of the next page.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if(lastItem == totalItemCount) {
                        // Blocks repeated loads for the same end, since onScroll fires many times
                        // while the end stays visible. On an empty list, 0 + 0 equals 0 and
                        // preLast is also 0, so nothing is requested before the first page
                        // arrives.
                        if(preLast!=lastItem) {
                            if(NEXT) {
                                isNew=false;
                                items_loading.setVisibility(View.VISIBLE);
                                PAGE++;
                                // With ROOT_URL ending in /serials/ and PAGE now 2, this requests
                                // /serials/page/2/.
                                BASE_URL = ROOT_URL + "page/" + PAGE + "/";
                                // Mode d is not a case in GetRes, so it takes the default branch
                                // and sends no body.
                                GetRes("d");
                                // Records this total so that the next load waits until new items
                                // raise it.
                                preLast = lastItem;
                            }
                        }
                    }
                }
            }
        });

        listView = (ListView) findViewById(R.id.new_main_items_list);

        // listViews
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same lookup as the grid: the adapter position indexes ITEMS_URI.
                if (position >= ITEMS_URI.size()) return;
                String link = ITEMS_URI.get(position);
                Intent i = new Intent(new_main.this, new_profile.class);
                i.putExtra("u", link);
                startActivity(i);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The id check ties this listener to the list view; it shares PAGE, preLast and
                // NEXT with the grid's listener, and otherwise works the same way.
                if(view.getId()==R.id.new_main_items_list)
                {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if(lastItem == totalItemCount) {
                        if(preLast!=lastItem) {
                            if(NEXT) {
                                isNew=false;
                                items_loading.setVisibility(View.VISIBLE);
                                PAGE++;
                                BASE_URL = ROOT_URL + "page/" + PAGE + "/";
                                GetRes("d");
                                preLast = lastItem;
                            }
                        }
                    }
                }
            }
        });

        // list type
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            // The stored label chooses which of the two views is visible; any other stored text
            // leaves the visibility set in the layout.
            case "Список":
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button, and syncState draws it
        // in the current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Spinner positions come from new_items_topbar_list. They must follow the CATEGORY
        // numbering in Get and the order of the drawer's first six items, because both use the
        // position directly.
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.new_items_topbar_list));
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter,new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                CATEGORY = itemPosition;
                // Genres are offered only for categories 2 and 3. The menu is invalidated so that
                // onPrepareOptionsMenu applies the new visibility.
                if(CATEGORY==2 | CATEGORY==3)
                {
                    GENRES=true;
                    invalidateOptionsMenu();
                }
                else
                {
                    GENRES=false;
                    invalidateOptionsMenu();
                }
                // Checks the drawer entry with the same index as the spinner position.
                navigationView.getMenu().getItem(CATEGORY).setChecked(true);
                isNew=true;
                PAGE=1;
                preLast=0;
                // Fresh lists and isNew make Get show the new section from the top instead of
                // appending to the old one.
                ITEMS_ARRAY = new ArrayList<>();
                ITEMS_URI = new ArrayList<>();
                Get();
                return false;
            }
        });
        // Moves the spinner to the stored category; the listing itself is loaded by the callback
        // above.
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);

        // The last-viewed entry stays disabled while the stored link is shorter than 3 characters.
        if(Sql.Profile.LastItem.get().length() < 3)
        {
            navigationView.getMenu().findItem(R.id.last).setEnabled(false);
        }

        Storage.haveStoragePermission(this);
    }


    /**
     * Inflates the menu and checks the items that match the stored sort field and year. A stored
     * value outside these cases leaves no item of that group checked, and the genres item follows
     * GENRES.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_main, menu);
        switch (Settings.DEFAULT_NEW_SORTING.get(this))
        {
            case "date":
                menu.findItem(R.id.menu_sorting_date).setChecked(true);
                break;
            case "title":
                menu.findItem(R.id.menu_sorting_title).setChecked(true);
                break;
            case "date_fn":
                menu.findItem(R.id.menu_sorting_premier).setChecked(true);
                break;
            case "rateval":
                menu.findItem(R.id.menu_sorting_rating).setChecked(true);
                break;
            case "rating_kinopoisk":
                menu.findItem(R.id.menu_sorting_kp).setChecked(true);
                break;
            case "rating_imdb":
                menu.findItem(R.id.menu_sorting_imdb).setChecked(true);
                break;
            case "news_read":
                menu.findItem(R.id.menu_sorting_views).setChecked(true);
                break;
            case "comm_num":
                menu.findItem(R.id.menu_sorting_comments).setChecked(true);
                break;
        }
        switch (Settings.DEFAULT_NEW_SORTING_BY_YEAR.get(this))
        {
            case "0":
                menu.findItem(R.id.menu_sorting_with_years_0).setChecked(true);
                break;
            case "2010":
                menu.findItem(R.id.menu_sorting_with_years_2010).setChecked(true);
                break;
            case "2011":
                menu.findItem(R.id.menu_sorting_with_years_2011).setChecked(true);
                break;
            case "2012":
                menu.findItem(R.id.menu_sorting_with_years_2012).setChecked(true);
                break;
            case "2013":
                menu.findItem(R.id.menu_sorting_with_years_2013).setChecked(true);
                break;
            case "2014":
                menu.findItem(R.id.menu_sorting_with_years_2014).setChecked(true);
                break;
            case "2015":
                menu.findItem(R.id.menu_sorting_with_years_2015).setChecked(true);
                break;
            case "2016":
                menu.findItem(R.id.menu_sorting_with_years_2016).setChecked(true);
                break;
            case "2017":
                menu.findItem(R.id.menu_sorting_with_years_2017).setChecked(true);
                break;
        }
        if(GENRES) {
            menu.findItem(R.id.menu_new_genres).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_new_genres).setVisible(false);
        }
        return true;
    }


    /**
     * Drawer entries either open another screen or move the spinner to a category, and the drawer
     * is closed for every entry. new_favs receives i together with a title: 0 with f_my_favs, 1
     * with next_films, and 2 with viewed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.about_app:
                on_about_click();
                break;
            case R.id.ads_off:
                try {
                    // Tries the store app first, and opens the store's web page when no activity
                    // handles the market link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.ads")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
                }
                break;
            case R.id.donate:
                Intent d_i = new Intent(this, Donate.class);
                startActivity(d_i);
                break;
            case R.id.email_us:
                startActivity(new Intent(this, Support.class));
                break;
            case R.id.favs:
                Intent f_i = new Intent(this, new_favs.class);
                f_i.putExtra("i", 0);
                f_i.putExtra("t",getResources().getString(R.string.f_my_favs));
                startActivity(f_i);
                break;
            case R.id.plugins:
                startActivity(new Intent(this, Plugins.class));
                break;
            case R.id.settings:
                startActivity(new Intent(this, new_settings.class));
                break;
            case R.id.history:
                Intent h_i = new Intent(this, new_favs.class);
                h_i.putExtra("i", 2);
                h_i.putExtra("t",getResources().getString(R.string.viewed));
                startActivity(h_i);
                break;
            case R.id.next:
                Intent n_i = new Intent(this, new_favs.class);
                n_i.putExtra("i", 1);
                n_i.putExtra("t",getResources().getString(R.string.next_films));
                startActivity(n_i);
                break;
            // Category entries select the spinner position with the same number as in Get, for
            // example 1 for the new items and 0 for the best items; CATEGORY is also set directly.
            case R.id.nav_new_items:
                getSupportActionBar().setSelectedNavigationItem(1);
                CATEGORY = 1;
                break;
            case R.id.nav_best_items:
                getSupportActionBar().setSelectedNavigationItem(0);
                CATEGORY = 0;
                break;
            case R.id.nav_films:
                getSupportActionBar().setSelectedNavigationItem(2);
                CATEGORY = 2;
                break;
            case R.id.nav_serials:
                getSupportActionBar().setSelectedNavigationItem(3);
                CATEGORY = 3;
                break;
            case R.id.nav_cartoon:
                getSupportActionBar().setSelectedNavigationItem(4);
                CATEGORY = 4;
                break;
            case R.id.nav_documentary:
                getSupportActionBar().setSelectedNavigationItem(5);
                CATEGORY = 5;
                break;
            case R.id.last:
                // Opens new_profile with the stored last-item link, using the same extra u as list
                // clicks.
                Intent i = new Intent(this,new_profile.class);
                i.putExtra("u",Sql.Profile.LastItem.get());
                startActivity(i);
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Sort items store the field value sent to the site, year items store the year, and each then
     * calls Sort to reload from page 1. Checking the item here keeps the menu in step without
     * rebuilding it, and every item is passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_new_search:
                startActivity(new Intent(this, new_search.class));
                break;
            case R.id.menu_sorting_date:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "date");
                Sort("s");
                break;
            case R.id.menu_sorting_title:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "title");
                Sort("s");
                break;
            case R.id.menu_sorting_premier:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "date_fn");
                Sort("s");
                break;
            case R.id.menu_sorting_rating:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rateval");
                Sort("s");
                break;
            case R.id.menu_sorting_kp:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating_kinopoisk");
                Sort("s");
                break;
            case R.id.menu_sorting_imdb:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating_imdb");
                Sort("s");
                break;
            case R.id.menu_sorting_views:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "news_read");
                Sort("s");
                break;
            case R.id.menu_sorting_comments:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "comm_num");
                Sort("s");
                break;
            case R.id.menu_sorting_with_years_0:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "0");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2017:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2017");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2016:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2016");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2015:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2015");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2014:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2014");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2013:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2013");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2012:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2012");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2011:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2011");
                Sort("y");
                break;
            case R.id.menu_sorting_with_years_2010:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2010");
                Sort("y");
                break;
            // Offered only while GENRES is true, that is, for categories 2 and 3.
            case R.id.menu_new_genres:
                GenresAction();
                break;
            case R.id.menu_new_items_list_type:
                new MaterialDialog.Builder(this)
                        .title(R.string.new_items_type_change_title)
                        .items(getResources().getStringArray(R.array.new_items_list_types_array))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Stores the chosen label itself. onCreate and onStart compare it
                                // with the two fixed labels, so entry 0 must be the list label and
                                // entry 1 the grid label.
                                Settings.DEFAULT_NEW_LIST_TYPE.set(new_main.this,getResources().getStringArray(R.array.new_items_list_types_array)[which]);
                                // Only visibility changes; no reload is needed, because both views
                                // already hold adapters over the same items.
                                switch (which) {
                                    case 0:
                                        gridView.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                        break;
                                    case 1:
                                        gridView.setVisibility(View.VISIBLE);
                                        listView.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        }).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before the menu is shown and after each invalidateOptionsMenu, so changing GENRES and
     * invalidating is enough to show or hide the genres item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        if(GENRES) {
            menu.findItem(R.id.menu_new_genres).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_new_genres).setVisible(false);
        }
        return true;
    }

    /**
     * Reapplies state that other screens can change while this one is stopped: the list type,
     * whether a last item exists, and whether the ads_off entry is shown. That entry is hidden
     * when Checker.Go returns true.
     */
    @Override
    public void onStart() {
        super.onStart();
        // list type
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            // Same label check as in onCreate; onStart repeats it because the setting may have
            // been changed on another screen.
            case "Список":
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
        }
        MemoryCache.loadAds(this);
        // The same 3-character check as in onCreate, but it can also re-enable the entry once a
        // last item has been stored.
        if(Sql.Profile.LastItem.get().length() < 3)
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.last).setEnabled(false);
        }
        else
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.last).setEnabled(true);
        }
        if(Checker.Go(this))
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.ads_off).setVisible(false);
        }
        else
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.ads_off).setVisible(true);
        }
    }

    /**
     * Retries BASE_URL in default mode without clearing the lists; a failed request added nothing
     * to them, so nothing is duplicated. The single View parameter is the form Android uses for
     * layout click handlers.
     */
    public void on_refresh_clicked(View v)
    {
        items_error_1.setVisibility(View.GONE);
        GetRes("d");
    }

    /**
     * Behaves exactly like on_refresh_clicked: it hides the error panel and retries BASE_URL in
     * default mode.
     */
    public void on_update_clicked(View v)
    {
        items_error_1.setVisibility(View.GONE);
        GetRes("d");
    }
}
