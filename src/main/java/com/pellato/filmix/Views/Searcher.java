/*
 * Runs a catalogue search screen. Typing in the auto-complete box requests JSON suggestions for a
 * drop-down. Submitting, whether by the keyboard search action, a history pick or a voice result,
 * loads the site's search page and scrapes a form field and session cookie from it. It then posts
 * the query to an AJAX endpoint and parses the returned HTML articles into grid and list adapters,
 * falling back to a JSON search endpoint when that endpoint answers "[]". Scroll listeners fetch
 * further pages while RES_COUNT stays positive, and isNew decides whether results replace or
 * extend the static arrayList and SUGGESTIONS_URI, which item clicks index by position.
 */
package com.pellato.filmix.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Items;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.ItemsGridAPI;
import com.pellato.filmix.Adapters.ItemsMainAPI;
import com.pellato.filmix.Adapters.Suggestions;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.RecyclerItemClickListener;
import com.pellato.filmix.Helpers.SearchHistoryDB;
import com.pellato.filmix.Views.API.Profile;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Searcher extends AppCompatActivity {
    /**
     * Both views always receive the same items; onCreate shows one of them according to the
     * list-type setting, and every loader fills both.
     */
    ListView lst;
    GridView grd;
    private String query;
    public static final int SPEECH_REQUEST_CODE = 100;
    ProgressBar loading;
    /**
     * Form field name/value sent as an extra body parameter by Get(). fetchSearchPage replaces it
     * when scraping succeeds; being static, the last scraped pair outlives this activity instance.
     */
    private static NameValuePair searchFormToken = new BasicNameValuePair("sdc", "fx");
    /**
     * Cookie header captured from the search-page request in fetchSearchPage and replayed verbatim
     * on the following POST in Get().
     */
    private static String sessionCookie = "";
    /**
     * Raw result strings handed to the adapters, either a JSON object (fallback search) or an HTML
     * article fragment (Parse). Index i here and index i in SUGGESTIONS_URI describe the same
     * result.
     */
    private static ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Click targets for grid and list rows, kept parallel to arrayList so a row position maps
     * straight to its url or id.
     */
    private static ArrayList<String> SUGGESTIONS_URI;
    ImageView logo, mic;
    RecyclerView suggestions;

    /**
     * Targets for drop-down rows, parallel to the drop-down items; rebuilt on every suggestion or
     * history fill, so it always matches the adapter currently shown.
     */
    ArrayList<String> LINKS = new ArrayList<>();
    ListView suggestions_lst;
    AutoCompleteTextView mAutoCompleteTextView;
    //Others
    private boolean isNew = true;
    /**
     * PAGE is the result page sent as search_start, starting at 1. preLast is the last bottom
     * position that already triggered a page load. RES_COUNT estimates how many results remain
     * beyond the pages loaded so far.
     */
    private int PAGE = 1, preLast = 0, RES_COUNT = 0;

    /**
     * Single OkHttp client shared by the JSON suggestion and fallback search requests, so they
     * share its connection pool.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Fallback search used when the AJAX endpoint returns an empty JSON array: it sends the whole
     * query to the same JSON endpoint the suggestions use and shows every returned object instead
     * of six.
     */
    private void fetchSearchResults() {
        loading.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/android.php?do=search&story=" + Uri.encode(query))
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        // OkHttp runs these callbacks off the main thread, so every view change below is posted
        // back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e("suggest_fail", e.getMessage());
                Searcher.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // The body is read here on the network thread. If reading fails, res stays null,
                // the JSONArray constructor throws, and the catch below only hides the spinner.
                if (response.isSuccessful()) {
                    String body = null;
                    try {
                        body = response.body().string();
                    } catch (IOException ex) {
                        Log.e("search_error", ex.getMessage() + " / ");
                    }
                    final String res = body;
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A new search starts fresh lists; a later page (isNew false)
                                // appends to the lists built so far.
                                if (isNew) {
                                    arrayList = new ArrayList<String>();
                                    SUGGESTIONS_URI = new ArrayList<String>();
                                }
                                JSONArray obj_json = new JSONArray(res);
                                if (obj_json.length() > 0) {
                                    for (int i = 0; obj_json.length() > i; i++) {
                                        JSONObject obj = obj_json.getJSONObject(i);
                                        // Each object's "id" becomes the row's click target and
                                        // its full JSON text becomes the adapter item.
                                        SUGGESTIONS_URI.add(obj.getString("id"));
                                        arrayList.add(obj.toString());
                                    }
                                    String[] items = new String[arrayList.size()];
                                    items = arrayList.toArray(items);

                                    // States are captured before setAdapter because installing a
                                    // new adapter resets the scroll position. They are restored
                                    // only when appending, so paging keeps the user's place while
                                    // a new search starts at the top.
                                    Parcelable listState = lst.onSaveInstanceState();
                                    Parcelable gridState = grd.onSaveInstanceState();
                                    ItemsGridAPI APIGrid = new ItemsGridAPI(Searcher.this, items);
                                    ItemsMainAPI APIList = new ItemsMainAPI(Searcher.this, items);
                                    grd.setAdapter(APIGrid);
                                    lst.setAdapter(APIList);
                                    if (!isNew) {
                                        lst.onRestoreInstanceState(listState);
                                        grd.onRestoreInstanceState(gridState);
                                    }
                                    Hide();
                                } else {
                                    // An empty array leaves the previous results on screen and
                                    // only shows the not-found toast.
                                    Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                                }
                                loading.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                loading.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The body of a failed response is closed so the connection can be released.
                    Log.e("esle", response.toString());
                    response.body().close();
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * First step of a submitted search: fetch the HTML search page, pull out the form field and
     * cookie, then chain into Get().
     */
    private void fetchSearchPage() {
        loading.setVisibility(View.VISIBLE);
        // Called before every Ion request in this class.
        IonReset.RemoveCookies(this);
        Ion.with(this)
                .load("GET", Domain.Get(this) + "/search/" + Uri.encode(query))
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception error, com.koushikdutta.ion.Response<String> result) {
                        try {
                            String txt = result.getResult();
                            // The marker is 40 characters long, so the substring starts just after
                            // the form tag. Example: for a continuation holding name="abc"
                            // value="xyz", pos2 is 3, name becomes "abc", and the value cut
                            // between value=" and the next quote gives "xyz". If any step throws,
                            // the previously stored pair stays in use.
                            int i = txt.indexOf("<form name=\"fullsearch\" id=\"fullsearch\">");
                            txt = txt.substring(i + 40);
                            int pos1 = txt.indexOf("name=\"");
                            txt = txt.substring(pos1 + 6);
                            int pos2 = txt.indexOf("\"");
                            String value = txt.substring(pos2);
                            String name = txt.substring(0, pos2);
                            value = value.substring(value.indexOf("value=\"") + 7);
                            value = value.substring(0, value.indexOf("\""));
                            searchFormToken = new BasicNameValuePair(name, value);

                        } catch (Exception ed) {
                        }

                        //Response Header Getter
                        try {
                            String Response_HEADERS = result.getHeaders().getHeaders().toString() + ";";
                            // Takes the Cookie header that was sent with this request, not a
                            // Set-Cookie from the response, and keeps it for Get().
                            sessionCookie = result.getRequest().getHeaders().get("Cookie");
                            // Get() is chained from here so that the POST always uses the freshly
                            // scraped pair and cookie. If the page request failed, result is null,
                            // this block throws, and the user sees the not-found toast instead.
                            Get();
                        } catch (Exception eee) {
                            Log.e("search_error", "search_page: " + eee.getMessage());
                            loading.setVisibility(View.GONE);
                            Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Posts the query for the current PAGE. fetchSearchPage calls it for page 1, and the scroll
     * listeners call it again with PAGE increased and isNew false, so Parse appends instead of
     * replacing.
     */
    private void Get() {
        IonReset.RemoveCookies(this);
        Ion
                .with(this)
                .load("POST", Domain.Get(this) + "/engine/ajax/sphinx_search.php")
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Cookie", sessionCookie)
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this) + "/search/" + query)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter(searchFormToken.getName(), searchFormToken.getValue())
                .setBodyParameter("story", query)
                .setBodyParameter("search_start", Integer.toString(PAGE))
                .setBodyParameter("do", "search")
                .setBodyParameter("subaction", "search")
                .setBodyParameter("years_ot", "1902")
                .setBodyParameter("years_do", "2018")
                .setBodyParameter("kpi_ot", "1")
                .setBodyParameter("kpi_do", "10")
                .setBodyParameter("imdb_ot", "1")
                .setBodyParameter("imdb_do", "10")
                .setBodyParameter("sort_name", "")
                .setBodyParameter("undefined", "asc")
                .setBodyParameter("sort_date", "")
                .setBodyParameter("sort_favorite", "")
                .setBodyParameter("simple", "1")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> response) {
                        Hide();
                        // A non-null e means the request itself failed; it is reported as not
                        // found, like an empty result.
                        if (e == null) {
                            String result = response.getResult();
                            // A reply beginning with the site's fixed no-results heading is shown
                            // as a toast rather than parsed.
                            if (result.startsWith("<h3>По вашему запросу ничего не найдено")) {
                                Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                            } else {
                                Parse(result);
                            }
                        } else {
                            Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();

                        }
                        // The spinner is hidden after either branch, including after Parse has
                        // fallen back to fetchSearchResults, which shows its own spinner again.
                        loading.setVisibility(View.GONE);

                    }
                });

    }

    /**
     * Turns the AJAX reply into adapter items. A literal "[]" means no HTML came back, so the JSON
     * fallback search is used instead.
     */
    private void Parse(String html) {
        Hide();
        if (html.equals("[]")) {
            fetchSearchResults();
        } else {
            try {
                if (isNew) {
                    arrayList = new ArrayList<String>();
                    SUGGESTIONS_URI = new ArrayList<String>();
                    RES_COUNT = 0;
                    // The total comes from the script text "var res_count=N;", and one page of 15
                    // is subtracted. Example: 40 results give RES_COUNT 25. Scrolling then loads
                    // page 2 (25 to 10) and page 3 (10 to -5), after which paging stops.
                    String count = html.substring(html.indexOf("var res_count=") + 14);
                    RES_COUNT = Integer.parseInt(count.substring(0, count.indexOf(";"))) - 15;
                }
                // Each pass cuts from the next "<article c" up to, but not including, "</article>"
                // and stores that fragment. The rest continues from "</article>", so the next
                // search finds the following article. A missing closing tag gives index -1, the
                // substring throws, and the catch ends parsing.
                while (html.contains("<article c")) {
                    html = html.substring(html.indexOf("<article c"));
                    int i = html.indexOf("</article>");
                    String new_html = html.substring(i);
                    String article = html.substring(0, i);
                    arrayList.add(article);
                    // The 21-character marker is skipped, and the url runs up to the next quote.
                    // It is stored at the same index as its article fragment.
                    article = article.substring(article.indexOf("itemprop=\"url\" href=\"") + 21);
                    article = article.substring(0, article.indexOf("\""));
                    SUGGESTIONS_URI.add(article);
                    html = new_html;
                }

                String[] items = new String[arrayList.size()];
                items = arrayList.toArray(items);

                // As in fetchSearchResults, scroll state is saved before the adapters change and
                // restored only when a page is appended.
                Parcelable listState = lst.onSaveInstanceState();
                Parcelable gridState = grd.onSaveInstanceState();
                ItemsGrid gridAdapter = new ItemsGrid(this, items);
                Items listAdapter = new Items(Searcher.this, items);
                grd.setAdapter(gridAdapter);
                lst.setAdapter(listAdapter);
                if (!isNew) {
                    lst.onRestoreInstanceState(listState);
                    grd.onRestoreInstanceState(gridState);
                }

            } catch (Exception e) {
                // Parse errors are only logged; Get's callback hides the spinner afterwards.
                Log.e("search_error", "search_parse: " + e.getMessage());
            }
        }
    }

    private void Search() {
        FormBody body = new FormBody.Builder()
                .add(searchFormToken.getName(), searchFormToken.getValue())
                .add("story", query)
                .add("search_start", Integer.toString(PAGE))
                .add("do", "search")
                .add("subaction", "search")
                .add("years_ot", "1902")
                .add("years_do", "2018")
                .add("kpi_ot", "1")
                .add("kpi_do", "10")
                .add("imdb_ot", "1")
                .add("imdb_do", "10")
                .add("sort_name", "")
                .add("undefined", "asc")
                .add("sort_date", "")
                .add("sort_favorite", "")
                .add("simple", "1")
                .build();
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/engine/ajax/sphinx_search.php")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Cookie", sessionCookie)
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this) + "/search/" + query)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Searcher.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("res", response.body().string());
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });
    }

    /**
     * History titles kept parallel to LINKS while the drop-down shows history, so a history row's
     * position gives back the query to re-run.
     */
    ArrayList<String> HISTORY_ARR = new ArrayList<>();

    /**
     * Fills the suggestion list from saved search history, most recent entries first as the store
     * returns them. It does this only when the setting is on and show is true; with show false it
     * does nothing.
     */
    private void ShowHistory(boolean show) {
        if (Settings.SEARCH_HISTORY_STATE.get(this) && show) {
            // The store is read as a JSON array whose objects carry "title" and "id".
            String data = SearchHistoryDB.get.all(Searcher.this);
            try {
                JSONArray obj_json = new JSONArray(data);
                ArrayList<String> objs = new ArrayList<String>();
                LINKS = new ArrayList<String>();
                HISTORY_ARR = new ArrayList<String>();
                for (int i = 0; obj_json.length() > i; i++) {
                    JSONObject obj = obj_json.getJSONObject(i);
                    String title = obj.getString("title");
                    String id = obj.getString("id");
                    LINKS.add(id);
                    JSONObject new_object = new JSONObject();
                    new_object.put("title", title);
                    HISTORY_ARR.add(title);
                    // History rows get a placeholder image and an empty category so the
                    // Suggestions adapter receives the same JSON shape as server suggestions.
                    new_object.put("img", "/");
                    new_object.put("cat", "");
                    objs.add(new_object.toString());
                    // Setting i to the length ends the loop after index 5, so at most six history
                    // entries are shown.
                    if (i == 5)
                        i = obj_json.length();
                }
                String items[] = objs.toArray(new String[objs.size()]);
                // An empty query is passed because history rows do not match any typed text.
                UpdateSuggestions("", items);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs a search for the text currently in the box. It also records the query in history unless
     * the same text is already stored, so repeated searches add no duplicate entries.
     */
    private void Submit() {
        Hide();
        query = mAutoCompleteTextView.getText().toString();
        if (!SearchHistoryDB.exists(Searcher.this, query)) {
            // New history entries are saved with "0" as their first value. The drop-down click
            // handlers treat a link of "0" as a history row and resubmit its title.
            SearchHistoryDB.set("0", query, "", Searcher.this);
        }
        fetchSearchPage();
        // The paging state is reset after fetchSearchPage is enqueued. It still takes effect
        // first, because the response is handled later on the UI thread.
        isNew = true;
        PAGE = 1;
        preLast = 0;
        RES_COUNT = 0;
    }

    /**
     * Live suggestions for the typed text. The drop-down is hidden while the request runs and
     * reappears through UpdateSuggestions when the reply is parsed.
     */
    private void Suggestions(final CharSequence query) {
        loading.setVisibility(View.VISIBLE);
        if (suggestions_lst.getVisibility() == View.VISIBLE) {
            suggestions_lst.setVisibility(View.GONE);
        }
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/android.php?do=search&story=" + Uri.encode(query.toString()))
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e("suggest_fail", e.getMessage());
                Searcher.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                JSONArray obj_json = new JSONArray(res);
                                ArrayList<String> objs = new ArrayList<String>();
                                LINKS = new ArrayList<String>();
                                for (int i = 0; obj_json.length() > i; i++) {
                                    JSONObject obj = obj_json.getJSONObject(i);
                                    String title = obj.getString("title");
                                    String id = obj.getString("id");
                                    LINKS.add(id);
                                    // The actors array is turned into plain text by stripping
                                    // brackets and quotes. For example, ["A","B"] becomes "A, B".
                                    String artists = obj.getJSONArray("actors").toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ");
                                    String poster = obj.getString("poster");
                                    String years = obj.getString("year");
                                    String original_name = obj.getString("original_title");
                                    JSONObject new_object = new JSONObject();
                                    // The row title is "title / original / year" when an original
                                    // title exists and "title / year" otherwise.
                                    if (original_name.length() > 0) {
                                        new_object.put("title", String.format("%s / %s / %s", title, original_name, years));
                                    } else {
                                        new_object.put("title", String.format("%s / %s", title, years));
                                    }
                                    new_object.put("img", poster);
                                    new_object.put("cat", artists);
                                    objs.add(new_object.toString());
                                    // As with history, at most six suggestions are kept.
                                    if (i == 5)
                                        i = obj_json.length();
                                }
                                String items[] = objs.toArray(new String[objs.size()]);
                                UpdateSuggestions(query, items);
                                loading.setVisibility(View.GONE);
                            } catch (Exception e) {
                                loading.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    Log.e("esle", response.toString());
                    response.body().close();
                    Searcher.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void Suggestions1(final CharSequence query) {
        loading.setVisibility(View.VISIBLE);
        if (suggestions_lst.getVisibility() == View.VISIBLE) {
            suggestions_lst.setVisibility(View.GONE);
        }
        IonReset.RemoveCookies(this);
        Ion.with(this)
                .load("POST", Domain.Get(this) + "/api/search/suggest")
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("search_word", query.toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> response) {
                        if (e == null) {
                            String res = response.getResult();
                            try {
                                JSONObject ob = new JSONObject(res);
                                JSONArray obj_json = ob.getJSONArray("message");
                                ArrayList<String> objs = new ArrayList<String>();
                                LINKS = new ArrayList<String>();
                                for (int i = 0; obj_json.length() > i; i++) {
                                    JSONObject obj = obj_json.getJSONObject(i);
                                    String title = obj.getString("title");
                                    String id = obj.getString("link");
                                    LINKS.add(id);
                                    String artists = obj.getString("categories");
                                    String poster = obj.getString("poster");
                                    String years = obj.getString("year");
                                    String original_name = obj.getString("original_name");
                                    JSONObject new_object = new JSONObject();
                                    if (original_name.length() > 0) {
                                        new_object.put("title", String.format("%s / %s / %s", title, original_name, years));
                                    } else {
                                        new_object.put("title", String.format("%s / %s", title, years));
                                    }
                                    new_object.put("img", poster);
                                    new_object.put("cat", artists);
                                    objs.add(new_object.toString());
                                    if (i == 5)
                                        i = obj_json.length();
                                }
                                String items[] = objs.toArray(new String[objs.size()]);
                                UpdateSuggestions(query, items);
                                loading.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + " / ");
                            }
                        } else {
                            Log.e("err", e.getMessage() + " / ");
                        }
                    }
                });
    }

    /**
     * Replaces the drop-down contents. query is passed to the adapter along with the items.
     */
    private void UpdateSuggestions(CharSequence query, String[] items) {
        // A new adapter is built for each update; the old items and LINKS are not merged.
        Suggestions adapter = new Suggestions(this, items, query);
        suggestions_lst.setAdapter(adapter);
        if (suggestions_lst.getVisibility() == View.GONE) {
            suggestions_lst.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when at least one installed activity can handle the speech recognition intent.
     * on_clear_clicked checks this before starting voice search.
     */
    public static boolean isVoiceSearchAvailable(@NonNull Context context) {
        return context.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .size() != 0;
    }

    /**
     * Asks for free-form Russian speech and a single result. The reply comes back through
     * onActivityResult.
     */
    public static void setVoiceSearch(@NonNull Activity activity, String title) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        intent.putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                title);
        intent.putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS,
                1
        );
        activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * Besides closing the keyboard, the box is made non-focusable so it cannot take focus back on
     * its own. Show(), called when the box is clicked, makes it editable again.
     */
    public void Hide() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
        mAutoCompleteTextView.clearFocus();
        mAutoCompleteTextView.setFocusable(false);
        mAutoCompleteTextView.setFocusableInTouchMode(false);
        mAutoCompleteTextView.setCursorVisible(false);
        if (suggestions_lst.getVisibility() == View.VISIBLE)
            suggestions_lst.setVisibility(View.GONE);
        ShowHistory(false);
    }

    /**
     * Reverses Hide(): the box becomes focusable again and takes focus, and the keyboard is
     * requested for it.
     */
    public void Show() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(mAutoCompleteTextView, 0);
        mAutoCompleteTextView.requestFocus();
        mAutoCompleteTextView.setFocusable(true);
        mAutoCompleteTextView.setFocusableInTouchMode(true);
        mAutoCompleteTextView.setCursorVisible(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result that carries data is read as speech results, and the first
        // recognised phrase is submitted as the query.
        if (resultCode == RESULT_OK && data != null) {
            try {
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                query = results.get(0);
                mAutoCompleteTextView.setText(query);
                Hide();
                Submit();
            } catch (Exception e) {
                Log.e("PELLATO/RECOGNITIONERROR", e.getMessage() + " / ");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open drop-down; only a back press with the drop-down
        // closed leaves the screen.
        if (suggestions_lst.getVisibility() == View.VISIBLE) {
            suggestions_lst.setVisibility(View.GONE);
            Hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before setContentView so the inflated views use it. Theme names
        // matching neither check keep the manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searcher);
        grd = (GridView) findViewById(R.id.grid_searcher_filmix_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position indexes SUGGESTIONS_URI. Any failure, such as an
                    // out-of-range index, is printed and the click is ignored.
                    String url = SUGGESTIONS_URI.get(position);
                    Intent intent = new Intent(Searcher.this, Profile.class);
                    intent.putExtra("u", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is loaded when the last visible row equals the row count.
                if (view.getId() == R.id.grid_searcher_filmix_view) {
                    // Здесь принимаем решение дозагружать список или нет
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        // The guard stops the same bottom position from firing twice. After a page
                        // is appended, totalItemCount grows, so the next bottom position differs.
                        // Example: at 15 rows, reaching row 15 loads page 2 and sets preLast to
                        // 15; the next load waits until row 30 is reached.
                        if (preLast != lastItem) { //to avoid multiple calls for last item
                            if (RES_COUNT > 0) {
                                isNew = false;
                                loading.setVisibility(View.VISIBLE);
                                PAGE = PAGE + 1;
                                // 15 is subtracted per requested page, matching the subtraction in
                                // Parse. Once RES_COUNT drops to zero or below, no more pages are
                                // requested.
                                RES_COUNT = RES_COUNT - 15;
                                Get();
                            }
                            preLast = lastItem;
                        }
                    }

                }
            }
        });
        lst = (ListView) findViewById(R.id.searcher_filmix_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String url = SUGGESTIONS_URI.get(position);
                    Intent intent = new Intent(Searcher.this, Profile.class);
                    intent.putExtra("u", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same paging logic as the grid. preLast, PAGE and RES_COUNT are shared, so
                // whichever view is visible drives paging.
                if (view.getId() == R.id.searcher_filmix_list) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) { //to avoid multiple calls for last item
                            if (RES_COUNT > 0) {
                                isNew = false;
                                loading.setVisibility(View.VISIBLE);
                                PAGE = PAGE + 1;
                                RES_COUNT = RES_COUNT - 15;
                                Get();
                            }
                            preLast = lastItem;
                        }
                    }

                }
            }
        });
        suggestions_lst = (ListView) findViewById(R.id.search_listView);
        suggestions_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hide();
                // LINKS holds the targets of whatever the drop-down currently shows. HISTORY_ARR
                // lines up with it only when the rows came from ShowHistory, which is the only
                // case where links equal "0".
                if (LINKS.size() > 0) {
                    String link = LINKS.get(position);
                    if (link.equals("0")) {
                        query = HISTORY_ARR.get(position);
                        mAutoCompleteTextView.setText(query);
                        Submit();
                    } else {
                        Intent intent = new Intent(Searcher.this, Profile.class);
                        intent.putExtra("u", link);
                        startActivity(intent);
                    }
                }
            }
        });
        // Starts empty so grid and list clicks before any search find an empty list rather than
        // null.
        SUGGESTIONS_URI = new ArrayList<String>();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // One setting value shows the grid and another the list; any other value leaves both views
        // as the layout declares them.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
        }

        loading = (ProgressBar) findViewById(R.id.searcher_view_loading);
        logo = (ImageView) findViewById(R.id.search_imageView_logo);
        mic = (ImageView) findViewById(R.id.search_imageView_mic);
        suggestions = (RecyclerView) findViewById(R.id.search_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        suggestions.setLayoutManager(layoutManager);
        suggestions.setFocusable(true);
        // Uses the same click rules as the drop-down ListView: a "0" link resubmits the history
        // title, and any other link opens that item.
        suggestions.addOnItemTouchListener(new RecyclerItemClickListener(this, suggestions, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Hide();
                if (LINKS.size() > 0) {
                    String id = LINKS.get(position);
                    if (id.equals("0")) {
                        query = HISTORY_ARR.get(position);
                        mAutoCompleteTextView.setText(query);
                        Submit();
                    } else {
                        Intent intent = new Intent(Searcher.this, Profile.class);
                        intent.putExtra("u", id);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of inserted characters. A pure deletion (count 0) shows
                // history even if some text remains, and the suggestion request below then
                // replaces it.
                if (count > 0) {
                    ShowHistory(false);
                    mic.setImageResource(R.drawable.clear_btn);
                } else {
                    ShowHistory(true);
                    mic.setImageResource(R.drawable.mic);
                }
                // Suggestions are requested only while the box has focus and is non-empty, so
                // clearing the box shows history without a network call.
                if (s.length() > 0 && mAutoCompleteTextView.hasFocus())
                    Suggestions(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits; other editor actions are left to the
                // default handling by returning false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Hide();
                    Submit();
                    return true;
                }
                return false;
            }
        });
        mAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, an empty box shows history; otherwise history stays off and
                // suggestions come from typing.
                if (hasFocus) {
                    if (mAutoCompleteTextView.getText().toString().length() == 0) {
                        ShowHistory(true);
                    } else {
                        ShowHistory(false);
                    }
                } else {
                    ShowHistory(false);
                }
            }
        });
        mAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needed because Hide() turns off focusability; a tap is the way the box becomes
                // editable again.
                Show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A column setting of 0 means auto-fit and a positive value fixes the count. A negative
        // value leaves the layout's own setting, and each orientation has its own setting.
        if (Display.Orientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            int columns = Settings.GRID_COLUMS.get(this);
            if (columns == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (columns > 0) {
                grd.setNumColumns(columns);
            }
        } else if (Display.Orientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            int columns = Settings.GRID_COLUMS_LAND.get(this);
            if (columns == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (columns > 0) {
                grd.setNumColumns(columns);
            }
        }
        MemoryCache.loadAds(this);
    }

    /**
     * Click handler bound from the layout; closes the screen without a search.
     */
    public void on_back_clicked(View view) {
        finish();
    }

    /**
     * The same button clears the text when the box has text. When the box is empty, it starts
     * voice search, or shows a toast if no recogniser is installed.
     */
    public void on_clear_clicked(View view) {
        if (mAutoCompleteTextView.getText().length() > 0) {
            mAutoCompleteTextView.setText("");
            Show();
        } else {
            if (Searcher.isVoiceSearchAvailable(this)) {
                Searcher.setVoiceSearch(this, getString(R.string.speech_title));
            } else
                Toast.makeText(this, R.string.function_not_working, Toast.LENGTH_SHORT).show();
            Hide();
        }
    }

    /**
     * Only requests focus. The box may still be non-focusable after Hide(), in which case the
     * request has no effect until the box is tapped.
     */
    public void on_search_click(View view) {
        mAutoCompleteTextView.requestFocus();
    }
}
