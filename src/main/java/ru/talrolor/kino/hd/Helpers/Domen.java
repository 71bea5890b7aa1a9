/*
 * Returns the root string resource read through the given context.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.R;

public class Domen {
    public static String GET(Context context){
        return context.getResources().getString(R.string.root);
    }
}
