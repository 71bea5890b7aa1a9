/*
 * Copies the current values from LGetTheme and LGetQuality into the "Global" preferences file
 * under "Theme" and "Quality"; commit writes them synchronously before Update returns.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Modifier {
    public static class Settings {

        public static void Update(Context ctx) {
            Write(ctx, "Theme", ru.talrolor.kino.hd.Helpers.Settings.Theme.LGetTheme(ctx));
            Write(ctx, "Quality", ru.talrolor.kino.hd.Helpers.Settings.Quality.LGetQuality(ctx));
        }

        public static void Write(Context ctx, String key, String data) {
            SharedPreferences.Editor sp = ctx.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
            sp.putString(key, data);
            sp.commit();
        }
    }
}
