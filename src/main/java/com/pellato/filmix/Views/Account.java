/*
 * Shows the signed-in user's profile and the account actions. onCreate applies the theme, binds
 * the sync switch to its stored setting and calls Get(), which requests the profile with the
 * stored domain, cookies and token. A successful response is handed to API(), which fills the
 * avatar, account badge, pro date, name and login from its "user_data" JSON object. A network
 * failure closes the screen; any other failure ends in ReAuth(), which shows an error dialog and,
 * on dismissal, overwrites the stored
 * credentials and closes the screen. Parse() fills the same views and a few more from an HTML
 * profile page by cutting text between fixed markers.
 */
package com.pellato.filmix.Views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Account extends AppCompatActivity {

    /**
     * Fills the profile views from a JSON body; any missing key or malformed JSON throws and is
     * swallowed below, leaving the views that were set so far in place.
     */
    private void API(String body)
    {
        ImageView account_type = (ImageView) findViewById(R.id.account_type);
        TextView user_pro_date = (TextView) findViewById(R.id.user_pro_date);
        try {
            JSONObject obj = new JSONObject(body);
            JSONObject user_data = obj.getJSONObject("user_data");
            // The plain pro badge and color are set first; the pro-plus check below runs second
            // and overrides them when both flags are true.
            if(user_data.getBoolean("is_pro"))
            {
                account_type.setImageResource(R.drawable.pro_icon);
                user_pro_date.setTextColor(getResources().getColor(R.color.pro_color));
            }
            if(user_data.getBoolean("is_pro_plus"))
            {
                account_type.setImageResource(R.drawable.proplus_icon);
                user_pro_date.setTextColor(getResources().getColor(R.color.proplus_color));
            }
            ImageView user_image_view = (ImageView) findViewById(R.id.user_image);
            // With images disabled the placeholder is shown and the "foto" URL is never loaded.
            if (Settings.DISABLE_IMAGES.get(this)){
                user_image_view.setImageResource(R.drawable.null_poster);
            }
            else {
                Picasso.with(this).load(user_data.getString("foto")).transform(new CircleTransform()).error(R.drawable.noavatar).into(user_image_view);
            }
            // A JSON null or absent "pro_date" hides the date line; any other value is shown as
            // the expiry text.
            boolean have_pro = !user_data.isNull("pro_date");
            if(have_pro)
            {
                user_pro_date.setText(user_data.getString("pro_date"));
                user_pro_date.setVisibility(View.VISIBLE);
            }
            else
            {
                user_pro_date.setVisibility(View.GONE);
            }
            // The subtitle is set to the display name, then rebuilt below as "name (login)", e.g.
            // "Bob (bob77)".
            getSupportActionBar().setSubtitle(user_data.getString("display_name"));
            ((TextView) findViewById(R.id.user_name)).setText(user_data.getString("display_name"));
            ((TextView) findViewById(R.id.user_login)).setText(user_data.getString("login"));
            getSupportActionBar().setSubtitle(String.format("%s (%s)",
                    getSupportActionBar().getSubtitle(), user_data.getString("login")));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
    }

    /**
     * Loads the profile asynchronously; the non-cancelable progress dialog blocks the screen until
     * the response callback dismisses it.
     */
    private void Get()
    {
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        // The request carries the stored cookies and token, with the Host header taken from the
        // configured domain.
        final Request request = new Request.Builder()
                .url(Domain.Get(this) + "/android.php?get_profile")
                .addHeader("Accept", "")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .build();
        // OkHttp delivers these callbacks on a background thread, so view changes and dialogs are
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A network failure closes the progress dialog and the screen without touching
                // the stored credentials.
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      md.dismiss();
                                      finish();
                                  }
                              });
            }
            @Override
            public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String _data = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // API() catches its own parse errors, so the catch below only
                                // fires when reading the response body fails.
                                API(_data);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReAuth();
                            }
                        });
                    }
                } else {
                    response.body().close();

                    // Any non-2xx status also ends in ReAuth().
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReAuth();
                        }
                    });
                }
                // Runs after either branch has been posted, so the progress dialog closes whether
                // or not the profile loaded.
                md.dismiss();
            }
        });
    }

    /**
     * Fills the profile from a page's HTML by searching fixed markers; every field has its own try
     * block, so one missing piece does not stop the rest.
     */
    private void Parse(String result)
    {
        ImageView account_type = (ImageView) findViewById(R.id.account_type);
        TextView user_pro_date = (TextView) findViewById(R.id.user_pro_date);
        // Plain substring checks pick the badge; pro-plus is tested second and wins when both
        // markers are present.
        if(result.contains("is_user_pro: 1"))
        {
            account_type.setImageResource(R.drawable.pro_icon);
            user_pro_date.setTextColor(getResources().getColor(R.color.pro_color));
        }
        if(result.contains("is_user_pro_plus: 1"))
        {
            account_type.setImageResource(R.drawable.proplus_icon);
            user_pro_date.setTextColor(getResources().getColor(R.color.proplus_color));
        }
        try {
            // The offset 18 equals the marker's length, so the cut starts at the first character
            // of the image URL; the URL then runs up to the next quote.
            String tmp = result.substring(result.indexOf("poster\"><img src=\"") + 18);
            String img = tmp.substring(0, tmp.indexOf("\""));
            // A site-relative path gets the configured domain prepended, e.g. "/uploads/a.jpg"
            // becomes the domain followed by "/uploads/a.jpg".
            if(img.startsWith("/"))
                img = String.format("%s%s",Domain.Get(this), img);
            // The default social no-photo path is swapped for the site's avatar placeholder path
            // before loading.
            img = img.replace("/uploads/social/no_foto.jpg", "/templates/Filmix/dleimages/noavatar.png");
            ImageView user_image_view = (ImageView) findViewById(R.id.user_image);
            if (Settings.DISABLE_IMAGES.get(this)){
                user_image_view.setImageResource(R.drawable.null_poster);
            }
            else {
                Picasso.with(this).load(img).transform(new CircleTransform()).error(R.drawable.null_poster).into(user_image_view);
            }
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            // Offset 18 is the length of the name marker; the text up to the next closing div is
            // the display name, trimmed for the view.
            String tmp = result.substring(result.indexOf("<div class=\"name\">") + 18);
            String name = tmp.substring(0, tmp.indexOf("</div>"));
            ((TextView) findViewById(R.id.user_name)).setText(name.trim());
            getSupportActionBar().setSubtitle(name);
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            // Offset 23 is the marker length for the login block; the login is appended to the
            // subtitle in parentheses.
            String tmp = result.substring(result.indexOf("<div class=\"eng-name \">") + 23);
            String login = tmp.substring(0, tmp.indexOf("</div>"));
            ((TextView) findViewById(R.id.user_login)).setText(login.trim());
            getSupportActionBar().setSubtitle(String.format("%s (%s)", getSupportActionBar().getSubtitle(), login));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            // The registration, location, gender and birth date blocks each skip their label by
            // exactly its length (23, 14, 11 and 21), read up to the next closing span or age
            // span, and strip any inner tags.
            String tmp = result.substring(result.indexOf("Зарегистрирован:</span>") + 23);
            String reged = tmp.substring(0, tmp.indexOf("</span>"));
            ((TextView) findViewById(R.id.user_reged)).setText(reged.trim().replaceAll("<.*?>",""));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            String tmp = result.substring(result.indexOf("Откуда:</span>") + 14);
            String location = tmp.substring(0, tmp.indexOf("</span>"));
            ((TextView) findViewById(R.id.user_location)).setText(location.trim().replaceAll("<.*?>",""));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            String tmp = result.substring(result.indexOf("Пол:</span>") + 11);
            String sex = tmp.substring(0, tmp.indexOf("</span>"));
            ((TextView) findViewById(R.id.user_sex)).setText(sex.trim().replaceAll("<.*?>",""));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            String tmp = result.substring(result.indexOf("Дата рождения:</span>") + 21);
            String bday = tmp.substring(0, tmp.indexOf("<span class=\"age\">"));
            ((TextView) findViewById(R.id.user_bday)).setText(bday.trim().replaceAll("<.*?>",""));
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
        try {
            int start = result.indexOf("<div class=\"login-item my-pro-settings-page\">");
            // The pro settings block is used only when found past index 0; otherwise the pro date
            // line is hidden.
            if (start>0) {
                String tmp = result.substring(start);
                String pro_info = tmp.substring(0, tmp.indexOf("</div>"));
                // Tags are replaced with spaces, then "pro+" is bolded before "pro" so the plus
                // form is matched first, and double spaces are collapsed before the text is
                // rendered as HTML.
                user_pro_date.setText(Html.fromHtml(
                        pro_info.trim().replaceAll("<.*?>"," ").
                                trim().replace("pro+", "<b>PRO+</b>")
                                .replace("pro", "<b>PRO</b>")
                                .replace("  "," ")));
            }
            else
                user_pro_date.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            // exception, string index out of range or another
        }
    }

    /**
     * Tells the user the session is invalid; clearing happens in the dismiss listener, so it runs
     * however the dialog is closed.
     */
    private void ReAuth()
    {
        new MaterialDialog.Builder(this)
                .content(R.string.auth_err)
                .positiveText(R.string.ok_button)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Stored credentials are overwritten with the literal "deleted" and the
                        // signed-in flag is cleared, then the screen closes.
                        Settings.USER_NAME.set(Account.this, "deleted");
                        Settings.USER_HASH.set(Account.this, "deleted");
                        Settings.USER_PASS.set(Account.this, "deleted");
                        Settings.USER_LOGIN.set(Account.this, "deleted");
                        Settings.HAS_USER.set(Account.this, false);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Created with the instance, before onCreate runs, so Get() can use it.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate so the inflated layout uses it.
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.my_account));
        SwitchCompat filmix_sync_view = (SwitchCompat) findViewById(R.id.filmix_sync_state);
        // The listener is attached before the stored value is applied, so every later toggle
        // writes straight back to the sync setting.
        filmix_sync_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                Settings.FILMIX_SYNC.set(Account.this, isChecked);
            }
        });
        filmix_sync_view.setChecked(Settings.FILMIX_SYNC.get(this));
        // The profile request starts on every creation of the screen, including after a rotation.
        Get();
    }

    /**
     * Logout uses the negative button for the confirming action; the neutral "no" button only
     * closes the dialog, and confirming clears the same stored values as ReAuth().
     */
    public void on_logout_click(View v){
        new MaterialDialog.Builder(this)
                .content(R.string.logout_content)
                .negativeText(R.string.logout)
                .neutralText(R.string.no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Settings.USER_NAME.set(Account.this, "deleted");
                        Settings.USER_HASH.set(Account.this, "deleted");
                        Settings.USER_PASS.set(Account.this, "deleted");
                        Settings.USER_LOGIN.set(Account.this, "deleted");
                        Settings.HAS_USER.set(Account.this, false);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
