package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class IonReset {

    /**
     * Clears the "ion-cookies" preferences file, and commit writes the change synchronously before
     * returning.
     */
    public static void RemoveCookies(Context context) {
        SharedPreferences IonSharedPreference = context.getSharedPreferences("ion-cookies", Context.MODE_PRIVATE);
        SharedPreferences.Editor clearIonSharedPreferences = IonSharedPreference.edit();
        clearIonSharedPreferences.clear().commit();
    }
}
