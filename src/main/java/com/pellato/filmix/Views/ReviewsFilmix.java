/*
 * Shows the reviews for one title by chaining two HTTP requests and a string-scanning parser.
 * onCreate applies the saved theme, opens an indeterminate progress dialog and stores the start
 * URL from the "u" extra in the static URI. GetReviewsLink downloads that page, cuts the reviews
 * link out of its HTML, stores it in URI and calls Get. Get downloads the reviews page and passes
 * the HTML to Parse, which fills the ListView or shows the empty-view TextView. OkHttp callbacks
 * run on worker threads, so bodies are read there and all view work is posted with runOnUiThread.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Reviews;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class ReviewsFilmix extends AppCompatActivity {
    /**
     * Progress dialog opened in onCreate; the request callbacks dismiss it, and each checks
     * isShowing first so a second dismiss does nothing.
     */
    MaterialDialog dialog;
    /**
     * Static, so it is shared by every instance; GetReviewsLink starts from the intent URL and
     * then overwrites it with the reviews link that Get fetches.
     */
    private static String URI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so that it applies to the views created
        // afterwards; a stored value containing neither "White" nor "Dark" leaves the manifest
        // theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_filmix);
        setTitle(getString(R.string.filmix_reviews_for));
        // The caller passes the title under the "t" extra and the start page URL under "u".
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.recesiya_loading).show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // URI must be set before GetReviewsLink runs, because the request reads it as its URL.
        URI = getIntent().getExtras().getString("u");
        GetReviewsLink();
    }


    /**
     * One client per activity instance, shared by both requests.
     */
    private OkHttpClient client = new OkHttpClient();

    private void GetReviewsLink() {
        // Sends the stored cookies, the host from Domain and the token from Settings with each
        // request; Get builds the same header set.
        Request request = new Request.Builder()
                .url(URI)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();

        // enqueue returns at once, so onCreate finishes while the page loads on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // This failure path dismisses the progress dialog before finishing, like the
                // other error paths.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(ReviewsFilmix.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx responses are parsed; any other status goes to the else branch.
                if (response.isSuccessful()) {
                    // The body is read here on the OkHttp worker thread, before posting to the
                    // UI thread.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // A failure while reading the body is handled exactly like a network
                        // failure: the dialog is closed, a toast is shown and the activity
                        // finishes.
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The marker is 42 characters long, so BlockStart + 42 is the first
                                // character of the href value.
                                final int BlockStart = body.indexOf("data-id=\"reviews\"><a rel=\"nofollow\" href=\"");
                                // indexOf returns -1 when the reviews tab marker is missing, and
                                // this branch then reports that there are no reviews.
                                if (BlockStart > 0) {
                                    // skip past the matched marker to the reviews page link
                                    String ReviewsLink = body.substring(BlockStart + 42);
                                    // The link ends at the next double quote. If there is none,
                                    // indexOf gives -1, substring throws, and the catch below
                                    // handles it.
                                    ReviewsLink = ReviewsLink.substring(0, ReviewsLink.indexOf("\"")).trim();
                                    // This overwrites the start URL, so Get requests the reviews
                                    // page.
                                    URI = ReviewsLink;
                                    Get();
                                } else {
                                    if (dialog.isShowing()) dialog.dismiss();
                                    // URI is cleared because the activity finishes here and no
                                    // further request will use it.
                                    URI = null;
                                    Toast.makeText(ReviewsFilmix.this, R.string.recensiya_null, Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } catch (Exception e) {

                                // A parse failure is logged, then the progress dialog is closed and
                                // the activity is finished.
                                Log.e("ex", e.getMessage() + "/");
                                if (dialog.isShowing()) dialog.dismiss();
                                Toast.makeText(ReviewsFilmix.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });

                } else {
                    Log.e("notsuc", response.toString() + "/");
                    // The body of an unsuccessful response is closed without being read, which
                    // releases the connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) dialog.dismiss();
                            Toast.makeText(ReviewsFilmix.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });

    }


    /**
     * Second request: fetches the reviews page found by GetReviewsLink and hands its HTML to Parse.
     */
    private void Get() {


        Request request = new Request.Builder()
                .url(URI)
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(ReviewsFilmix.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Mirrors GetReviewsLink. The difference is that a successful body goes to Parse,
                // which decides itself whether anything is shown.
                if (response.isSuccessful()) {
                    // The body is read here on the OkHttp worker thread, before posting to the
                    // UI thread.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dialog is dismissed before parsing, so a parse error still
                                // leaves the dialog closed.
                                if (dialog.isShowing()) dialog.dismiss();
                                Parse(body);

                            } catch (Exception e) {

                                // Parse catches its own exceptions, so this only logs, and the
                                // activity stays open.
                                Log.e("ex", e.getMessage() + "/");
                            }
                        }
                    });

                } else {
                    // On a non-2xx status the reviews page is abandoned: a toast is shown and the
                    // activity finishes.
                    if (dialog.isShowing()) dialog.dismiss();
                    Log.e("notsuc", response.toString() + "/");
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReviewsFilmix.this, R.string.error_get_page, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });

    }

    /**
     * Must run on the UI thread because it touches views. Each review becomes a JSON string with
     * the keys ava, user, count, date, title and text, the format the Reviews adapter receives.
     * Any missing marker makes indexOf return -1, so a substring call throws and the catch shows
     * the empty view; reviews parsed before that point are discarded.
     */
    private void Parse(String body) {
        try {
            final int BlockStart = body.indexOf("<div class=\"avatar-block\">");
            if (BlockStart > 0) {
                body = body.substring(BlockStart);
                // The scan is limited to the part from the first avatar block up to the filter
                // script, so image tags outside the review list are not picked up.
                body = body.substring(0, body.indexOf("script> var filter_data={};"));
                List<String> tabs = new ArrayList<String>();

                // Each pass consumes one review and moves body past it. The loop stops when no
                // further "<img src=\"" remains.
                while (body.contains("<img src=\"")) {
                    JSONObject tab = new JSONObject();
                    // "<img src=\"" is 10 characters long, so +10 starts at the first character of
                    // the avatar URL.
                    String Ava = body.substring(body.indexOf("<img src=\"") + 10);
                    // Ava_end is taken before Ava is cut, so it starts at the closing quote of the
                    // src value. The later fields are searched from there on.
                    String Ava_end = Ava.substring(Ava.indexOf("\""));
                    Ava = Ava.substring(0, Ava.indexOf("\""));
                    // A relative avatar path such as "/u/a.jpg" is prefixed with the site base
                    // from Domain.Get to make an absolute URL.
                    if (Ava.startsWith("/")) Ava = Domain.Get(this) + Ava;
                    tab.put("ava", Ava);


                    // The author marker is 20 characters long. Together with the substring(2)
                    // below, +22 drops four characters past it before the name is read.
                    String User = Ava_end.substring(Ava_end.indexOf("<div class=\"author\">") + 22);
                    User = User.substring(2);
                    String User_end = User.substring(User.indexOf("</div>"));
                    User = User.substring(0, User.indexOf("</div>")).trim();
                    // The non-greedy pattern strips each tag separately. For example, "<a
                    // href=\"x\">Bob</a>" becomes "Bob".
                    User = User.replaceAll("<.*?>", "");
                    tab.put("user", User);

                    // "<em class=\"count\">" is 18 characters long, so the count is read from just
                    // after it up to the next "<".
                    String Count = User_end.substring(User_end.indexOf("<em class=\"count\">") + 18);
                    String Count_end = Count.substring(Count.indexOf("<"));
                    Count = Count.substring(0, Count.indexOf("<")).trim();
                    tab.put("count", Count);

                    String Date = Count_end.substring(Count_end.indexOf("itemprop=\"datePublished\" content=\""));
                    // Skipping to the next ">" takes the visible date text from the element body,
                    // not the value of the content attribute.
                    Date = Date.substring(Date.indexOf(">") + 1);
                    String Date_end = Date.substring(Date.indexOf("<"));
                    Date = Date.substring(0, Date.indexOf("<")).trim();
                    tab.put("date", Date);

                    // The headline div opening tag is 46 characters long. The title is read up to
                    // the next tag and then upper-cased.
                    String Title = Date_end.substring(Date_end.indexOf("<div itemprop=\"headline\" class=\"review-title\">") + 46);
                    String Title_end = Title.substring(Title.indexOf("<"));
                    Title = Title.substring(0, Title.indexOf("<")).trim();
                    Title = Title.toUpperCase();
                    tab.put("title", Title);

                    // The text-full tag is 23 characters long. The review text runs up to the
                    // first "</div>" and keeps any inner markup.
                    String Text = Title_end.substring(Title_end.indexOf("<div class=\"text-full\">") + 23);
                    // body is reassigned here to the rest after the review text, so the next loop
                    // pass starts at the following review.
                    body = Text.substring(Text.indexOf("</div>"));
                    Text = Text.substring(0, Text.indexOf("</div>"));
                    tab.put("text", Text);
                    tabs.add(tab.toString());

                }

                String[] items = tabs.toArray(new String[tabs.size()]);
                // The adapter receives the JSON strings in page order.
                Reviews reviews = new Reviews(ReviewsFilmix.this, items);
                ListView reviewList = (ListView) findViewById(R.id.filmix_review_list);
                reviewList.setAdapter(reviews);
                // With zero reviews the empty-view TextView is shown, the same as in the no-block
                // and exception branches.
                if (items.length == 0) {
                    TextView empty = (TextView) findViewById(R.id.filmix_review_empty);
                    empty.setVisibility(View.VISIBLE);
                }
            } else {
                TextView empty = (TextView) findViewById(R.id.filmix_review_empty);
                empty.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // This covers any exception thrown during scanning, including the -1 indexOf cases
            // described above.
            TextView empty = (TextView) findViewById(R.id.filmix_review_empty);
            empty.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the ads each time the screen becomes visible.
        MemoryCache.loadAds(this);
    }

    /**
     * Returning true marks the Up action as handled after the activity has been closed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
