/*
 * Keeps favourites and history as JSON-like text files in the app's files directory, along with
 * other plain files read and written by name. GetAsJson builds new entries by string
 * concatenation, and the write methods put them at the front of the array. Lookups and deletions
 * are substring searches over the raw text, not parsing. Reads return "err" when the file cannot
 * be read, and the write methods treat any text without the expected prefix as an empty list.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.talrolor.kino.hd.R;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class Storage {

    /**
     * Substring test for the quoted "uri" value over the raw favourites file. A missing file reads as "err".
     */
    public static Boolean CheckFav(Context ctx, String UrlToCheck) {
        File path = ctx.getFilesDir();
        File file = new File(path, "favourites");
        String content = ReadFile(ctx,file);
        if (content.contains("\"uri\":\"" + UrlToCheck + "\"")) {
            return true;
        }
        return false;
    }

    /**
     * Same quoted "uri" substring test as CheckFav, run over the history file.
     */
    public static Boolean CheckHistory(Context ctx, String UrlToCheck) {
        File path = ctx.getFilesDir();
        File file = new File(path, "history");
        String content = ReadFile(ctx,file);
        if (content.contains("\"uri\":\"" + UrlToCheck + "\"")) {
            return true;
        }
        return false;
    }

    public static void DeleteFav(Context ctx, String name) {
        File path = ctx.getFilesDir();
        File file = new File(path, "favourites");

        String content = ReadFile(ctx,file);

        // Removes an entry that is not first in the list: from ",{"name":"X"," up to and
        // including its "}".
        if (content.contains(",{\"name\":\""+ name +"\",")) {
            String marker = ",{\"name\":\""+ name +"\",";
            // Deleting B from [{"name":"A",...},{"name":"B","uri":"u","date":"d"}]} cuts
            // ,{"name":"B","uri":"u","date":"d"} and leaves [{"name":"A",...}]}. The entry ends at
            // the first "}", so the values must not contain one.
            String fromEntry = content.substring(content.indexOf(marker));
            String entry = fromEntry.substring(0, fromEntry.indexOf("}") + 1);
            content = content.replace(entry, "");
        }


        // For the first entry, the leading "[" is skipped so the array bracket stays. The entry is
        // removed up to its "}", together with a following comma. replace() removes every
        // occurrence of that text, not just this one.
        if (content.contains("[{\"name\":\""+ name +"\",")) {
            String marker = "[{\"name\":\""+ name +"\",";
            String fromEntry = content.substring(content.indexOf(marker));
            fromEntry = fromEntry.substring(1);
            int end = fromEntry.indexOf("}") + 1;
            // With only one entry, the next character is "]", so only the entry is cut and "[]"
            // remains.
            if (fromEntry.startsWith(",", end)) {
                end++;
            }
            String entry = fromEntry.substring(0, end);
            content = content.replace(entry, "");
        }

        // The file is rewritten and the toast shown even when no entry matched.
        WriteFile(ctx,"favourites",content);
        Toast.makeText(ctx, R.string.fav_is_deleted, Toast.LENGTH_SHORT).show();
    }



    public static String GetAsJson(String name,String url) {
        // The format is day.month.year / hours:minutes:seconds in the default time zone.
        SimpleDateFormat spf=new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
        spf.setTimeZone(TimeZone.getDefault());
        String date = spf.format(new Date());
        // Double quotes in the name become spaces so they cannot close the JSON string, while the
        // URL is inserted as is. For the name Say "Hi", the value becomes Say  Hi with a trailing
        // space.
        return "{\"name\":\"" + name.replace("\"", " ") + "\"" + ",\"uri\":\""+ url +"\",\"date\":\""+date+"\"}";
    }

    /**
     * Removes the history entry with this name using the same two cases as DeleteFav. WriteHistory
     * then adds a fresh entry with the current date at the front, so the item moves to the top.
     */
    public static void ReAddHistory(Context ctx,String name,String url){
        File path = ctx.getFilesDir();
        File file = new File(path, "history");

        String content = ReadFile(ctx,file);

        if (content.contains(",{\"name\":\""+ name +"\",")) {
            String marker = ",{\"name\":\""+ name +"\",";
            String fromEntry = content.substring(content.indexOf(marker));
            String entry = fromEntry.substring(0, fromEntry.indexOf("}") + 1);
            content = content.replace(entry, "");
        }


        if (content.contains("[{\"name\":\""+ name +"\",")) {
            String marker = "[{\"name\":\""+ name +"\",";
            String fromEntry = content.substring(content.indexOf(marker));
            fromEntry = fromEntry.substring(1);
            int end = fromEntry.indexOf("}") + 1;
            if (fromEntry.startsWith(",", end)) {
                end++;
            }
            String entry = fromEntry.substring(0, end);
            content = content.replace(entry, "");
        }

        WriteFile(ctx,"history",content);

        WriteHistory(ctx,name,url);
    }



    public static String ReadFile(Context ctx,File file)
    {
        // The buffer is sized from file.length(), which is 0 for a missing file; opening that file
        // then throws and "err" is returned. A single read call fills the buffer, and the bytes
        // are decoded with the platform default charset.
        byte[] bytes = new byte[(int) file.length()];
        String s = "err";
        try {
            FileInputStream f = new FileInputStream(file);
            try{
                f.read(bytes);
            }
            finally {
                f.close();
            }
            s = new String(bytes);
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * Same read as ReadFile, with the file resolved by name in the files directory.
     */
    public static String ReadString(Context ctx,String fileName) {
        File path = ctx.getFilesDir();
        File file = new File(path, fileName);

        byte[] bytes = new byte[(int) file.length()];
        String s = "err";
        try {
            FileInputStream f = new FileInputStream(file);
            try{
                f.read(bytes);
            }
            finally {
                f.close();
            }
            s = new String(bytes);
        } catch (Exception ignored) {}
        return s;
    }

    public static void Start(Context ctx){
        // These starting texts begin with a quote character, so they lack the prefixes WriteFav
        // and WriteHistory look for, and the first write replaces them with a one-entry list.
        WriteFile(ctx,"history","\"{\\\"history\\\":[]}");
        WriteFile(ctx,"favourites","\"{\\\"favs\\\":[]}");
        WriteFile(ctx,"episodes", "|");
    }

    public static void WriteFav(Context ctx,String name,String url) {
        File path = ctx.getFilesDir();
        File file = new File(path, "favourites");

        String content = ReadFile(ctx,file);

        String newFav = GetAsJson(name,url);

        // A missing file reads as "err" and is replaced by a new list.
        if (content != null) {
            if (content.startsWith("{\"favs\":[")) {
                // 9 is the length of {"favs":[, so {"favs":[A]} becomes A]} and then
                // {"favs":[N,A]}.
                content = content.substring(9);
                content = "{\"favs\":[" + newFav + "," + content;
            } else {
                content = "{\"favs\":[" + newFav + "]}";
            }
        }

        try {
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                osw.write(content);
            }
            finally {
                osw.close();
            }
            Toast.makeText(ctx, R.string.item_is_added_favs,Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.something_wrong_storage)+"\n"+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public static void WriteFile(Context ctx,String fileName, String text) {
        File path = ctx.getFilesDir();
        File file = new File(path, fileName);

        try {
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                osw.write(text);
            }
            finally {
                osw.close();
            }
        } catch (Exception e) {
        }
    }

    public static void WriteHistory(Context ctx,String name,String url) {

        File path = ctx.getFilesDir();
        File file = new File(path, "history");

        String content = ReadFile(ctx,file);

        String newHistory = GetAsJson(name,url);


        if (content != null) {
            if (content.startsWith("{\"history\":[")) {
                // 12 is the length of {"history":[, so the new entry goes before the old ones, as
                // in WriteFav.
                content = content.substring(12);
                content = "{\"history\":[" + newHistory + "," + content;
            } else {
                content = "{\"history\":[" + newHistory + "]}";
            }

        }

        // Write failures are ignored here, while WriteFav reports them with a toast.
        try {
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                osw.write(content);
            }
            finally {
                osw.close();
            }
        } catch (Exception e) {
        }
    }



    public static boolean haveStoragePermission(Context ctx) {
        // The cast happens before the version check, so callers must pass an Activity on every API
        // level.
        Activity act = (Activity) ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (act.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Log.i("Permission", "You have permission");
                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");
                // Request code 1 reaches the Activity's permission-result callback; this method
                // returns false at once and does not wait for the answer.
                ActivityCompat.requestPermissions(act, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.i("Permission", "You already have the permission");
            // Below API 23, the permission is granted at install time, so no runtime check is
            // made.
            return true;
        }
    }
}
