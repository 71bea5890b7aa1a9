/*
 * Static passthroughs to Settings.Account for the stored user id and password, and for whether an
 * account flag is set.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

public class Auth {
    public static String UserID(Context c) {
        return Settings.Account.GetUserID(c);
    }
    public static String UserPASS(Context c) {
        return Settings.Account.GetPass(c);
    }
    public static Boolean isAuthed(Context context) {
        // Returns the Settings flag boxed as a Boolean.
        if(Settings.Account.GetHasAccount(context)){
            return true;
        }else{
            return false;
        }
    }
}
