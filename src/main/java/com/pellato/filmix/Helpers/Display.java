/*
 * Reads the current screen orientation and the default display's width in pixels, and exposes the
 * two orientation constants for comparison with Orientation.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

public class Display {

    public static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;

    public static final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;

    public static Integer Orientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Returns 0 instead of throwing when the window service is missing or any lookup fails.
     */
    public static Integer Width(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                final android.view.Display display = wm.getDefaultDisplay();
                Point displaySize = new Point();
                // getSize fills the point with the default display's size in pixels; only its x
                // value is returned.
                display.getSize(displaySize);
                return displaySize.x;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }
}
