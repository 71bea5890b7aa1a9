/*
 * Loads a page from the URL passed in the intent and turns its comment section into a list.
 * onCreate reads the subtitle and URL extras, shows a progress dialog and fetches the page with
 * Ion using a randomized user agent. Parse() cuts the comment block out of the HTML and walks it
 * comment by comment, collecting avatar, user name, date and text into parallel lists that feed
 * the Comments adapter. A failed download shows a toast and closes the screen.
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
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Comments;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class CommentsFilmix extends AppCompatActivity {

    /**
     * The progress dialog from onCreate, kept so the download callback can dismiss it.
     */
    MaterialDialog dialog;

    /**
     * Static, so the last loaded URL is shared by every instance of this screen.
     */
    protected static String _URI = "";

    /**
     * Each loop pass consumes one comment by moving "main" past each piece it reads; each piece
     * has its own try block, so a missing part does not stop the others.
     */
    private void Parse(String body)
    {
        ArrayList<String> users = new ArrayList<>();
        ArrayList<String> comments = new ArrayList<>();
        ArrayList<String> avatar = new ArrayList<>();
        ArrayList<String> date = new ArrayList<>();
        TextView comment_empty = (TextView) findViewById(R.id.filmix_comment_empty);
        // Without the comment list marker the page has no comments; the empty-state text is shown
        // and the list is left untouched.
        if(!body.contains("dle-comments-list")) {
            comment_empty.setVisibility(View.VISIBLE);
            return;
        }
        else
            comment_empty.setVisibility(View.GONE);
        String main_comments = body.substring(body.indexOf("<div id=\"dle-comments-list\""));
        // The block ends at the filter script, which keeps images and markup after the comments
        // out of the loop.
        int filter_pos = main_comments.indexOf("<script> var filter");
        String main = filter_pos >= 0 ? main_comments.substring(0, filter_pos) : main_comments;
        while (main.contains("<img src=\""))
        {
            try {
                // Offset 10 is the length of the image marker; the avatar URL runs to the next
                // quote, and relative paths get the configured domain prepended.
                String tmp = main.substring(main.indexOf("<img src=\"") + 10);
                String ava = tmp.substring(0, tmp.indexOf("\""));
                main = tmp.substring(tmp.indexOf("\""));
                if(ava.startsWith("/"))
                    ava = Domain.Get(this) + ava;
                avatar.add(ava);
            }
            catch (Exception e){

            }
            try {
                // Offset 27 is the length of the name marker; the text up to the next "<" is the
                // user name.
                String tmp = main.substring(main.indexOf("<div class=\"comment-name \">") + 27);
                // For a linked name such as an anchor tag wrapping "Bob", the leading "<" is
                // dropped and the anchor's attributes are cut off below, so the name becomes
                // "Bob"; a plain name comes through unchanged.
                if (tmp.startsWith("<"))
                    tmp = tmp.trim().substring(1);

                String tmp_user = tmp.substring(0, tmp.indexOf("<"));
                main = tmp.substring(tmp.indexOf("<"));
                String user_name = ("<" + tmp_user.trim()).replaceAll("<a.*?>", "").replace("<", "");
                users.add(user_name);
            } catch (Exception e) {
                Log.e("user_err", e.getMessage() + "/");
            }
            try {
                // Offset 26 is the length of the date marker; the date is the trimmed text up to
                // the next tag.
                String tmp = main.substring(main.indexOf("<div class=\"comment-date\">") + 26);
                String tmp_date = tmp.substring(0, tmp.indexOf("<"));
                main = tmp.substring(tmp.indexOf("<"));
                date.add(tmp_date.trim());
            }
            catch (Exception e)
            {

            }
            try {
                // The text starts after the first ">" of the comment-id div and runs to its
                // closing div; line breaks become newlines, remaining tags are removed and
                // "&quot;" becomes a quote.
                String tmp = main.substring(main.indexOf("<div id='comm-id-"));
                tmp = tmp.substring(tmp.indexOf(">") + 1);
                String comment_text = tmp.substring(0, tmp.indexOf("</div>"));
                main = tmp.substring(tmp.indexOf("</div>"));
                comment_text = comment_text.replace("<br />", "\n");
                comment_text = comment_text.replaceAll("<[^>]*>", "").replace("&quot;","\"");
                comments.add(comment_text);
            } catch (Exception e) {

            }
            // The adapter is rebuilt and set after every comment, so the list always shows the
            // comments parsed so far.
            String[] _avatar = avatar.toArray(new String[avatar.size()]);
            String[] _user = users.toArray(new String[users.size()]);
            String[] _comment = comments.toArray(new String[comments.size()]);
            String[] _date = date.toArray(new String[date.size()]);
            Comments adapter = new Comments(this, _avatar, _user, _date, _comment);
            ListView comment_list = (ListView) findViewById(R.id.filmix_comment_list);
            comment_list.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_filmix);
        setTitle(getString(R.string.filmix_comments_for));
        // Both "t" and "u" extras are required; a missing extras bundle makes these reads throw.
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_is_loading)
                .show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _URI = getIntent().getExtras().getString("u");
        String UserAgent = AnyHelper.RNDUserAgent(this);
        Ion.with(this)
                .load(_URI)
                .noCache()
                .userAgent(UserAgent)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On success the page is parsed before the dialog is dismissed; on failure
                        // the screen shows a toast and closes instead of showing an empty list.
                        if (e == null){
                            Parse(result.getResult());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(CommentsFilmix.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns true directly, so no parent navigation runs after the activity finishes.
        finish();
        return true;
    }

}
