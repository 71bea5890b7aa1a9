/*
 * Shows the signed-in user's site notifications as a paged list and marks them read on the server.
 * onCreate wires up the list and requests page 1. Each response is parsed on the UI thread into
 * JSON rows appended to items_array, while MOVIES_LIST gets one click target per row at the same
 * index, so a tap at position p reads MOVIES_LIST.get(p). Scrolling to the bottom bumps the page
 * counter and fetches the next page into the same lists. When the server reports unread items, the
 * newest id is posted to the read endpoint.
 */
package com.pellato.filmix.Views.Sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Notification.NewMessageNotification;
import com.pellato.filmix.Views.API.Profile;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Notifications extends AppCompatActivity {
    /**
     * Progress panel for page loads; every callback path of the page request hides it again, on
     * the UI thread.
     */
    LinearLayout loading;
    private static final String READ_API = "%s/api/notifications/set_read";
    private static final String NOTIFICATIONS_API = "%s/api/notifications/get";
    /**
     * Static, so it outlives a single activity instance and is cleared in onCreate. Each entry is
     * a tech_info link, a movie id, or "" for a row with no link.
     */
    private static ArrayList<String> MOVIES_LIST = new ArrayList<>();
    /**
     * Id of the first row of the most recently parsed page, sent as the "id" form field to the
     * read endpoint.
     */
    private static String LAST_ID;

    private ListView lst;
    private OkHttpClient client = new OkHttpClient();
    /**
     * Unread count from the latest response, decremented once per starred row so that only the
     * first N rows get a star.
     */
    private int NOTIFICATIONS_COUNT = 0;
    /**
     * PAGE is the string sent in the form and _PAGE is its int counter; both start at page 1 and
     * only onScroll advances them.
     */
    private String PAGE = "1";
    private int _PAGE = 1;
    /**
     * Value of lastItem that last triggered a load; starting at 0 keeps an empty list (0 == 0)
     * from loading anything.
     */
    private int preLast = 0;

    /**
     * Serialized {date, title, type} rows from all pages loaded so far; the whole list is handed
     * to a new adapter after each page.
     */
    ArrayList<String> items_array = new ArrayList<>();

    /**
     * Fire-and-forget POST that tells the server LAST_ID has been read; the outcome is only logged
     * and never changes the list.
     */
    private void ClearNotifications() {
        RequestBody formBody = new FormBody.Builder()
                .add("id", LAST_ID)
                .build();
        Request request = new Request.Builder()
                .url(String.format(READ_API, Domain.Get(this)))
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("set_Read_err", "msg / " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response){
                if (response.isSuccessful()) {
                    String body = "";
                    try {
                       // string() reads and closes the body; a read failure leaves "" and that
                       // empty text is what gets logged.
                       body = response.body().string();
                    } catch (IOException ignored){
                    }
                    final String text = body;
                    Notifications.this.runOnUiThread(new Runnable()  {
                        @Override
                        public void run() {
                            Log.e("set_read", text);
                        }
                    });
                } else {
                    Log.e("set_Read_err", "network");
                    response.close();
                }
            }
        });
    }

    /**
     * Requests the page held in PAGE, but only for a stored user; otherwise nothing is sent and
     * the loading panel keeps its current visibility.
     */
    private void Notifications(){
        if (Settings.HAS_USER.get(this)) {
            RequestBody formBody = new FormBody.Builder()
                    .add("page", PAGE)
                    .build();
            MemoryCache.loadAds(this);
            Request request = new Request.Builder()
                    .url(String.format(NOTIFICATIONS_API, Domain.Get(this)))
                    .addHeader("Accept", "")
                    .addHeader("Cookie2", "$Version=1")
                    .addHeader("Host", Domain.Host(this))
                    .addHeader("Cookie", Auth.GetCookies(this))
                    .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                    .addHeader("User-Agent", "")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("notify_err", "msg / " + e.getMessage());
                    Notifications.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    if (response.isSuccessful()) {
                        String body = "";
                        try {
                            body = response.body().string();
                        } catch (IOException e) {
                            Log.e("notify_err", "msg / " + e.getMessage());
                        }
                        final String json = body;
                        Notifications.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing "message" key or an empty body from a failed read
                                    // throws here; the catch below logs it and the panel is still
                                    // hidden.
                                    JSONObject msg = new JSONObject(json).getJSONObject("message");
                                    if (msg.has("unreaded")) {
                                        // Example: unreaded = 2 with 5 items stars rows 0 and 1,
                                        // and the counter reaches 0 inside the loop.
                                        NOTIFICATIONS_COUNT = msg.getInt("unreaded");
                                        // mark everything up to the newest item as read
                                        if (NOTIFICATIONS_COUNT > 0) {
                                            LAST_ID = msg.getJSONArray("items").getJSONObject(0).getString("id");
                                            ClearNotifications();
                                        }
                                    }
                                    if (msg.has("items")) {
                                        JSONArray itemsArray = msg.getJSONArray("items");
                                        for (int i = 0; itemsArray.length() > i; i++) {
                                            String UNREAD_STAR = "";
                                            if (NOTIFICATIONS_COUNT > 0) {
                                                UNREAD_STAR = "<font color=\"red\">*</font> ";
                                                NOTIFICATIONS_COUNT--;
                                            }
                                            JSONObject object = itemsArray.getJSONObject(i);
                                            // Overwritten with each page's first row, so after
                                            // page 2 it holds that page's first id, not page 1's.
                                            String id = object.getString("id"); if (i == 0) LAST_ID = id;
                                            String type = object.getString("type");
                                            String date_string = object.getString("date_string");
                                            String title = "";
                                            // Only these three types get a formatted title; any
                                            // other type except tech_info keeps an empty title.
                                            // For these three, object now points at "data", so the
                                            // movie_link check below looks inside data.
                                            if (type.equals("new_episode")) {
                                                object = object.getJSONObject("data");
                                                title = String.format(
                                                        getString(R.string.notifications_title),
                                                        UNREAD_STAR,
                                                        object.getString("episode"),
                                                        object.getString("season"),
                                                        object.getString("movie_name")
                                                );
                                            }
                                            if (type.equals("comm_like")) {
                                                object = object.getJSONObject("data");
                                                title = String.format(
                                                        getString(R.string.notifications_comment_like_title),
                                                        UNREAD_STAR,
                                                        object.getString("user_name"),
                                                        object.getString("comm_text"),
                                                        object.getString("movie_name")
                                                );
                                            }
                                            if (type.equals("comm_ans")) {
                                                object = object.getJSONObject("data");
                                                title = String.format(
                                                        getString(R.string.notification_comm_ans),
                                                        UNREAD_STAR,
                                                        object.getString("user_name"),
                                                        object.getString("comm_text"),
                                                        object.getString("movie_name")
                                                );
                                            }
                                            // For tech_info, "data" is a plain string; the
                                            // paragraph tags are stripped, and the click target is
                                            // a fixed page on the current domain.
                                            if (type.equals("tech_info")) {
                                                title = object.getString("data").replace("<p>", "").replace("</p>", "");
                                                MOVIES_LIST.add(Domain.Get(Notifications.this) + "/avariya-v-dc.html");
                                            } else if (object.has("movie_link")) {
                                                String movie_link = object.getString("movie_link");

                                                // Example: ".../films/123-some-name.html" gives
                                                // file_name = "123-some-name.html" and movie_id =
                                                // "123". A last segment without '-' makes substring
                                                // throw, and the outer catch then drops the rest of
                                                // this page.
                                                String file_name = movie_link.substring(movie_link.lastIndexOf("/") + 1);
                                                String movie_id;
                                                movie_id = file_name.substring(0, file_name.indexOf("-"));
                                                MOVIES_LIST.add(movie_id);
                                            } else {
                                                // An empty entry keeps MOVIES_LIST aligned with
                                                // items_array, so click positions still match.
                                                MOVIES_LIST.add("");
                                            }
                                            JSONObject tmpObj = new JSONObject();
                                            tmpObj.put("date", date_string);
                                            tmpObj.put("title", title);
                                            tmpObj.put("type", type);
                                            items_array.add(tmpObj.toString());
                                        }
                                        String[] array = new String[items_array.size()];
                                        String[] result = items_array.toArray(array);
                                        // keep the scroll position while the adapter is replaced
                                        Parcelable state = lst.onSaveInstanceState();
                                        lst.setAdapter(new com.pellato.filmix.Adapters.Notifications(Notifications.this, result));
                                        lst.onRestoreInstanceState(state);
                                        // Clears the app's pending message notifications once the
                                        // list has been shown.
                                        NewMessageNotification.cancelAll(Notifications.this);
                                    }
                                } catch (Exception ex) {
                                    // Joins all stack frames into one log entry, because the
                                    // exception is otherwise swallowed.
                                    String trace = "";
                                    for (int i = 0; i < ex.getStackTrace().length; i++) {
                                        trace+= "\n" + ex.getStackTrace()[i];
                                    }
                                    Log.e("notify_err",trace);
                                }
                                // Reached after both a successful parse and a caught error, so the
                                // panel never stays visible after a response.
                                loading.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Log.e("notify_err", "network");
                        // Closing the unread response releases its connection, since the body is
                        // never consumed on this path.
                        response.close();
                        Notifications.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; a theme matching neither keeps the manifest default.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.notifications));
        // Both lists are reset because the static MOVIES_LIST still holds entries from any earlier
        // instance.
        items_array = new ArrayList<>();
        MOVIES_LIST.clear();
        loading = (LinearLayout) findViewById(R.id.notifications_loading);
        lst = (ListView) findViewById(R.id.notifications_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String link = MOVIES_LIST.get(position);
                // tech_info rows open in the web launcher. Every other row opens Profile with the
                // movie id as "u", which is "" for rows without a link.
                if (link.endsWith("avariya-v-dc.html")){
                    WebLauncher.Open(Notifications.this, link);
                } else {
                    Intent go = new Intent(Notifications.this, Profile.class);
                    go.putExtra("u", link);
                    startActivity(go);
                }
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == R.id.notifications_list_view) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // Example: page 1 gives 20 rows with 8 visible. Once firstVisibleItem is 12,
                    // lastItem is 20, equal to totalItemCount, and preLast is 0, so page 2 loads.
                    // preLast then becomes 20, which blocks repeats until more rows arrive.
                    if ( lastItem == totalItemCount ) {
                        if( preLast != lastItem ) {
                            //to avoid multiple calls for last item
                            loading.setVisibility(View.VISIBLE);
                            _PAGE++;
                            PAGE = Integer.toString(_PAGE);
                            Notifications();
                            preLast = lastItem;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        });
        // Initial load of page 1; later pages come only from onScroll.
        Notifications();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes this screen directly instead of relying on the parent navigation that
        // super may perform.
        finish();
        return super.onSupportNavigateUp();
    }
}
