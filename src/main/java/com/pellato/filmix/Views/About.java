/*
 * Shows the app's about screen: the installed version name, buttons that open web pages, other
 * screens or a share chooser, and two network checks. Plans() fetches a JSON plan document with
 * Ion and shows either its text in a dialog or a toast. on_update_click() fetches a JSON version
 * document with the shared OkHttp client, compares its "v" number with the installed version, and
 * offers to open the updater screen. Both checks show an indeterminate progress dialog first and
 * dismiss it when the request ends. Click methods take a View and are bound by name from the
 * layout rather than called here.
 */
package com.pellato.filmix.Views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.WebLauncher;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.UpdaterView;

public class About extends AppCompatActivity {

    /**
     * One OkHttp client per screen, used only by the update check; it is created when the activity
     * is constructed, so it is ready before any click.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Holds the installed version name once onCreate has read it; it stays null if the package
     * lookup fails.
     */
    private String APP_VERSION;

    /**
     * Fetches the plan JSON with caching off, so each tap sees the current file, and keeps the
     * progress dialog up until the callback runs.
     */
    private void Plans(){
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.downloading_plans)
                .show();
        Ion.with(this)
                .load("https://raw.githubusercontent.com/app-dev/pellato/master/api/plans.json")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A null exception means the request completed; a bad or unexpected body
                        // is still caught below and reported with the same toast as a network
                        // failure.
                        if (e == null){
                            try {
                                JSONObject obj = new JSONObject(result.getResult());
                                // The server's "status" flag decides whether a plan exists; false
                                // shows the "no new plans" toast instead of a dialog.
                                if (obj.getBoolean("status")){
                                    String version = obj.getString("version");
                                    String plan = obj.getString("plan");
                                    // The title resource carries a "%s" placeholder that is
                                    // replaced with the version text, for example a version of
                                    // "2.1" fills the title as "2.1".
                                    new MaterialDialog.Builder(About.this)
                                            .title(getResources().getString(R.string.version_of_plan)
                                                    .replace("%s", version))
                                            .content(plan)
                                            .negativeText(R.string.ok_button)
                                            .show();
                                }
                                else{
                                    Toast.makeText(About.this,
                                            R.string.we_are_not_have_new_plans, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception ex){
                                Toast.makeText(About.this,
                                        R.string.plans_not_downloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        Toast.makeText(About.this,
                                R.string.plans_not_downloaded, Toast.LENGTH_SHORT).show();
                        // Runs on every path, success, empty status, parse error or network error,
                        // so the progress dialog never stays open.
                        md.dismiss();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView, or the layout would
        // inflate with the default theme; a value containing neither "White" nor "Dark" keeps the
        // manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Reads versionName from the package manager and formats it into the version label; if
            // the lookup fails the label keeps its layout text.
            APP_VERSION =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.app_version)).setText(String.format(getString(R.string.version), APP_VERSION));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setTitle(R.string.about);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity returns to the previous screen instead of relying on a declared
        // parent activity.
        finish();
        return super.onSupportNavigateUp();
    }

    public void on_4pda_click(View v)
    {
        WebLauncher.Open(this, "http://4pda.ru/forum/index.php?showtopic=787648");
    }

    public void on_donate_click(View v)
    {
        Intent Donate_Intent = new Intent(About.this, Donate.class);
        startActivity(Donate_Intent);
    }

    public void on_email_click(View v)
    {
        Intent Support_Intent = new Intent(About.this, Support.class);
        startActivity(Support_Intent);
    }

    public void on_faq_click(View v)
    {
        WebLauncher.Open(this, "http://app-site.example/faq");
    }

    @SuppressWarnings("UnusedParameters")
    public void on_history_click(View v)
    {
        WebLauncher.Open(this, "http://app-site.example/whats_new");
    }

    @SuppressWarnings("UnusedParameters")
    public void on_plans_click(View v)
    {
        Plans();
    }

    public void on_share_click(View v)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Builds a plain-text ACTION_SEND intent with a subject and body from string resources and
        // wraps it in a chooser, so the user always picks the target app.
        String share_text = getString(R.string.share_app_text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
    }

    public void on_update_click(View v)
    {
        final Activity page = this;

        // The progress dialog is final so both OkHttp callbacks can dismiss it from their
        // UI-thread runnables.
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.checking_for_updates)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();
        Request request = new Request.Builder()
                .url("https://raw.githubusercontent.com/app-dev/pellato/master/api/version.json")
                .build();
        // OkHttp calls these callbacks on a background thread, so every dialog, toast or activity
        // start below is posted with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure( Call call,  IOException e) {
                // A network failure only closes the progress dialog; no error is shown to the
                // user.
                page.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(md.isShowing())
                            md.dismiss();
                    }
                });
            }
            @Override
            public void onResponse( Call call,  final okhttp3.Response response) {
                page.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(md.isShowing())
                            md.dismiss();
                    }
                });
                // Any response, successful or not, sets the statistics flag to true the first
                // time; later checks find it already set and skip the write.
                if (!Settings.statistics_user_info.Get(page))
                {
                    Settings.statistics_user_info.Set(page, true);
                }
                // Only a 2xx response is parsed; other status codes just leave the
                // already-dismissed dialog with no message.
                if (response.isSuccessful()) {
                    try {
                        final String body = response.body().string();
                        page.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Turns a dotted version name into an integer by dropping the
                                    // dots, e.g. "1.5.2" becomes 152; a name with other non-digit
                                    // characters makes parseInt throw, which the catch below logs.
                                    int CurrentApkVersion = Integer.parseInt(getPackageManager()
                                            .getPackageInfo(getPackageName(), 0).versionName
                                            .replace(".", ""));
                                    // The response body was read on the callback thread before
                                    // this runnable was posted; it can be read only once.
                                    JSONObject response_json = new JSONObject(body);
                                    int NextApkVersion = response_json.getInt("v");
                                    // When this setting returns false, the check ends silently: no
                                    // dialog and no "no updates" toast.
                                    if(NewVersionSettings.Read(page)) {
                                        // Compares the two integers, e.g. installed 152 against a
                                        // server "v" of 160 offers the update, while 160 against
                                        // 160 shows the "no updates" toast.
                                        if(CurrentApkVersion < NextApkVersion) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(page);
                                            builder.setTitle(R.string.update_title);
                                            builder.setMessage(R.string.updater_is_availabe);
                                            builder.setPositiveButton(R.string.updater_ok_button,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The updater screen opens only if the storage
                                                            // permission check passes; otherwise the tap just
                                                            // closes the dialog.
                                                            if(Storage.haveStoragePermission(page))
                                                            {
                                                                Intent Updater_Intent = new Intent(page, UpdaterView.class);
                                                                startActivity(Updater_Intent);
                                                            }
                                                        }
                                                    });

                                            // A null listener lets the negative button simply
                                            // dismiss the dialog.
                                            builder.setNegativeButton(R.string.updater_no_button, null);
                                            builder.setCancelable(true);
                                            android.support.v7.app.AlertDialog updateDialog = builder.create();
                                            updateDialog.show();
                                        }
                                        else
                                        {
                                            Toast.makeText(page, R.string.not_updates, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("EX", String.valueOf(e.getMessage() + "// updater error"));
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                } else {
                    response.body().close();
                }
            }
        });
    }

    public void on_web_click(View v)
    {
        WebLauncher.Open(this, "http://app-site.example");
    }
}
