/*
 * Saves a torrent file through the system DownloadManager into a subfolder of the public Downloads
 * directory, once write-storage permission is held. When the permission is missing, Torrent only
 * asks for it and queues nothing, so the user must start the download again after accepting.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v13.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;

import ru.talrolor.kino.hd.R;

public class Download {

    private static final String TAG = "123";

    public static void Torrent (String uri, Activity context, String name) {

        if (isStoragePermissionGranted (context)) {

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Paths.DOWNLOAD_PATH);

            // Creates the Paths.DOWNLOAD_PATH subfolder so the destination set below has an
            // existing parent.
            if (!dir.exists()) {

                dir.mkdirs();
            }

            DownloadManager mManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri mUri = Uri.parse(uri);
            DownloadManager.Request mRequest = new DownloadManager.Request(mUri);
            mRequest
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(name)
                    .setDescription(context.getString (R.string.downloading_torrent))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Paths.DOWNLOAD_PATH + "/" + name);

            mManager.enqueue(mRequest);
        }
    }


    public static boolean isStoragePermissionGranted(Activity context) {

        // Below API 23 storage permission is granted at install time, so the runtime check runs
        // only on newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                return true;

            } else {

                // Request code 1 marks this request in the activity's permission-result callback.
                // The toast asks the user to retry after accepting.
                ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                Toast.makeText(context, R.string.accept_request_and_retry, Toast.LENGTH_LONG).show();

                return false;
            }

        } else {

            return true;
        }
    }

}
