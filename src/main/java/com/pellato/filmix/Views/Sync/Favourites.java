/*
 * Shows the user's favourites or watch-later titles by scraping site HTML pages, with endless
 * paging. onCreate picks the root URL from extra "i", gives the list and the grid the same click
 * and scroll handling, and calls Get. Get fetches BASE_URL. Parse cuts each article block out of
 * the page, appends it to the accumulated lists, and rebuilds both adapters while keeping the
 * scroll position. Reaching the end of either view raises PAGE and fetches the next page. onStart
 * picks the grid's column count and which of the two views is visible.
 */
package com.pellato.filmix.Views.Sync;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.ItemsMain;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.API.Profile;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Favourites extends AppCompatActivity {

    /**
     * Templates filled with the site domain.
     */
    private static final String FAVS_API = "%s/favorites";
    private static final String WATCH_LATER_API = "%s/watch_later";
    /**
     * Static, so these are shared by every instance; BASE_URL is the page currently being
     * requested.
     */
    private static String ROOT_URL;
    private static String DOMAIN;
    private static String BASE_URL;
    GridView grd;
    ListView lst;
    LinearLayout favs_loading;
    /**
     * Parallel lists: entry i of ITEMS_URI is the link for entry i of ITEMS_ARRAY, and a view's
     * click position indexes both.
     */
    private ArrayList<String> ITEMS_ARRAY;
    private ArrayList<String> ITEMS_URI;
    /**
     * Item count at which the last page load was triggered, so reaching the end fires one load
     * only. Starting at 0 also stops a load while the list is still empty, when lastItem and
     * totalItemCount are both 0.
     */
    private int preLast = 0;
    /**
     * Starts at 1 because the first request uses the unpaged ROOT_URL.
     */
    private int PAGE = 1;
    private OkHttpClient client = new OkHttpClient();

    /**
     * Fetches BASE_URL with the session cookies and token. On success it parses on the UI thread;
     * on any failure it shows a toast and closes the screen.
     */
    private void Get() {
        Loading(View.VISIBLE);
        Request request = new Request.Builder()
                .url(BASE_URL)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Loading(View.GONE);
                        Toast.makeText(Favourites.this, R.string.favs_load_net_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is read on the worker thread, and only the resulting string
                        // crosses to the UI thread.
                        final String responseText = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Loading(View.GONE);
                                Parse(responseText);
                            }
                        });
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Loading(View.GONE);
                                Toast.makeText(Favourites.this, R.string.favs_load_net_error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } else {
                    // Closing the unread response releases its connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Loading(View.GONE);
                            Toast.makeText(Favourites.this, R.string.favs_load_net_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void Loading(Integer visible) {
        favs_loading.setVisibility(visible);
    }

    /**
     * Appends the titles found on one page and refreshes both views; earlier pages' items stay in
     * the lists.
     */
    private void Parse(String data) {
        try {
            // 19 is the length of the marker text, so the substring starts just after the opening
            // quote; failures here are swallowed so that the list parsing still runs.
            String tmp_username_pre = data.substring(data.indexOf("var dle_user_name=\"") + 19);
            String tmp_username = tmp_username_pre.substring(0, tmp_username_pre.indexOf("\""));
            getSupportActionBar().setSubtitle(tmp_username);
        } catch (Exception ignored) {
        }

        try {
            // Each pass moves data to the current article's closing tag, so the next contains
            // check only sees later articles; a page with two articles loops twice. A block with
            // no closing tag makes substring throw, which ends parsing in the catch below without
            // refreshing the views.
            while (data.contains("<article class=\"shortstory line\"")) {
                String show_block = data.substring(data.indexOf("<article class=\"shortstory line\""));
                int article_end = show_block.indexOf("</article>");
                data = show_block.substring(article_end);

                show_block = show_block.substring(0, article_end);

                // 21 is the length of the href marker, so the link is read from just after its
                // opening quote up to the next quote.
                String show_uri_pre = show_block.substring(show_block.indexOf("itemprop=\"url\" href=\"") + 21);
                String show_uri = show_uri_pre.substring(0, show_uri_pre.indexOf("\""));

                // With the CAM filter on, a block whose quality label starts with CAM is skipped.
                // Both lists are always added to together, so they stay aligned.
                if (Settings.CAMRIP_SETTINGS.get(this)) {
                    if (!show_block.contains("<div class=\"quality\">CAM")) {
                        ITEMS_ARRAY.add(show_block);
                        ITEMS_URI.add(show_uri);
                    }
                } else {
                    ITEMS_ARRAY.add(show_block);
                    ITEMS_URI.add(show_uri);
                }
            }

            // The adapters are rebuilt from the whole accumulated list, not only this page.
            String[] toStringArray;
            toStringArray = ITEMS_ARRAY.toArray(new String[ITEMS_ARRAY.size()]);

            // State is saved before setAdapter and restored afterwards, so loading a new page does
            // not jump back to the top.
            Parcelable state = lst.onSaveInstanceState();
            Parcelable state_grd = grd.onSaveInstanceState();

            ItemsGrid gridAdapter = new ItemsGrid(this, toStringArray);
            ItemsMain adapter = new ItemsMain(this, toStringArray);

            grd.setAdapter(gridAdapter);
            lst.setAdapter(adapter);

            lst.onRestoreInstanceState(state);
            grd.onRestoreInstanceState(state_grd);
        } catch (Exception err) {
            Log.e("err", err.getMessage() + "/");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getExtras().getString("t"));

        DOMAIN = Domain.Get(this);

        // 0 selects favourites and 1 selects watch later; any other value leaves ROOT_URL as it
        // was, since the field is static.
        switch (getIntent().getExtras().getInt("i")) {
            case 0:
                ROOT_URL = String.format(FAVS_API, DOMAIN);
                break;
            case 1:
                ROOT_URL = String.format(WATCH_LATER_API, DOMAIN);
                break;
        }

        BASE_URL = ROOT_URL;

        favs_loading = (LinearLayout) findViewById(R.id.favs_loading);

        lst = (ListView) findViewById(R.id.favs_list_view);
        // Opens the title's profile, passing its link in extra "u".
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String uri = ITEMS_URI.get(position);
                    Intent intent = new Intent(Favourites.this, Profile.class);
                    intent.putExtra("u", uri);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 items, first visible 12 and 8 visible, lastItem is 20 and
                // equals the total. If preLast is not 20, PAGE becomes 2, the URL becomes
                // ROOT_URL/page/2/ and preLast becomes 20. Repeated scroll events at 20 do nothing
                // until new items raise the total.
                if (view.getId() == R.id.favs_list_view) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) {
                            PAGE++;
                            BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                            preLast = lastItem;
                            Get();

                        }
                    }
                }
            }
        });

        grd = (GridView) findViewById(R.id.favs_grid_view);
        grd.setDrawSelectorOnTop(true);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String uri = ITEMS_URI.get(position);
                    Intent intent = new Intent(Favourites.this, Profile.class);
                    intent.putExtra("u", uri);
                    startActivity(intent);
                } catch (Exception err) {
                    Log.e("grd_item_sel_err", "err: " + err.getMessage());
                }
            }
        });
        // Mirrors the list's paging; both views share PAGE and preLast, so only one of them
        // advances the page.
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == R.id.favs_grid_view) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) {
                            PAGE++;
                            BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                            preLast = lastItem;
                            Get();
                        }
                    }
                }
            }
        });

        // Created before Get, whose response is parsed later on the UI thread.
        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();

        Get();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A stored count of 0 means auto-fit and a positive count fixes the columns; a negative
        // count leaves the grid unchanged.
        if (Display.Orientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            if (Settings.GRID_COLUMS.get(this) == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (Settings.GRID_COLUMS.get(this) > 0) {
                grd.setNumColumns(Settings.GRID_COLUMS.get(this));
            }
        } else if (Display.Orientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            if (Settings.GRID_COLUMS_LAND.get(this) == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (Settings.GRID_COLUMS_LAND.get(this) > 0) {
                grd.setNumColumns(Settings.GRID_COLUMS_LAND.get(this));
            }
        }

        // The stored values mean list and grid; any other value keeps the visibility from the
        // layout.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen, then reports the default handling's result.
        finish();
        return super.onSupportNavigateUp();
    }
}
