// Stand-in for the support-v13 ActivityCompat: requestPermissions goes to the support-v4 class.
package android.support.v13.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
