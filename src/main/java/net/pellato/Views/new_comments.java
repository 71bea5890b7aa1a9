/*
 * Fetches one comments page from the "uri" extra and shows its comments in a list, or an
 * empty-state text when the page has none. onCreate applies the stored theme, builds a progress
 * dialog and starts an uncached Ion request. On success the response body goes to Parse; on
 * failure a toast is shown and the activity closes. Parse walks the HTML by cutting it just past
 * each field it finds, collects avatar, user, date and comment text into four parallel lists, and
 * hands them to the Comments adapter.
 */
package net.pellato.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Comments;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_comments extends AppCompatActivity {

    private boolean hasWrite = false;
    MaterialDialog dialog;
    /**
     * Static, so it belongs to the class rather than to one screen; onCreate overwrites it from
     * the launching intent.
     */
    protected static String _URI = "";

    private void Parse(String HTML){
        ArrayList<String> USERS = new ArrayList<>();
        ArrayList<String> COMMENTS = new ArrayList<>();
        ArrayList<String> AVATARS = new ArrayList<>();
        ArrayList<String> DATES = new ArrayList<>();
        TextView txt = (TextView) findViewById(R.id.new_comment_empty);
        // The empty-state text depends only on whether the comments-list marker appears in the
        // page, not on how many comments the loop below finds.
        if(!HTML.contains("dle-comments-list")){
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }
        // Each pass reads one comment in the order avatar, user, date, body, and each step
        // searches from where the step before left HTML, so the order matters. A step that throws
        // adds nothing to its list, so the four lists can end up with different lengths.
        while (HTML.contains("class=\"ava\"><img src=\"")){
            try {
                // 22 is the length of the avatar marker, so rest starts at the image URL. For
                // example, with the marker followed by /a.png" the end is 6, avatar is /a.png, and
                // HTML resumes at the closing quote.
                String rest = HTML.substring(HTML.indexOf("class=\"ava\"><img src=\"") +22);
                int end = rest.indexOf("\"");
                // HTML resumes at the closing quote, so the next search cannot match this avatar
                // again.
                HTML = rest.substring(end);
                String avatar = rest.substring(0, end);
                AVATARS.add(avatar);
            }catch (Exception ignored){}
            try {
                // The name is the text between the first > after data-user-id= and the next <. If
                // the attribute is missing, indexOf gives -1, substring throws, and no name is
                // added.
                String userTag = HTML.substring(HTML.indexOf("data-user-id="));
                String rest = userTag.substring(userTag.indexOf(">") + 1);
                int end = rest.indexOf("<");
                HTML = rest.substring(end);
                String user = rest.substring(0, end);
                USERS.add(user);
            }catch (Exception d){
            }
            try {
                // 13 is the length of the date marker, so rest starts at the date text.
                String rest = HTML.substring(HTML.indexOf("class=\"date\">") + 13);
                int end = rest.indexOf("<");
                HTML = rest.substring(end);
                String date = rest.substring(0, end);
                DATES.add(date);
            }catch (Exception ignored){

            }
            try{
                // The body is everything after the opening tag of the div whose id starts with
                // comm-id- up to the first closing div.
                String commentTag = HTML.substring(HTML.indexOf("<div id='comm-id-"));
                String rest = commentTag.substring(commentTag.indexOf(">")+1);
                int end = rest.indexOf("</div>");
                HTML = rest.substring(end);
                // Line breaks become newlines before all other tags are stripped; only &quot; is
                // unescaped.
                String comment = rest.substring(0,end).replace("<br />", "\n").replaceAll("<[^>]*>", "").replace("&quot;", "\"");
                COMMENTS.add(comment);
            }catch (Exception ignored){

            }
            // A fresh adapter is built after each pass, so the list shows every comment gathered
            // so far.
            String[] AVATAR_LIST = AVATARS.toArray(new String[AVATARS.size()]);
            String[] USERNAME_LIST = USERS.toArray(new String[USERS.size()]);
            String[] COMMENT_LIST = COMMENTS.toArray(new String[COMMENTS.size()]);
            String[] DATES_LIST = DATES.toArray(new String[DATES.size()]);
            Comments comments = new Comments(this, AVATAR_LIST, USERNAME_LIST, DATES_LIST, COMMENT_LIST);
            ListView lst = (ListView) findViewById(R.id.new_comment_list);
            lst.setAdapter(comments);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the views are inflated
        // with it.
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_comments);
        setTitle(R.string.comments_title);
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_is_loading)
                .build();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launching intent must carry extras with a "uri" entry; the request below loads that
        // address.
        _URI = getIntent().getExtras().getString("uri");
        // noCache makes each opening of the screen download the page again.
        Ion.with(this)
                .load(_URI)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Ion delivers this callback on the main thread, so Parse can update views
                        // directly.
                        if(e == null){
                            Parse(result.getResult());
                        } else {
                            Toast.makeText(new_comments.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    }
                });

    }

    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen and returns to whatever opened it.
        finish();
        return true;
    }

}
