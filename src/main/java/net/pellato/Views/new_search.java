/*
 * Searches the site for a typed query and shows the results in either a list or a grid, loading
 * further pages as the user scrolls to the end. A submitted query goes to Search, which checks its
 * length, builds the first-page URI and calls GetIt. GetIt fetches the page with Ion and passes
 * the HTML to Parse. Parse cuts out each result block, drops CAMRip items when that setting is on,
 * and rebuilds both adapters from the shared ITEMS_ARRAY and ITEMS_URI lists. Scroll listeners on
 * both views raise PAGE and call GetIt with isNew false once the last row is visible and the last
 * page had a next link.
 */
package net.pellato.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import net.pellato.Adapters.Items;
import net.pellato.Adapters.ItemsGrid;
import net.pellato.Helpers.Domain;

import okhttp3.OkHttpClient;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_search extends AppCompatActivity {

    ListView lst;
    GridView grd;
    RelativeLayout not_found;
    RelativeLayout search_results;
    /**
     * Raw HTML of each result, in display order; ITEMS_URI holds that result's link at the same
     * index, and both click handlers rely on the two lists staying aligned.
     */
    private ArrayList<String> ITEMS_ARRAY;
    private ArrayList<String> ITEMS_URI;
    String ROOT_URI;
    String Query;
    String uri;
    /**
     * Page number of the most recent request; Search resets it to 1 and each scroll load raises it
     * by one.
     */
    int PAGE = 1;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Row count at which the last end-of-list check fired; it stops repeated loads while the end
     * of the list stays visible and the row count has not changed.
     */
    int preLast;
    /**
     * Set by Parse from whether the page it just read had a next-page link.
     */
    boolean haveNext = false;
    MaterialDialog loading;
    /**
     * True for a fresh search, false for a next-page load; GetIt and Parse both read it.
     */
    boolean isNew = true;
    /**
     * Raised for each fresh search; a response whose captured value no longer matches it is stale.
     */
    private int searchGen = 0;
    TabLayout tabs;

    /**
     * A new search resets both lists. A next-page load keeps them, so Parse appends to the list.
     * The dialog is dismissed when the current search's request finishes, whether it succeeds or
     * fails. Responses of an earlier search are ignored.
     */
    private void GetIt(){
        if(isNew){
            // Raising the generation here makes every request still running for the previous query
            // stale.
            searchGen++;
            ITEMS_URI = new ArrayList<>();
            ITEMS_ARRAY = new ArrayList<>();
            lst.setAdapter(null);
            grd.setAdapter(null);
        }
        // The generation is captured in a final local, so the callback can compare it with the
        // value current when the response arrives.
        final int gen = searchGen;
        loading.show();
        Ion.with(this)
                .load(uri)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A stale response returns before the dismiss call, so the dialog is left
                        // to the request of the newer search.
                        if(gen != searchGen){
                            return;
                        }
                        if(e == null){
                            Parse(result.getResult());
                        } else {
                            not_found.setVisibility(View.VISIBLE);
                        }
                        loading.dismiss();
                    }
                });
    }

    private void Parse(String HTML){
        // A page that contains the site's error title block counts as no results; the collected
        // lists are left as they were.
        if(HTML.contains("<p class=\"title-block\">Внимание! Обнаружена ошибка</p>")){
            not_found.setVisibility(View.VISIBLE);
        } else {
            not_found.setVisibility(View.GONE);
            // A next-page div in the page enables loading the following page when the user scrolls
            // to the end.
            if(HTML.contains("<div class=\"next\">")){
                haveNext = true;
            } else {
                haveNext = false;
            }
            try {
                // Each result runs from a poster div up to the next clearfix div. If a poster has
                // no clearfix after it, parsing stops there and the items found so far are shown.
                while(HTML.contains("<div class=\"poster\">")){
                    String item = HTML.substring(HTML.indexOf("<div class=\"poster\">"));
                    int end = item.indexOf("<div class=\"clearfix\">");
                    if (end < 0) {
                        break;
                    }
                    // HTML resumes at the clearfix div, so the next pass finds the following
                    // poster.
                    HTML = item.substring(end);
                    item = item.substring(0, end);
                    // 9 is the length of the opening anchor text up to and including the quote, so
                    // Url is the first href in the block. For example, a block linking to
                    // /film/5.html gives /film/5.html.
                    String fromHref = item.substring(item.indexOf("<a href=\"") + 9);
                    String Url = fromHref.substring(0, fromHref.indexOf("\""));
                    // When the CAMRip setting is on, a matching item and its URL are both skipped,
                    // which keeps the two lists aligned.
                    if (Settings.CAMRIP_SETTINGS.get(this)) {
                        if (!item.contains("<span class=\"li link-cat\">CAMRip</span>")) {
                            ITEMS_ARRAY.add(item);
                            ITEMS_URI.add(Url);
                        }
                    } else {
                        ITEMS_ARRAY.add(item);
                        ITEMS_URI.add(Url);
                    }
                }
                String[] ARRAY = new String[ITEMS_ARRAY.size()];
                ARRAY = ITEMS_ARRAY.toArray(ARRAY);
                // The scroll positions are saved before the adapters are replaced and restored
                // after a next-page load, so the view does not jump back to the top. A fresh
                // search starts at the top.
                Parcelable listState = lst.onSaveInstanceState();
                Parcelable gridState = grd.onSaveInstanceState();
                Items items = new Items(this, ARRAY);
                ItemsGrid itemsGrid = new ItemsGrid(this, ARRAY);
                grd.setAdapter(itemsGrid);
                lst.setAdapter(items);
                if(!isNew) {
                    lst.onRestoreInstanceState(listState);
                    grd.onRestoreInstanceState(gridState);
                }
            }catch (Exception e){
                // Any exception stops parsing and logs only the top stack frame; items added
                // before the exception stay in the lists.
                Log.e("EX", e.getStackTrace()[0].toString());
            }
        }
    }

    private void Search(){
        // Queries of two characters or fewer are rejected; "ab" shows the error toast, while "abc"
        // runs a search.
        if(Query.length() <= 2){
            Toast.makeText(this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
        } else {
            // Paging state is reset, so the first time the end of the new results is reached can
            // trigger a load.
            preLast = 0;
            PAGE = 1;
            // Uri.encode escapes the query; for example, "star wars" gives ROOT_URI followed by
            // star%20wars.
            uri = ROOT_URI + Uri.encode(Query);
            isNew = true;
            GetIt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_search);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The action bar is hidden because the search field is part of the layout.
        getSupportActionBar().hide();
        //Loading dialog config
        loading = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.searching_activated)
                .build();
        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();
        not_found = (RelativeLayout) findViewById(R.id.new_search_results_not_found_material);
        search_results = (RelativeLayout) findViewById(R.id.new_search_results);
        lst = (ListView) findViewById(R.id.new_search_results_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both views show the same results in the same order, so a position maps straight
                // into ITEMS_URI.
                String url = ITEMS_URI.get(position);
                Intent intent = new Intent(new_search.this, new_profile.class);
                intent.putExtra("u", url);
                startActivity(intent);
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId())
                {
                    case R.id.new_search_results_list_view:
                        // Example: with first visible row 10, 5 visible rows and 15 in total,
                        // lastItem is 15, which equals the total, so the end is reached. preLast
                        // then becomes 15, and no further load starts until the total changes.
                        // preLast is updated even when haveNext is false.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem){
                                if(haveNext) {
                                    isNew = false;
                                    loading.show();
                                    PAGE++;
                                    // Later pages use the query path plus /page/N/; for example,
                                    // the second page ends in /page/2/.
                                    uri = ROOT_URI + Uri.encode(Query) + "/page/" + PAGE + "/";
                                    GetIt();
                                }
                                preLast = lastItem;
                            }
                        }
                }
            }
        });
        //grid
        grd = (GridView) findViewById(R.id.grid_search_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = ITEMS_URI.get(position);
                Intent intent = new Intent(new_search.this, new_profile.class);
                intent.putExtra("u", url);
                startActivity(intent);
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The same end-of-list logic as the list view; it shares preLast, PAGE and
                // haveNext with the list handler.
                switch (view.getId())
                {
                    case R.id.grid_search_view:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem){
                                if(haveNext) {
                                    isNew = false;
                                    loading.show();
                                    PAGE++;
                                    uri = ROOT_URI + Uri.encode(Query) + "/page/" + PAGE + "/";
                                    GetIt();
                                }
                                preLast = lastItem;
                            }
                        }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
//SetUp Load list
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
        }
        //Search field
        ROOT_URI = Domain.Get() + "/search/";
        ((SearchView) findViewById(R.id.new_search_query)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Query = query;
                Search();
                // Returning false lets the SearchView carry out its default submit action after
                // the search has started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        //Tabs
        tabs = (TabLayout) findViewById(R.id.new_material_search_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the first tab shows the results area; the other three hide it and show a
                // toast message instead.
                switch (tab.getPosition()) {
                    case 0:
                        search_results.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по актерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по режиссерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по КиноПоиск будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.loadAds(this);
    }

}
