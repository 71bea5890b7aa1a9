/*
 * Shows the comments of one post in a list. onCreate applies the theme, reads the post id from
 * extra "u" and the subtitle from extra "t", then calls Get. Get shows a progress dialog and
 * requests the comments endpoint with the session cookies and token header. On success it turns
 * each element of the JSON array reply into a string and binds those strings to a list adapter. A
 * network error, a non-success status, a failed body read or a parse error dismisses the dialog
 * and closes the activity.
 */
package com.pellato.filmix.Views.API;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Comments extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    /**
     * Static, so every instance shares it and each onCreate overwrites it; it must be set before
     * Get builds the URL.
     */
    private static String ID;

    private void Get() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content("Загрузка...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/android.php?do=comments&post_id="+ID)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();

        // Runs asynchronously; both callbacks arrive on an OkHttp thread, not the UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    // The body is read here on the OkHttp worker thread; parsing and binding run
                    // on the UI thread.
                    // The body can be read only once, so this must be the single read
                    // of the response.
                    final String responseText;
                    try {
                        responseText = response.body().string();
                    } catch (IOException e) {
                        // A failed body read takes the same dismiss-and-close path as a network
                        // failure.
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<String> arrayList = new ArrayList<>();
                                JSONArray array = new JSONArray(responseText);
                                // Each element is serialized back to its JSON text for the
                                // adapter: an array of 3 objects yields 3 strings, and an empty
                                // array yields an empty list.
                                for (int i = 0; array.length()>i; i++){
                                    arrayList.add(array.getJSONObject(i).toString());
                                }
                                String[] toStringArray;
                                toStringArray = arrayList.toArray(new String[arrayList.size()]);

                                com.pellato.filmix.Adapters.Comments adapter;
                                adapter = new com.pellato.filmix.Adapters.Comments(Comments.this, toStringArray);

                                ListView listView = (ListView) findViewById(R.id.filmix_api_comment_list);

                                listView.setAdapter(adapter);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception ex) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                finish();
                            }
                        }
                    });
                } else {
                    // Closing the unread body releases the connection.
                    response.body().close();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the layout inflates with it; a value
        // containing neither word keeps the default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        ID = getIntent().getExtras().getString("u");

        setTitle(getString(R.string.filmix_comments_for));
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Called after setContentView because the response handler looks up the list view.
        Get();
    }

    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen instead of navigating to a declared parent.
        finish();
        return true;
    }
}
