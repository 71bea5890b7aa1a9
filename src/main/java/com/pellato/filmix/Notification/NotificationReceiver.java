/*
 * Fetches the first page of the user's site notifications each time its broadcast arrives and
 * turns unread items into status-bar notifications. onReceive acts only when Settings says a user
 * is stored, and then sends a POST with cookies and token through OkHttp. The asynchronous
 * callback reads the unread count and the items. For each item it builds title, text and link by
 * type from the nested "data" object and passes them to NewMessageNotification. Shown ids are
 * recorded in Sql so the same id is not shown twice.
 */
package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;

import java.io.IOException;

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
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    /**
     * Holds the id text of the first item of the latest reply.
     */
    private String LAST_ID;
    /**
     * Counts down the unread items still to handle within one reply.
     */
    private int NOTIFICATIONS_COUNT;
    String TITLE;
    String TICKER;
    String LINK;
    String SUBTITLE;
    String TEXT;
    Context c;
    int id;
    int NOTIFICATION_EX = 0;
    private static final String NOTIFICATIONS_API = "%s/api/notifications/get";

    /**
     * One client per receiver instance; enqueue runs the request on OkHttp's own threads.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Without a stored user no request is made.
        if (Settings.HAS_USER.get(context)) {
            RequestBody formBody = new FormBody.Builder()
                    .add("page", "1")
                    .build();
            // The post call below replaces the empty POST body set by method, so the body sent is
            // the form with page=1.
            Request request = new Request.Builder()
                    .url(String.format(NOTIFICATIONS_API, Domain.Get(context)))
                    .addHeader("Accept", "")
                    .addHeader("Cookie2", "$Version=1")
                    .addHeader("Host", Domain.Host(context))
                    .addHeader("Cookie", Auth.GetCookies(context))
                    .addHeader("X-FX-Token", Settings.XFXTOKEN.get(context))
                    .addHeader("User-Agent", "")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            // enqueue returns at once; the callback can run after onReceive has returned.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e("notify_err", "msg / "+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            // The reply must hold a "message" object; a missing key, a non-JSON
                            // body or any later error is logged by the catch below, and items
                            // after the failure are not handled.
                            JSONObject message = new JSONObject(response.body().string()).getJSONObject("message");
                            if (message.has("unreaded")) {
                                // Without "unreaded" the count keeps its field value, 0 on a new
                                // receiver, and no item is shown.
                                NOTIFICATIONS_COUNT = message.getInt("unreaded");
                            }

                            if (message.has("items")) {
                                JSONArray items = message.getJSONArray("items");

                                for (int i = 0; items.length() > i; i++) {
                                    JSONObject notificationData = items.getJSONObject(i);
                                    String idText = notificationData.getString("id");
                                    // Ids must be numeric strings; a non-number throws and ends
                                    // the loop for all later items.
                                    int id = Integer.parseInt(idText);
                                    // Items are read in reply order, so LAST_ID gets the first
                                    // item's id.
                                    if (i == 0) {
                                        LAST_ID = idText;
                                    }
                                    String type = notificationData.getString("type");

                                    SUBTITLE = notificationData.getString("date_string");
                                    TITLE = "";
                                    TEXT = "";

                                    // For known types the link is read from the nested "data" object
                                    JSONObject obj = notificationData;
                                    // Each known type sets TITLE and TEXT from a format string
                                    // resource; any other type leaves both empty and its link is
                                    // read from the item itself.
                                    if (type.equals("new_episode")) {
                                        obj = notificationData.getJSONObject("data");
                                        TITLE = obj.getString("movie_name");
                                        TEXT = String.format(context.getString(R.string.bg_notification_new_episode_text), obj.getString("episode"), obj.getString("season"));
                                    }
                                    if (type.equals("comm_like")) {
                                        obj = notificationData.getJSONObject("data");
                                        TITLE = obj.getString("user_name");
                                        TEXT = String.format(context.getString(R.string.bg_notification_new_like_text), obj.getString("comm_text"), obj.getString("movie_name"));
                                    }
                                    if (type.equals("comm_ans")) {
                                        obj = notificationData.getJSONObject("data");
                                        TITLE = obj.getString("user_name");
                                        TEXT = String.format(context.getString(R.string.bg_notifications_comm_ans), obj.getString("comm_text"), obj.getString("movie_name"));
                                    }
                                    // A missing link becomes an empty string instead of keeping
                                    // the previous item's value.
                                    if (obj.has("movie_link")) {
                                        LINK = obj.getString("movie_link");
                                    }else{
                                        LINK = "";
                                    }
                                    TICKER = String.format("%s %s %s", TITLE, TEXT, SUBTITLE);
                                    // Only the first "unreaded" items are considered: with
                                    // unreaded 2 and five items, items 0 and 1 are checked and the
                                    // other three skipped.
                                    if (NOTIFICATIONS_COUNT > 0){
                                      // An id already stored still uses up one unread slot, but is
                                      // not shown again.
                                      if (!Sql.Notification.SeeingMovies.Exists(id)){
                                          NewMessageNotification.notify(context, TEXT, id, TITLE, LINK, SUBTITLE, type);
                                          // Recorded right after the post, so a later reply with
                                          // the same id is skipped.
                                          Sql.Notification.SeeingMovies.Add(id);
                                      }
                                      NOTIFICATIONS_COUNT = NOTIFICATIONS_COUNT - 1;
                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.e("notify_err",e.getMessage()+" / ");
                        }
                    } else {
                        // An unsuccessful reply is closed without reading its body and produces
                        // nothing.
                        response.close();
                    }
                }
            });
        }
    }
}
