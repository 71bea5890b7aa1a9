package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Package {

    /**
     * Returns true when the package manager reports the package, and false when the lookup throws,
     * as it does for a name that is not installed.
     */
    public static boolean Check(Context context, String package_name) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(package_name, 0);
        } catch (Exception e) {
            return false;
        }
        return info != null;
    }
}
