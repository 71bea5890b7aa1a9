/*
 * Shows a one-off announcement dialog that is fetched from a remote JSON file. Ion downloads the
 * file without caching, and the callback reads the fields "show", "on", "title" and "text". A
 * dialog appears only when "show" is true and the installed app's versionName equals "on". Any
 * network, parsing or lookup failure is swallowed, so no dialog appears.
 */
package com.pellato.filmix.Background;

import android.annotation.SuppressLint;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Generate;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Messages {

    /**
     * Set from the package manager on each response before it is compared, so it holds the version
     * read by the latest callback.
     */
    private static String APP_VERSION;

    @SuppressLint("DefaultLocale")
    public static void Show(final Context context) {
        // The rnd query value comes from Generate.INTEGER, so each request has a different URL,
        // which together with noCache avoids cached copies of the message file.
        Ion.with(context)
                .load(String.format("https://raw.githubusercontent.com/example-dev/pellato/master/api/msg.json?rnd=%d", Generate.INTEGER()))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result.getResult());
                                boolean is_show = object.getBoolean("show");
                                if (is_show) {
                                    // "on" names the single app version the message is meant for
                                    // and is compared against the installed versionName below.
                                    String app_version = object.getString("on");
                                    String title = object.getString("title");
                                    String text = object.getString("text");

                                    try {
                                        // Reads the versionName of this app's own package; a
                                        // failure here is ignored and leaves APP_VERSION as it
                                        // was.
                                        APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                    } catch (Exception ex) { }

                                    // An exact string match is required, e.g. "on" = "2.1" reaches
                                    // only installs whose versionName is exactly "2.1", not
                                    // "2.10".
                                    if (APP_VERSION.equals(app_version)) {
                                        new MaterialDialog.Builder(context)
                                                .content(String.format("%s\n \n%s %s", text, context.getString(R.string.bg_msg_ver), app_version))
                                                .title(title)
                                                .negativeText(R.string.ok_button)
                                                .show();
                                    }
                                }
                            } catch (Exception ex) { }
                        }
                    }
                });
    }
}
