package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talrolor.kino.hd.R;

public class NewVersionSettings {

    /**
     * Returns true only on the first call ever. That call also sets the first-run flag and turns
     * on the update-check setting.
     */
    public static Boolean IsFirstRun(Context Act) {
        Boolean firstRun = false;
        SharedPreferences sp = Act.getSharedPreferences("Global", Context.MODE_PRIVATE);
        if (!sp.getBoolean(Act.getString(R.string.is_first_run), false)) {
            // The code in this if statement is only executed the first time you run your application.
            // Record in SharedPreferences that this code should never run again.
            SharedPreferences.Editor editor = Act.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
            editor.putBoolean(Act.getString(R.string.is_first_run), true);
            editor.commit();
            Write(Act,true);
            firstRun = true;
        }
        return firstRun;
    }

    public static Boolean Read(Context Act) {
       // The update check defaults to true when it has never been written.
       return Act.getSharedPreferences("Global", Context.MODE_PRIVATE).getBoolean(Act.getString(R.string.setting_check_for_update), true);
    }

    public static void Write(Context Act, Boolean value) {
            SharedPreferences.Editor editor = Act.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
            editor.putBoolean(Act.getString(R.string.setting_check_for_update), value);
            editor.commit();
    }
}
