/*
 * Screen for managing the single optional plugin that Launchers.checkMW detects. The list shows
 * the plugin when it is installed, and tapping it starts the system uninstaller. The floating
 * button offers to install it, either through a store page or by downloading an APK straight into
 * external storage. A downloaded APK is then handed to the package installer. Each external screen
 * is started for a result, so onActivityResult rebuilds the list and the button visibility when
 * the user returns. The plugins_list field is shared by the adapter and the item click handler.
 */
package ru.talrolor.kino.hd.Extensions;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Plugins extends AppCompatActivity {
    /**
     * The Up arrow closes this screen instead of going to a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /* Контоллы. */

    ArrayList<String> plugins_list;
    /**
     * These views are found in onCreate, and onActivityResult relies on them already being set.
     */
    RelativeLayout empty;
    ListView lst;
    FloatingActionButton fab;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new list is stored in the field so the click handler indexes the same entries the new
        // adapter shows.
        plugins_list = new ArrayList<>();
        ArrayList<String> plugins = plugins_list;
        if (Launchers.checkMW(this)) plugins.add(getString(R.string.plugin_mw));
        if (plugins.size()>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,plugins);
            empty.setVisibility(RelativeLayout.GONE);
            lst.setAdapter(adapter);
        }else{
            empty.setVisibility(RelativeLayout.VISIBLE);
        }

        // The button is hidden while the plugin is installed, because it is the only plugin
        // offered.
        if (Launchers.checkMW(this)) fab.setVisibility(FloatingActionButton.GONE);
            else
        fab.setVisibility(FloatingActionButton.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to the window. If neither "White"
        // nor "Dark" matches, the manifest theme stays.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.plugins);

        plugins_list = new ArrayList<>();

        empty = (RelativeLayout) findViewById(R.id.plugins_empty);
        lst = (ListView)findViewById(R.id.plugins_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The switch matches the displayed label text. Taps do nothing if
                    // R.string.plugin_mw resolves to any other text.
                    switch (plugins_list.get(i)){
                        case "Плагин MW":
                            // ACTION_DELETE with a package: URI asks the system to uninstall that
                            // package. Starting it for a result makes onActivityResult refresh the
                            // list afterwards.
                            Intent mw_uninstall = new Intent(Intent.ACTION_DELETE);
                            mw_uninstall.setData(Uri.parse("package:ru.veldetra.lib.mw"));
                            startActivityForResult(mw_uninstall,0);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        MemoryCache.loadAds(this);

        // This builds the list the same way onActivityResult does, so both paths show the same
        // state.
        if (Launchers.checkMW(this)) plugins_list.add(getString(R.string.plugin_mw));
        if (plugins_list.size()>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,plugins_list);
            empty.setVisibility(RelativeLayout.GONE);
            lst.setAdapter(adapter);
        }else{
            empty.setVisibility(RelativeLayout.VISIBLE);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (Launchers.checkMW(this)) fab.setVisibility(FloatingActionButton.GONE);
        else fab.setVisibility(FloatingActionButton.VISIBLE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(Plugins.this)
                        .title(R.string.plugins_add_dialog_title)
                        .items(R.array.plugins)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Only the first entry of R.array.plugins has an action; other
                                // positions close the dialog without doing anything.
                                switch (position){
                                    case 0:
                                        new MaterialDialog.Builder(Plugins.this)
                                                .title(R.string.plugins_services_dialog_title)
                                                .items(R.array.plugin_download_services)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                                        switch (position){
                                                            case 0:
                                                                try {
                                                                    // The market: scheme needs a store app. Without one,
                                                                    // ActivityNotFoundException falls back to the same
                                                                    // page over https.
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw"));
                                                                    startActivityForResult(intent,0);
                                                                }
                                                                catch (ActivityNotFoundException anfe) {
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw"));
                                                                    startActivityForResult(intent,0);
                                                                }
                                                                break;
                                                            // Any service other than the first downloads the APK
                                                            // directly.
                                                            default:
                                                                Download();
                                                                break;
                                                        }
                                                    }
                                                })
                                                .show();
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows a 0–100 progress dialog and downloads the APK to a fixed path on external storage. On
     * success it passes the file to Install; on failure it shows a toast. Without storage
     * permission it closes the dialog at once, so the user must start again after granting it.
     */
    private void Download(){
        final MaterialDialog md = new MaterialDialog.Builder(Plugins.this)
                .content(R.string.downloading)
                .progress(false, 100)
                .show();

        if (haveStoragePermission()) {
            File p = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/Update");
            // mkdirs also creates the missing parent directory.
            if (!p.exists())
                p.mkdirs();

            File f = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/Update/mw.apk");
            // An existing APK is removed first so the download writes a fresh file.
            if (f.exists())
                f.delete();

            Ion.with(Plugins.this)
                    .load("https://downloads.example/apk/mw.apk")
                    .noCache()
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Converts bytes to a percentage, for example 512 of 2048 bytes gives
                            // 25. The dialog is a view, so the value is posted to the UI thread.
                            final long prg = downloaded * 100 / total;
                            Plugins.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    md.setProgress(Integer.parseInt(Long.toString(prg)));
                                }
                            });
                        }
                    })
                    .write(f)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(final Exception e, final File file) {
                            // The completion result is also handled on the UI thread, because it
                            // dismisses the dialog and shows a toast or starts the installer.
                            Plugins.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    md.dismiss();
                                    if (e != null)
                                        Toast.makeText(Plugins.this, R.string.mw_plugin_load_error, Toast.LENGTH_LONG).show();
                                    else
                                        Install(file);
                                }
                            });
                        }
                    });

        } else {
            md.dismiss();
            Toast.makeText(Plugins.this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    private void Install(File file){
        Uri uri = Uri.parse("file://" + file.toString());

        Intent install = new Intent(Intent.ACTION_VIEW);

        Context context = getApplicationContext();

        // The query runs before data and type are set, so it matches activities for a bare VIEW
        // intent. Each of them is granted read and write access to the URI.
        List<ResolveInfo> resInfoList =
                getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // setFlags replaces all flags, so it has to come before the two addFlags calls.
        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Fix uri to content://
            uri = FileProvider.getUriForFile(Plugins.this, context.getPackageName() + ".provider", file);
        }

        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
        finish();
    }

    /**
     * From Android M on it checks the runtime permission. If the permission is missing, it shows a
     * toast, requests it with request code 1 and returns false. Older versions grant the
     * permission at install, so they return true.
     */
    private boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Toast.makeText(Plugins.this, R.string.try_file_system_permission, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }
}
