/*
 * Shows the file-not-found message as a short toast, then finishes the given activity.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.widget.Toast;

import ru.talrolor.kino.hd.R;

public class Toasts {
    public static void FileNotFound(Activity activity)
    {
        Toast.makeText(activity, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
