/*
 * Shows one category of recent titles from a remote JSON updates feed as either a grid or a list,
 * and loads more pages as the user scrolls to the bottom. The action-bar dropdown picks the
 * category, sets the base URL, resets paging and calls Get. The scroll listeners add "&page=N" to
 * that base and call Get again with isNew false. Get's callback parses the "updates" array, keeps
 * each new kinopoisk_id in ITEMS_URI and its JSON in ITEMS_ARRAY at the same index, and rebuilds
 * both adapters. Tapping a row opens the detail screen with the id at that position.
 */
package com.pellato.kinopoisk.Views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.KPListItems;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Views.Others.Kinopoisk;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class KPList extends AppCompatActivity {

    /**
     * The lastItem value (first visible plus visible count) that last triggered a page request. A
     * scroll callback only requests when the current bottom differs, so repeated onScroll calls at
     * the same bottom do not fire twice. Setting it to 0 lets the same bottom trigger again.
     */
    private int preLast;
    /**
     * Path and query added to the host for the next request. It is static, so every instance of
     * this activity shares it.
     */
    private static String URL;
    /**
     * The category's first-page path, kept so each page request builds "&page=N" onto it rather
     * than onto a URL that already carries a page parameter.
     */
    private static String ROOT_URL;
    /**
     * Number of the last page requested. It starts at 1 for each chosen category and is stepped
     * back by one when a later page fails.
     */
    private int PAGE;
    /**
     * False until a page has parsed, and it gates scroll paging.
     */
    private boolean NEXT;
    /**
     * True when the pending request is the first page of a newly chosen category. The callback
     * then clears the lists instead of appending to them.
     */
    private boolean isNew;
    private static final String STREAMGUARD = "https://streamguard.cc";
    GridView grd;
    ListView lst;
    LinearLayout loading;

    /**
     * JSON of each kept title, parallel to ITEMS_URI, so adapter position i matches index i in
     * both lists.
     */
    private ArrayList<String> ITEMS_ARRAY;
    private ArrayList<String> ITEMS_URI;

    /**
     * Index of the selected dropdown item. Values 0 to 5 map to the feeds in the navigation
     * switch.
     */
    private int CATEGORY;
    private String KPIDS = "";

    /**
     * Shows the spinner and requests host plus URL without cache. The callback runs later and
     * reads isNew, PAGE and the lists as they are when it completes. Only the category is captured
     * at call time.
     */
    private void Get()
    {
        loading.setVisibility(View.VISIBLE);
        // A response that arrives after the user switches category is dropped. For example, with a
        // category 0 request pending, the user picks 2 and CATEGORY becomes 2; the old callback
        // then sees 0 != 2 and returns without touching the lists.
        final int requestCategory = CATEGORY;
        Ion.with(this)
                .load(STREAMGUARD+URL)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(requestCategory != CATEGORY){
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        if(e==null){
                            if(isNew){
                                ITEMS_ARRAY = new ArrayList<>();
                                ITEMS_URI = new ArrayList<>();
                                KPIDS = "";
                            }
                            String result_string = result.getResult();
                            // Count before parsing, used below to detect a page that added no new
                            // id.
                            int before = ITEMS_URI.size();
                            try {
                                JSONArray uploads = new JSONObject(result_string).getJSONArray("updates");
                                for(int i=0;i<uploads.length();i++){
                                    JSONObject update = uploads.getJSONObject(i);
                                    // Serial entries carry their fields under "serial", while
                                    // other entries are read as they are.
                                    if (update.has("serial"))
                                    {
                                        update = update.getJSONObject("serial");
                                    }
                                    // isNull is true for both a missing key and a JSON null, so
                                    // entries without a kinopoisk_id are skipped.
                                    if(!update.isNull("kinopoisk_id")){
                                        String kinopoisk_id = update.getString("kinopoisk_id");
                                        // KPIDS is a plain string of bracketed ids. An update
                                        // whose bracketed kinopoisk_id is already in KPIDS is skipped, so a title repeated across
                                        // pages appears once.
                                        if(!KPIDS.contains(String.format("[%s]",kinopoisk_id))){
                                            ITEMS_URI.add(kinopoisk_id);
                                            ITEMS_ARRAY.add(update.toString());
                                            KPIDS=KPIDS+String.format("[%s]",kinopoisk_id);
                                        }
                                    }
                                }
                                // A non-empty later page whose ids were all shown already resets
                                // preLast, so the same bottom can request the following page. For
                                // example, with 40 items a page of 20 duplicates leaves the size
                                // at 40, so preLast becomes 0. An empty page leaves preLast
                                // unchanged.
                                if(!isNew && uploads.length()>0 && ITEMS_URI.size()==before){
                                    preLast = 0;
                                }
                                String[] ITEMS = new String[ITEMS_ARRAY.size()];
                                ITEMS = ITEMS_ARRAY.toArray(ITEMS);
                                // Scroll positions are saved before the adapters are swapped and
                                // restored only when appending, so the user stays in place. A new
                                // category starts at the top.
                                Parcelable lstState = lst.onSaveInstanceState();
                                Parcelable grdState = grd.onSaveInstanceState();

                                // Both adapters are rebuilt from the whole array each time, so the
                                // grid and the list always hold the same items whichever one is
                                // visible.
                                com.pellato.filmix.Adapters.KPList gridAdapter = new com.pellato.filmix.Adapters.KPList(KPList.this,ITEMS);
                                KPListItems listAdapter = new KPListItems(KPList.this,ITEMS);
                                grd.setAdapter(gridAdapter);
                                lst.setAdapter(listAdapter);
                                if(!isNew){
                                    lst.onRestoreInstanceState(lstState);
                                    grd.onRestoreInstanceState(grdState);
                                }
                                // Scrolling can only request the next page after a page has
                                // parsed. NEXT is never cleared; a failed page or one that adds no
                                // new title does not stop further requests, an empty one does.
                                NEXT = true;
                            } catch (Exception l) {
                                // When a later page fails to parse, PAGE is stepped back so the
                                // next scroll asks for the same page again. For example, a failed
                                // page 3 sets PAGE to 2, and the next trigger raises it back to 3.
                                // preLast 0 lets the current bottom trigger that retry.
                                if(!isNew){
                                    PAGE--;
                                    preLast = 0;
                                }
                                // The toast only shows when nothing is listed yet, so a bad later
                                // page is silent.
                                if(ITEMS_ARRAY.size()==0){
                                    Toast.makeText(KPList.this, R.string.kp_items_load_error,Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // On a network error the same rollback applies, but the toast is
                            // always shown.
                            if(!isNew){
                                PAGE--;
                                preLast = 0;
                            }
                            Toast.makeText(KPList.this, R.string.kp_items_load_error,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView because Android only uses
        // a theme set before the views are inflated.
        if(Settings.Theme.GetTheme(KPList.this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(KPList.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kplist);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        loading = (LinearLayout) findViewById(R.id.kp_items_loading);

        isNew = false;

        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();
        PAGE = 1;
        NEXT = false;
        KPIDS = "";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(KPList.this,
                R.layout.spinner_item, getResources().getStringArray(R.array.kp_topbar_items));

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(adapter,
                new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        // An index outside 0 to 5 matches no case, which leaves URL and ROOT_URL
                        // from the previous selection.
                        CATEGORY = itemPosition;
                        switch (CATEGORY) {

                            case 0:
                                URL="/api/movies_updates.json?api_token=YOUR_API_TOKEN";
                                ROOT_URL = URL;
                                break;
                            case 1:
                                URL="/api/movies_updates.json?api_token=YOUR_API_TOKEN&category=Russian";
                                ROOT_URL = URL;
                                break;
                            case 2:
                                URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN";
                                ROOT_URL = URL;
                                break;
                            case 3:
                                URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN&category=Russian";
                                ROOT_URL = URL;
                                break;
                            case 4:
                                URL="/api/movies_updates.json?api_token=YOUR_API_TOKEN&category=Anime";
                                ROOT_URL = URL;
                                break;
                            case 5:
                                URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN&category=Anime";
                                ROOT_URL = URL;
                                break;

                        }

                        // Paging restarts at page 1. isNew makes the next callback also clear
                        // KPIDS, so ids from the old category do not filter the new one.
                        isNew = true;
                        PAGE = 1;
                        preLast = 0;
                        ITEMS_ARRAY = new ArrayList<>();
                        ITEMS_URI = new ArrayList<>();

                        Get();

                        return false;
                    }
                });

        // The starting category comes from the int extra "id", which KPMain fills from a view's
        // tag. The dropdown is positioned on that item.
        CATEGORY = getIntent().getExtras().getInt("id");
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);

        grd = (GridView) findViewById(R.id.kp_list_grid);
        grd.setDrawSelectorOnTop(true);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String item = ITEMS_URI.get(position);
                    Intent kp = new Intent(KPList.this, Kinopoisk.class);
                    kp.putExtra("id", item);
                    startActivity(kp);

                } catch (Exception l) {

                }
            }

        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (view.getId() == R.id.kp_list_grid) {
                    // For example, first visible 30 plus 12 visible gives 42. When that equals
                    // totalItemCount 42, the last item is on screen.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        // NEXT blocks paging until a page has parsed, and the preLast check stops
                        // repeated calls at the same bottom.
                        if (preLast != lastItem && NEXT) {
                            isNew = false;
                            PAGE++;
                            // For example, PAGE 2 gives ROOT_URL followed by "&page=2".
                            URL = ROOT_URL + "&page=" + PAGE;
                            preLast = lastItem;

                            Get();

                        }
                    }
                }

            }

        });

        lst = (ListView) findViewById(R.id.kp_list_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String item = ITEMS_URI.get(position);
                    Intent kp = new Intent(KPList.this, Kinopoisk.class);
                    kp.putExtra("id", item);
                    startActivity(kp);

                } catch (Exception l) {

                }
            }

        });
        // Works the same way as the grid listener, and both share preLast, PAGE and NEXT. Each
        // listener checks its own view id.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (view.getId() == R.id.kp_list_list) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem && NEXT) {
                            isNew = false;
                            PAGE++;
                            URL = ROOT_URL + "&page=" + PAGE;
                            preLast = lastItem;

                            Get();

                        }
                    }
                }

            }

        });
    }

    public void onStart() {
        super.onStart();
        // Column count comes from the setting for the current orientation. A value of 0 means
        // auto-fit, a positive value is a fixed count, and a negative value leaves the grid as it
        // is.
        if (Display.Orientation(KPList.this) == Configuration.ORIENTATION_PORTRAIT) {
            int columns = Settings.GRID_COLUMS.get(KPList.this);
            if (columns == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (columns > 0) {
                grd.setNumColumns(columns);
            }
        } else if (Display.Orientation(KPList.this) == Configuration.ORIENTATION_LANDSCAPE) {
            int columns = Settings.GRID_COLUMS_LAND.get(KPList.this);
            if (columns == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (columns > 0) {
                grd.setNumColumns(columns);
            }
        }

        //Скрываем или раскрываем список
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(KPList.this)){
            // Only these two values change visibility. Any other setting keeps whatever visibility
            // the layout gives the two views.
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }

        MemoryCache.loadAds(KPList.this);

    }
}
