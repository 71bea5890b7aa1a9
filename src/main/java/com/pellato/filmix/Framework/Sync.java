/*
 * Sends favourites and watch-later changes for one item to the configured site with OkHttp. Each
 * request carries the same set of headers, built from stored settings and from Auth.GetCookies,
 * Domain.Get and Domain.Host. Calls are enqueued asynchronously and only their outcome is logged,
 * so callers get no result back. Both methods share one static client.
 */
package com.pellato.filmix.Framework;

import android.content.Context;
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

import ru.talrolor.kino.hd.Helpers.Settings;

public class Sync {

    /**
     * One client shared by both methods, so requests reuse its connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Format arguments are, in order, the base domain, the item ID and the action.
     */
    private static final String FAVS_API = "%s/engine/ajax/favorites.php?fav_id=%s&action=%s&skin=Filmix&alert=0";
    private static final String WL_API = "%s/engine/ajax/watch_later.php";

    public static void Favourites(final Context context, final String action, final String ID) {
        // Host is taken from the parsed domain setting and Cookie comes from the stored login
        // values, so both follow the current domain and account settings.
        Request request = new Request.Builder()
                .url(String.format(FAVS_API, Domain.Get(context), ID, action))
                .addHeader("Cookie", Auth.GetCookies(context))
                .addHeader("User-Agent", "")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(context))
                .addHeader("Host", Domain.Host(context))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        // enqueue returns at once and the callbacks run on OkHttp's background threads, not the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("favs_error", String.format("id: %s, action: %s, %s", ID, action, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        Log.e("favs", String.format("id: %s, action: %s, %s", ID, action, response.body().string()));
                    } catch (IOException e) {
                    }
                } else {
                    Log.e("favs_error", String.format("id: %s, action: %s", ID, action));
                    // Unsuccessful responses are closed here because their body is never read.
                    response.close();
                }
            }
        });
    }

    public static void WatchLater(final Context context, final String action, final String ID) {

        // The item ID and action go in the form body instead of the query string used by
        // Favourites.
        RequestBody formBody = new FormBody.Builder()
                .add("post_id", ID)
                .add("action", action)
                .build();

        Request request = new Request.Builder()
                .url(String.format(WL_API, Domain.Get(context)))
                .addHeader("Cookie", Auth.GetCookies(context))
                .addHeader("User-Agent", "")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(context))
                .addHeader("Host", Domain.Host(context))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wl_error", String.format("id: %s, action: %s, %s", ID, action, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        Log.e("wl", String.format("id: %s, action: %s, %s", ID, action, response.body().string()));
                    } catch (IOException e) {
                    }
                } else {
                    Log.e("wl_error", String.format("id: %s, action: %s", ID, action));
                    response.close();
                }
            }
        });
    }
}
