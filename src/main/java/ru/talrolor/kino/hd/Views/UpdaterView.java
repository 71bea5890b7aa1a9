/*
 * Fetches update metadata from a server, shows the version, change notes and size, and lets the
 * user download a new APK from one of three sources and pass it to the system installer. onCreate
 * loads the metadata and fills the static FILE_URL and TOTAL_SIZE. Each download handler uses
 * TOTAL_SIZE to compute progress, writes to one fixed file in the app's own files folder, where no
 * other app can replace it, and on success calls Install. Install accepts the file only if its
 * package name and signing certificates match the running app. The static UPDATING flag is set
 * when a download starts and cleared on failure, and while it is set, back and up navigation
 * refuse to leave.
 */
package ru.talrolor.kino.hd.Views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class UpdaterView extends AppCompatActivity {
    /**
     * Download address taken from the last parsed metadata response; only on_btn_click reads it,
     * the other two handlers use fixed addresses.
     */
    private static String FILE_URL = "";
    /**
     * Size in bytes advertised by the metadata; all three handlers divide by it for progress
     * instead of using the total the download reports.
     */
    private static long TOTAL_SIZE;
    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it, and the
     * download paths set and clear it.
     */
    private static boolean UPDATING;

    /**
     * Compares the archive's package name and its full signer set with the installed app's. Both
     * sides become HashSets, so order and duplicates don't matter. Missing archive data, no
     * signatures, or a failed lookup of this app all yield false.
     */
    private boolean hasOwnSignature(File f) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void Install(File f){
        // A rejected archive is deleted, UPDATING is cleared so navigation works again, and the
        // button panel comes back so the user can pick another source.
        if (!hasOwnSignature(f)) {
            f.delete();
            UPDATING = false;
            ((TextView) findViewById(R.id.installing_text)).setText(R.string.error_while_download_upd_file);
            findViewById(R.id.button_panel).setVisibility(View.VISIBLE);
            return;
        }
        // Read and write grants on this file URI go to every activity that resolves the bare
        // ACTION_VIEW intent.
        Uri uri = Uri.parse("file://" + f.toString());
        Intent i = new Intent(Intent.ACTION_VIEW);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri2 = FileProvider.getUriForFile(UpdaterView.this, getApplicationContext().getPackageName() + ".provider", f);
            i.setDataAndType(uri2, "application/vnd.android.package-archive");
        } else {
            // Below N the installer reads the file by its path, so the private folder and file
            // are opened to it for reading only.
            f.getParentFile().setExecutable(true, false);
            f.setReadable(true, false);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        // The screen closes right after the hand-off, so the installer's outcome is not observed
        // here.
        startActivity(i);
        finish();

    }

    /**
     * Below API 23 the manifest entry is enough. From API 23 on, a missing grant shows a toast,
     * starts the system request and returns false at once, so the user must tap the download
     * button again after answering.
     */
    private boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("Permission", "You have permission");
                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");

                Toast.makeText(this, R.string.try_file_system_permission, Toast.LENGTH_LONG).show();

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.i("Permission","You already have the permission");
            return true;
        }
    }

    /**
     * Formats a byte count with one decimal and a prefix picked by the power of the unit. Worked
     * example with si true: for 2,500,000 bytes, exp = (int)(log 2500000 / log 1000) = 2, the
     * prefix is the character at index 1, and 2500000 / 1000^2 gives 2.5. String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {

        int unit = si ? 1000 : 1024;
        // Zero and negative counts also return here, since they are below the unit.
        if (bytes < unit) return bytes + " \u0411";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The six-character table covers exponents 1 to 6; the binary form (si false) appends i to
        // the prefix.
        String pre = (si ? "\u041a\u041c\u0413\u0422\u041f\u0415" : "\u041a\u041c\u0413\u0422\u041fE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %s\u0411", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onBackPressed() {
        // While a download runs, back only shows a toast and the screen stays open.
        if(UPDATING){
            Toast.makeText(this, R.string.do_not_close_this_page_while_loading_update, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.update));

        // Reset on each creation because the static flag keeps its value from any earlier
        // instance.
        UPDATING = false;

        // Indeterminate spinner while the metadata loads; cancelling it closes the screen and
        // shows a toast.
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.getting_information_from_server)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(true)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        Toast.makeText(UpdaterView.this, R.string.cancelled_by_user, Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        md.show();




        // noCache forces a fresh metadata read on every opening. A network error shows a toast and
        // leaves the screen.
        Ion.with(this).load("http://updates.example/api/khd/version.php?t=1").noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                md.dismiss();
                if(e == null){
                    try {
                        // The version string is shown as its first three characters joined by
                        // dots, so "123" becomes "1.2.3". update_size is read twice: as a string
                        // for the size label and as a long for TOTAL_SIZE.
                        JSONObject json_response = new JSONObject(result.getResult());
                        ((TextView) findViewById(R.id.version_name)).setText(json_response.getString("version").substring(0, 1) + "." + json_response.getString("version").substring(1, 2) + "." + json_response.getString("version").substring(2, 3));
                        ((TextView) findViewById(R.id.whats_new)).setText(json_response.getString("whats_new"));
                        FILE_URL = json_response.getString("files");
                        ((TextView) findViewById(R.id.version_size)).setText(humanReadableByteCount(Long.parseLong(json_response.getString("update_size")), true));
                        TOTAL_SIZE = json_response.getLong("update_size");
                    } catch (JSONException jsonexc) {
                        // A JSONException is logged, a toast is shown and the screen closes.
                        jsonexc.printStackTrace();
                        Toast.makeText(UpdaterView.this, R.string.server_busy_try_again, Toast.LENGTH_SHORT).show();
                        UpdaterView.super.onBackPressed();
                    }
                } else {
                    Toast.makeText(UpdaterView.this, R.string.server_busy_try_again, Toast.LENGTH_SHORT).show();
                    // Calls the base back handling directly, bypassing this class's UPDATING
                    // check.
                    UpdaterView.super.onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false leaves the up action unhandled while a download runs.
        if(UPDATING){
            Toast.makeText(this, R.string.do_not_close_this_page_while_loading_update, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            finish();
            return true;
        }
    }

    /**
     * Downloads from FILE_URL. The next two handlers follow the same steps with fixed source
     * addresses.
     */
    public void on_btn_click(View view) {
        UPDATING = true;
        final LinearLayout buttonPanel = ((LinearLayout)findViewById(R.id.button_panel));
        final TextView percentText = ((TextView)findViewById(R.id.progress));
        final TextView downloadedText = ((TextView)findViewById(R.id.progress_2));
        final TextView installingText = ((TextView)findViewById(R.id.installing_text));
        final LinearLayout progressPanel = ((LinearLayout)findViewById(R.id.progress_panel));
        final ProgressBar progressBar = ((ProgressBar)findViewById(R.id.progressBar2));

        if(haveStoragePermission()){
            // mkdirs creates the whole directory chain, and its result is not checked. If it
            // fails, the write below reports an error and the failure branch runs.
            File file = new File(getFilesDir().getPath() + "/Update");
            if (!file.exists()) {
                file.mkdirs();
            }
            // Fixed destination shared by all three handlers; any existing copy is deleted first
            // so an older download isn't taken for the new one.
            final File pdfFile = new File(getFilesDir().getPath() + "/Update/app-release.apk");
            if(pdfFile.exists()){
                pdfFile.delete();
            }

            // The progress panel replaces the button panel until the download ends; only the
            // failure branch brings the buttons back.
            progressPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);

            // Progress is measured against TOTAL_SIZE. For example, with TOTAL_SIZE 2,000,000 and
            // 500,000 bytes received, pr = 50,000,000 / 2,000,000 = 25. View updates are posted
            // with runOnUiThread so they run on the main thread.
            Ion.with(this).load(FILE_URL).noCache().progress(new ProgressCallback() {
                @Override
                public void onProgress(final long downloaded, final long total) {
                    final long pr = downloaded*100 / TOTAL_SIZE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadedText.setText(humanReadableByteCount(downloaded, true) + " \u0438\u0437 " + humanReadableByteCount(TOTAL_SIZE, true));
                            percentText.setText(pr + "%");
                            // The long percent becomes an int through a string round trip before
                            // it reaches the bar.
                            progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                        }
                    });
                }
            }).write(pdfFile).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(final Exception e, final File file) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success Install checks the file and starts the installer; on
                            // failure UPDATING is cleared and the buttons reappear so another
                            // source can be tried.
                            if(e == null){
                                Install(file);
                                installingText.setVisibility(View.VISIBLE);
                            } else {
                                UPDATING = false;
                                installingText.setText(R.string.error_while_download_upd_file);
                                installingText.setVisibility(View.VISIBLE);

                                buttonPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as on_btn_click but with a fixed address; its progress still divides by the
     * metadata's TOTAL_SIZE, so the percentage assumes this file has the advertised size.
     */
    public void on_btn_g_click(View view) {
        UPDATING = true;
        final LinearLayout buttonPanel = ((LinearLayout)findViewById(R.id.button_panel));
        final TextView percentText = ((TextView)findViewById(R.id.progress));
        final TextView downloadedText = ((TextView)findViewById(R.id.progress_2));
        final TextView installingText = ((TextView)findViewById(R.id.installing_text));
        final LinearLayout progressPanel = ((LinearLayout)findViewById(R.id.progress_panel));
        final ProgressBar progressBar = ((ProgressBar)findViewById(R.id.progressBar2));

        String fileurl = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=EXAMPLE_FILE_ID";

        if(haveStoragePermission()){
            // Same directory setup as on_btn_click; the write below fails into the error branch if
            // the directory is missing.
            File file = new File(getFilesDir().getPath() + "/Update");
            if (!file.exists()) {
                file.mkdirs();
            }
            // Same fixed destination as the other handlers, so whichever download ran last decides
            // what Install receives.
            final File pdfFile = new File(getFilesDir().getPath() + "/Update/app-release.apk");
            if(pdfFile.exists()){
                pdfFile.delete();
            }

            progressPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);

            // Progress again uses TOTAL_SIZE from the metadata, not the total reported for this
            // source.
            Ion.with(this).load(fileurl).noCache().progress(new ProgressCallback() {
                @Override
                public void onProgress(final long downloaded, final long total) {
                    final long pr = downloaded*100 / TOTAL_SIZE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadedText.setText(humanReadableByteCount(downloaded, true) + " \u0438\u0437 " + humanReadableByteCount(TOTAL_SIZE, true));
                            percentText.setText(pr + "%");
                            progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                        }
                    });
                }
            }).write(pdfFile).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(final Exception e, final File file) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success goes to Install's signature check; failure restores the
                            // buttons and clears UPDATING.
                            if(e == null){
                                Install(file);
                                installingText.setVisibility(View.VISIBLE);
                            } else {
                                UPDATING = false;
                                installingText.setText(R.string.error_while_download_upd_file);
                                installingText.setVisibility(View.VISIBLE);

                                buttonPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Third source, same flow as the two handlers above with another fixed address.
     */
    public void on_btn_h_click(View view) {
        UPDATING = true;
        final LinearLayout buttonPanel = ((LinearLayout)findViewById(R.id.button_panel));
        final TextView percentText = ((TextView)findViewById(R.id.progress));
        final TextView downloadedText = ((TextView)findViewById(R.id.progress_2));
        final TextView installingText = ((TextView)findViewById(R.id.installing_text));
        final LinearLayout progressPanel = ((LinearLayout)findViewById(R.id.progress_panel));
        final ProgressBar progressBar = ((ProgressBar)findViewById(R.id.progressBar2));

        String fileurl = "https://github.com/example-user/pellato/raw/master/apk/app-release.apk";

        if(haveStoragePermission()){
            // The directory and file handling match the other two handlers exactly.
            File file = new File(getFilesDir().getPath() + "/Update");
            if (!file.exists()) {
                file.mkdirs();
            }
            final File pdfFile = new File(getFilesDir().getPath() + "/Update/app-release.apk");
            if(pdfFile.exists()){
                pdfFile.delete();
            }

            progressPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);

            Ion.with(this).load(fileurl).noCache().progress(new ProgressCallback() {
                @Override
                public void onProgress(final long downloaded, final long total) {
                    // Same percentage formula, also based on the metadata's TOTAL_SIZE.
                    final long pr = downloaded*100 / TOTAL_SIZE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadedText.setText(humanReadableByteCount(downloaded, true) + " \u0438\u0437 " + humanReadableByteCount(TOTAL_SIZE, true));
                            percentText.setText(pr + "%");
                            progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                        }
                    });
                }
            }).write(pdfFile).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(final Exception e, final File file) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same outcome handling as above: Install on success, buttons back and
                            // UPDATING cleared on failure.
                            if(e == null){
                                Install(file);
                                installingText.setVisibility(View.VISIBLE);
                            } else {
                                UPDATING = false;
                                installingText.setText(R.string.error_while_download_upd_file);
                                installingText.setVisibility(View.VISIBLE);

                                buttonPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }
}
