/*
 * Gives access to the stored site domains and checks a remote list for a newer main domain. The
 * getters read settings directly. Check, if enabled, downloads a JSON file and compares its
 * "filmix" entry with the stored domain. On a mismatch it offers to switch; accepting saves the
 * new value and relaunches the app.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Domain {

    public static String Host(Context context) {
        return Uri.parse(Settings.DEFAULT_FILMIX_DOMAIN.get(context)).getHost();
    }

    public static String Get(Context context) { return Settings.DEFAULT_FILMIX_DOMAIN.get(context); }

    public static String Onlainfilm(Context context) {
        return Settings.DEFAULT_ONLAINFILM_DOMAIN.get(context);
    }

    public static String Kodik(Context context) {
        // Reads the same setting as Get, so it changes whenever the main domain changes.
        return Settings.DEFAULT_FILMIX_DOMAIN.get(context);
    }

    public static String Zona(Context context) { return Settings.DEFAULT_ZONA_DOMAIN.get(context); }

    public static void Check(final Activity activity) {
        if (Settings.DOMAIN_CHECK.get(activity)) {
            // Seconds since the epoch are appended to the URL so each check requests a fresh
            // address.
            final long time = (System.currentTimeMillis () / 1000l);
            Ion.with(activity)
                    .load("https://raw.githubusercontent.com/example-dev/pellato/master/api/api_domains.json?timestamp=" + time)
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                try {
                                    JSONObject object = new JSONObject(result.getResult());
                                    final String domain = object.getString("filmix");
                                    // Any difference, including only a trailing slash, counts as a
                                    // new domain and shows the dialog.
                                    if (!Settings.DEFAULT_FILMIX_DOMAIN.get(activity).equals(domain)) {
                                        new MaterialDialog.Builder(activity)
                                                .title(R.string.domain_for_filmix_title)
                                                .content(String.format(activity.getString(R.string.domain_for_filmix_message), Settings.DEFAULT_FILMIX_DOMAIN.get(activity), domain))
                                                .negativeText(R.string.update_btn)
                                                .neutralText(R.string.btn_not_now)
                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        // Both settings are written before the restart so
                                                        // the relaunched app reads the new domain.
                                                        Settings.LAST_DOMAIN.set(activity, domain);
                                                        Settings.DEFAULT_FILMIX_DOMAIN.set(activity, domain);

                                                        Intent i = activity.getBaseContext().getPackageManager()
                                                                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                                                        // These flags start the launch activity in a new
                                                        // task and clear the existing one.
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        activity.startActivity(i);
                                                        activity.finish();
                                                        // Ends the current process right after the restart
                                                        // intent is sent and the activity is finished.
                                                        System.exit(0);
                                                    }
                                                })
                                                .cancelable(false)
                                                .show();
                                    }
                                } catch (Exception ex) {
                                    Log.e("DOMAIN_CHECKER", String.format(activity.getString(R.string.domain_check_error), ex.getMessage()));
                                }
                            } else {
                                Log.e("DOMAIN_CHECKER", String.format(activity.getString(R.string.domain_check_error), e.getMessage()));
                            }
                        }
                    });
        } else {
            // With the check disabled nothing is fetched and only a log line is written.
            Log.e("DOMAIN_CHECKER", String.format(activity.getString(R.string.domain_check_error), activity.getString(R.string.checker_disabled_by_user)));
        }
    }
}
