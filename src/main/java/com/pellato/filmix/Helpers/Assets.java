package com.pellato.filmix.Helpers;

import android.content.Context;

import java.io.IOException;
import java.util.Scanner;

/**
 * Filter lists that ship with the app, as JSON {"f<id>":"label",...}.
 */
public class Assets {
    public static String Countries(Context context) {
        return Read(context, "countries.json");
    }

    public static String Genres(Context context) {
        return Read(context, "genres.json");
    }

    // An unreadable file gives "", which the callers' JSON parse rejects.
    private static String Read(Context context, String name) {
        try (Scanner scanner = new Scanner(context.getAssets().open(name), "UTF-8")) {
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
