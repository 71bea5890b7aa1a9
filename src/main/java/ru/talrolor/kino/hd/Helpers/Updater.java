/*
 * Checks a remote JSON file for a newer app version and offers an update on screen. Run fetches
 * the file asynchronously with the shared static OkHttpClient, then switches to the UI thread and
 * compares its integer "v" with the installed version name with its dots removed. A dialog is
 * shown only when NewVersionSettings allows it and the remote number is higher. Accepting it
 * checks storage write permission before opening UpdaterView. downloadUpdate fetches an APK from
 * the static FILE_URL through DownloadManager and registers a receiver that starts the package
 * installer when a download completes.
 */
package ru.talrolor.kino.hd.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.pellato.filmix.Views.FilmixMain;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.UpdaterView;

public class Updater {
    public static void AddUser(){

    }
    /**
     * Inner non-static classes with only public fields, so each instance needs an enclosing
     * Updater instance.
     */
    public class UpdaterVK{
        public List<Responses> responses;
    }
    public class Responses{
        public String status;
        public String site;
    }

    public static class Update {

        /**
         * One client serves every Run call, so its connection pool and threads are reused across
         * checks.
         */
        private static final OkHttpClient client = new OkHttpClient();
        /**
         * Must be non-null before downloadUpdate runs, because it is passed to Uri.parse when the
         * download request is built.
         */
        private static String FILE_URL;


        /**
         * The context must be an Activity or the cast throws; the network callbacks below run on
         * an OkHttp background thread, not the caller's thread.
         */
        public static void Run(Context context) {
            final Activity page = (Activity) context;
            Request request = new Request.Builder()
                    .url("https://raw.githubusercontent.com/example-user/example-repo/master/api/version.json")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Something went wrong
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Runs for every response, successful or not, before the status is looked at,
                    // and only ever changes the flag from false to true.
                    if (Settings.statistics_user_info.Get(page) == false) {
                        Settings.statistics_user_info.Set(page, true);
                    }
                    if (response.isSuccessful()) {
                        try {
                            // read the body here, network reads are not allowed on the UI thread
                            final String body = response.body().string();
                            // Dialogs must be built on the main thread, so the already-read body
                            // string is handed to a Runnable on the UI thread.
                            page.runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    try {
                                        // Dots are stripped and the rest is parsed, so "1.4.2"
                                        // becomes 142: a remote v of 150 shows the dialog, 142
                                        // does not. A version name with letters throws
                                        // NumberFormatException, which the catch below logs.
                                        int local_v = Integer.parseInt(page.getPackageManager().getPackageInfo(page.getPackageName(), 0).versionName.replace(".",""));
                                        JSONObject r = new JSONObject(body);

                                        int update_v = r.getInt("v");
                                        // Both must hold: the setting must be on and the remote
                                        // number strictly greater, so equal versions show nothing.
                                        if (NewVersionSettings.Read(page) && local_v < update_v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(page);
                                            builder.setTitle(R.string.update_title);
                                            builder.setMessage(R.string.updater_is_availabe);
                                            builder.setPositiveButton(R.string.updater_ok_button,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Without permission a request is started and
                                                            // nothing opens; the dialog is already dismissed, so
                                                            // the offer comes back only on the next check.
                                                            if (Update.haveStoragePermission(page)) {
                                                                Intent i = new Intent(page,
                                                                        UpdaterView.class);
                                                                page.startActivity(i);
                                                            }
                                                        }
                                                    });
                                            builder.setNegativeButton(R.string.updater_no_button, null);
                                            builder.setCancelable(true);
                                            builder.create().show();
                                        }
                                    }catch (Exception e){
                                        // Also covers package lookup and JSON errors; a null
                                        // message is concatenated as the text "null".
                                        Log.e("EX",e.getMessage()+"// updater error");
                                    }
                                }
                            });
                        } catch (Exception err) {
                        }
                    } else {
                        // Only unsuccessful responses are closed here; on success, reading the
                        // body with string() closes it.
                        response.close();
                    }
                }
            });
        }


        private static void downloadUpdate(final FilmixMain page) {

            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String fileName = "app-release.apk";
            destination += fileName;
            final Uri uri = Uri.parse("file://" + destination);

            //Delete update file if exists
            final File file = new File(destination);
            // The receiver installs whatever sits at this fixed path, so an older APK is removed
            // first.
            if (file.exists()) {
                try {
                    Log.e("fiels",file.toString()+"/");
                    file.delete();
                } catch (Exception err) {
                    Log.e("file",err.getMessage()+"/");
                }
            }

            Log.e("FILE",FILE_URL);
            //set downloadmanager
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(FILE_URL));
            request.setDescription(page.getString(R.string.update_is_downloading));
            request.setTitle(page.getString(R.string.app_name));

            //set android dir, donwloading
            request.setDestinationUri(uri);

            // get download service and enqueue file
            final DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned download id is not kept, so the receiver reacts to the first
            // download-complete broadcast it receives.
            manager.enqueue(request);

            //set BroadcastReceiver to install app when .apk is downloaded
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The VIEW intent has no data yet, so read and write access on the file Uri
                    // goes to every package whose activities match this bare intent.
                    List<ResolveInfo> resInfoList = page.getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        page.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri newUri = uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        newUri = FileProvider.getUriForFile(page, page.getApplicationContext().getPackageName() + ".provider", file);
                    }
                    install.setDataAndType(newUri, "application/vnd.android.package-archive");
                    page.startActivity(install);

                    // Unregistering here makes the installer start only once; the page is then
                    // closed.
                    page.unregisterReceiver(this);
                    page.finish();

                }

            };

            page.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        /**
         * Returns true below API 23 or when write permission is already granted; otherwise it asks
         * for it with request code 1 and returns false, and the user's answer goes to the
         * activity's onRequestPermissionsResult.
         */
        private static boolean haveStoragePermission(Context context) {

            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission", "You have permission");
                    return true;
                } else {
                    Log.e("Permission error", "You have asked for permission");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            } else { //you dont need to worry about these stuff below api level 23
                Log.i("Permission", "You already have the permission");
                return true;
            }
        }
    }
}
