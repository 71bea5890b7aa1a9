/*
 * Reports whether the device's primary ABI is exactly armeabi-v7a, so arm64-v8a devices get false.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.Build;

public class ProcessorHelper {
    public static boolean isARMV7()
    {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            return true;
        else
            return false;
    }
}
