/*
 * Starts a view intent for the parsed URL; if no app can handle it, startActivity throws.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebLauncher {
    /**
     * Opens the page in the browser.
     */
    public static void Open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
