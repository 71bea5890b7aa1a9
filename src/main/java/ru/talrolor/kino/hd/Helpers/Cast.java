/*
 * Finds which of eleven known casting or player apps are installed, and hands a video URL to the
 * one chosen in Settings.DEFAULT_CAST_PLAYER. Get probes fixed package names and returns display
 * labels. Has checks that the saved label is among those labels, unless it is "no". Launch maps
 * the saved label back to a package and starts an ACTION_VIEW intent. The label strings must match
 * exactly across Get, Has, Launch's switch and the saved setting.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talrolor.kino.hd.R;

public class Cast {
    public static ArrayList<String> Get(Context context){
        // The order of the checks below sets the order of labels in the returned list.
        ArrayList<String> array = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. The empty
            // catch turns that into skipping the label.
            PackageInfo info = pm.getPackageInfo("tv.airwire", 0);
            if (info != null) { array.add("AirWire"); }
        } catch (Exception e) { }
        try {
            PackageInfo info = pm.getPackageInfo("com.koushikdutta.cast", 0);
            if (info != null) {array.add("AllCast"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("com.tuxera.streambels", 0);
            if (info != null) { array.add("AllConnect"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("com.fs.anycast", 0);
            if (info != null) { array.add("Any Cast"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("com.toxic.apps.chrome", 0);
            if (info != null) { array.add("All Screen"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("com.mega.cast", 0);
            if (info != null) { array.add("MegaCast"); }
        } catch (Exception e) { }
        try {
            PackageInfo info = pm.getPackageInfo("dkc.video.vcast", 0);
            if (info != null) {array.add("VEGA Cast"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("com.bubblesoft.android.bubbleupnp", 0);
            if (info != null) { array.add("BubbleUPnP"); }
        } catch (Exception e) { }
        try {
            PackageInfo info = pm.getPackageInfo("de.stefanpledl.localcast", 0);
            if (info != null) { array.add("LocalCast"); }
        } catch (Exception e) {  }
        try {
            PackageInfo info = pm.getPackageInfo("org.videolan.vlc", 0);
            if (info != null) { array.add("VLC"); }
        } catch (Exception e) {
        }
        try {
            PackageInfo info = pm.getPackageInfo("com.instantbits.cast.webvideo", 0);
            if (info != null) { array.add("Web Video Cast"); }
        } catch (Exception e) {
        }
        return array;
    }
    public static boolean Has(Context context){
        boolean exist = false;
        // The value "no" makes Has return false without probing any packages.
        if(!Settings.DEFAULT_CAST_PLAYER.get(context).equals("no")) {
            // Get and the setting are read again on every loop test and every comparison. With n
            // labels installed, Get runs 2n+1 times, so 3 labels mean 7 full scans of the eleven
            // packages.
            for (int i = 0; i < Get(context).size(); i++) {
                if (Settings.DEFAULT_CAST_PLAYER.get(context).equals(Get(context).get(i))) {
                    // There is no break, so the loop runs to the end, but exist stays true once
                    // set.
                    exist = true;
                }
            }
        }
        return exist;
    }
    public static void Launch(Context context, String URL, String title){
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(URL), "video/*");
            // The same title string is put under seven extra keys.
            intent.putExtra("title", title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, title);
            intent.putExtra("filename", title);
            intent.putExtra("file", title);
            intent.putExtra("name", title);
            // A label that matches no case, such as "no", leaves the package unset, so the system
            // resolves the intent against any app that handles video.
            switch (Settings.DEFAULT_CAST_PLAYER.get(context)) {
                case "AirWire":
                    intent.setPackage("tv.airwire");
                    break;
                case "AllCast":
                    intent.setPackage("com.koushikdutta.cast");
                    break;
                case "AllConnect":
                    intent.setPackage("com.tuxera.streambels");
                    break;
                case "Any Cast":
                    intent.setPackage("com.fs.anycast");
                    break;
                case "All Screen":
                    intent.setPackage("com.toxic.apps.chrome");
                    break;
                case "MegaCast":
                    intent.setPackage("com.mega.cast");
                    break;
                case "VEGA Cast":
                    intent.setPackage("dkc.video.vcast");
                    break;
                case "LocalCast":
                    intent.setPackage("de.stefanpledl.localcast");
                    break;
                case "BubbleUPnP":
                    intent.setPackage("com.bubblesoft.android.bubbleupnp");
                    break;
                case "VLC":
                    intent.setPackage("org.videolan.vlc");
                    break;
                case "Web Video Cast":
                    intent.setPackage("com.instantbits.cast.webvideo");
                    break;
            }
            // If no activity can take the intent, for example because the chosen app was removed,
            // startActivity throws. The catch then shows the not-found toast instead of crashing.
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context,R.string.cast_player_not_found,Toast.LENGTH_SHORT).show();
        }
    }

}
