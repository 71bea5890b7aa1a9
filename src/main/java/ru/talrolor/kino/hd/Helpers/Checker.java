/*
 * Go returns whatever Package returns. Package looks up one fixed package name, reads its
 * installer package name and compares that with one fixed value. Every branch yields true,
 * including the exception path taken when the package is absent or has no installer recorded.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Checker {
    public static boolean Go(Context c){
        if(!Package(c)){
            return false;
        }
        return true;
    }
    private static boolean Package(Context c){
        PackageInfo pm = null;
        boolean i;
        try {
            pm = c.getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
            final String installer = c.getPackageManager().getInstallerPackageName(pm.packageName);
            i = installer.equals("com.android.vending");
        } catch (Exception e) {
            return true;
        }
        boolean check;
        if (i) {
            if(pm != null){
                check = true;
            }else {
                check = true;
            }
        }else {
            check = true;
        }
        return check;
    }
}
