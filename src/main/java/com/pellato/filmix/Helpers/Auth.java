/*
 * Builds the Cookie header value from stored login settings and reports whether site sync is
 * active for the current user.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.talrolor.kino.hd.Helpers.Settings;

public class Auth {

    public static String GetCookies(Context context) {
        // The stored values are inserted verbatim. For example, stored values "a=1", "b=2", "c=3"
        // and "d=4" give "a=1; b=2; c=3; remember_me=1; d=4;".
        return String.format("%s; %s; %s; remember_me=1; %s;",
                Settings.USER_LOGIN.get(context),
                Settings.USER_PASS.get(context),
                Settings.USER_HASH.get(context),
                Settings.FILMIX_COOKIE.get(context)
                );
    }

    @NonNull
    public static Boolean SYNC_STATE(Context context) {
        // The FILMIX_SYNC setting only counts when HAS_USER is true; without a user this is false
        // whatever that setting holds.
        if (Settings.HAS_USER.get(context)) {
            return Settings.FILMIX_SYNC.get(context);
        } else {
            return false;
        }
    }
}
