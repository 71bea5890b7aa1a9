/*
 * Starts a video either in a playback app, by casting it, or by downloading it, depending on
 * stored settings. Launch reads the default action and, for playback, the chosen player name, then
 * builds an ACTION_VIEW intent for that player's package. If the package is missing or the start
 * throws, it falls back to Ask, which sends an untargeted video intent and shows a toast when
 * nothing can handle it. Some paths start the player for a result, and activityResult then stores
 * the position the player returns under the same key that supplies the start position.
 */
package ru.talrolor.kino.hd.Extensions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.pellato.filmix.Helpers.Downloaders;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.ProcessorHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Player;
import ru.talrolor.kino.hd.R;

/**
 * Holds no state; every method is static and works only on its arguments, the activity and the
 * helper classes.
 */
public class VideoLauncher {

    /**
     * Builds an intent with no package or component, so the system picks among all installed apps
     * that accept a video URI; uri must parse as a Uri and key is the resume-position key shared
     * with activityResult.
     */
    public static void Ask(String uri, String title, Activity activity, Uri[] playlist, String key, String[] names){

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri), "video/*");
            // The same title is stored under several standard and custom keys, so a player reading
            // any one of them can show it.
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, title);
            intent.putExtra("title", title);
            intent.putExtra("filename", title);
            intent.putExtra("file", title);
            intent.putExtra("name", title);

            // The playlist URIs and their display names go in as parallel arrays, so names[i]
            // should label playlist[i].
            intent.putExtra("video_list", playlist);
            // from_start false together with position asks the receiving player to resume rather
            // than start at zero, if it honours these extras.
            intent.putExtra("from_start", false);
            // Which putExtra overload runs depends on the type Sql.Get returns, and the receiving
            // player must read that same type under "position".
            intent.putExtra("position", Sql.Get(key));
            // return_result asks the player to send back a result, which is what lets
            // activityResult receive a position later.
            intent.putExtra("return_result", true);
            intent.putExtra("video_list.name", names);
            // Request code 0 matches the code the targeted launches in Launch use, so a single
            // result handler serves them all.
            activity.startActivityForResult(intent, 0);

        }catch (Exception ex){
            // Reached when startActivityForResult throws, for example ActivityNotFoundException
            // when no installed app handles a video URI, and any other exception from building the
            // intent also lands here.
            Toast.makeText(activity, R.string.video_player_not_founded, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Must be called from the activity's onActivityResult with the same key given to Launch or
     * Ask; requestCode and resultCode are not consulted. Two extras are tried in turn, an int
     * "position" and then a long "extra_position", each inside its own try so a failure reading
     * one does not skip the other.
     */
    public static void activityResult (int requestCode, int resultCode, Intent data, String key){
        try {
            // Save the playback position returned by the player
            String pos = Integer.toString(data.getExtras().getInt("position"));
            // Only a positive position is stored, so a zero or missing value never overwrites an
            // earlier resume point. For example, a returned position of 125000 becomes the string
            // "125000" and is passed to Sql.Work with key.
            if (data.getExtras().getInt("position") > 0) {
                Sql.Work(key, pos);
            }
        } catch (Exception ex) {
        }
        try {
            // Save the playback position returned by the player
            String pos = Long.toString(data.getExtras().getLong("extra_position"));
            // As above, 0 or a missing key leaves the stored value unchanged.
            if (data.getExtras().getLong("extra_position") > 0) {
                Sql.Work(key, pos);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses one route for the video. Action 0 plays it in the player named in settings, 1 casts
     * it, and 2 downloads it. Any other action value, or a player name with no matching label,
     * does nothing. On every targeted-player path a failure falls back to Ask with the same
     * arguments.
     */
    public static void Launch(Activity activity, String uri, String title, Uri[] playlist, String key, String[] names)
    {
        // The outer switch is on an int setting read through the activity, and the inner switch is
        // on the player name string.
        switch (Settings.DEFAULT_PLAY_ACTION.get(activity)){
            // Плеер
            case 0:
                // The package manager is used to confirm the chosen player is installed.
                // getPackageInfo throws NameNotFoundException for a missing package, which sends
                // control to that case's catch and so to Ask.
                PackageManager packageManager = activity.getPackageManager();
                Intent intent;
                // The string labels must match the stored player names exactly, including the
                // Cyrillic ones, or the default branch runs and nothing is launched.
                switch (Settings.Player.Get(activity)) {
                    // MX Player
                    case "MX Player":
                        try {
                            // The package name comes from PlayerHelper rather than a literal, and
                            // the same call is repeated for setPackage below.
                            PackageInfo info = packageManager.getPackageInfo(PlayerHelper.MXPLAYER_PACKAGE(activity), 0);
                            // When info is null the case breaks without launching anything and
                            // without falling back.
                            if (info != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                // The playlist and its names are passed as parallel arrays here
                                // too, so their lengths and order should match.
                                intent.putExtra("video_list", playlist);
                                intent.putExtra("video_list.name", names);
                                // setPackage limits resolution to that one app, so no chooser is
                                // shown.
                                intent.setPackage(PlayerHelper.MXPLAYER_PACKAGE(activity));
                                intent.putExtra("return_result", true);
                                intent.putExtra("position", Sql.Get(key));
                                // This targeted player, like the next case, is started for a
                                // result, so the position it returns can come back through
                                // activityResult with request code 0.
                                activity.startActivityForResult(intent, 0);
                            }
                            break;
                        } catch (Exception ex) {
                        // Whatever isARMV7 returns, the catch calls Ask with unchanged arguments,
                        // here and in every later player case.
                        if (ProcessorHelper.isARMV7()) {
                            Ask(uri, title, activity, playlist, key, names);
                        } else {
                            Ask(uri, title, activity, playlist, key, names);
                        }

                    }
                    // Reached only after the catch has run, since a successful try already breaks
                    // at the end of its block.
                    break;

                    // VLC Player
                    case "VLC Player":
                        try {
                            // The install check uses a fixed package name, and that same name is
                            // used for both the package and the component below.
                            PackageInfo info = packageManager.getPackageInfo("org.videolan.vlc", 0);
                            if (info != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("org.videolan.vlc");
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra("from_start", false);
                                intent.putExtra("position", Sql.Get(key));
                                // An explicit component makes the intent go straight to this
                                // activity class, whatever setPackage would have resolved. If the
                                // class is not exported under that name, the start throws and the
                                // catch falls back to Ask.
                                intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));

                                // No playlist is passed on this path, so only the single uri is
                                // played.
                                activity.startActivityForResult(intent, 0);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;

                    // Непредвиденно
                    default:
                        // The default label sits before later case labels, but Java matches string
                        // cases by value, so it only runs for names that none of the listed labels
                        // match.
                        break;

                    // Встроенный плеер
                    case "Встроенный плеер":
                        // The built-in player is used only when isARMV7 is true. Otherwise the
                        // system chooser from Ask is used instead.
                        if (ProcessorHelper.isARMV7()) {
                            // Only the uri is passed, under the key "u", so title, playlist and
                            // saved position are not given to the built-in Player activity, and it
                            // is started without a result.
                            activity.startActivity(new Intent(activity, Player.class).putExtra("u", uri));
                        } else {
                            Ask(uri, title, activity, playlist, key, names);
                        }
                        break;

                    // ViMu Player
                    case "ViMu Player":
                        try {
                            // From this case on, each player is started with startActivity rather
                            // than for a result, so activityResult receives no position from it,
                            // although a start position is still sent.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("net.gtvbox.videoplayer", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                // This player gets the title under "forcename" and a "forceresume"
                                // flag instead of the common title keys.
                                intent.putExtra("forcename", title);
                                intent.putExtra("forceresume", true);
                                intent.setPackage("net.gtvbox.videoplayer");
                                intent.putExtra("position", Sql.Get(key));
                                // If the start throws, for example because the package has no
                                // activity for this video intent, the catch below falls back to
                                // Ask.
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;

                    // KMPlayer
                    case "KMPlayer":
                        try {
                            // This case uses the full set of title keys from Ask, pinned to one
                            // package, and the next several cases follow the same pattern with
                            // only the package name changed.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.kmplayer", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.kmplayer");
                                intent.putExtra("position", Sql.Get(key));
                                // Without return_result and without startActivityForResult, the
                                // resume point cannot be updated from this player.
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;

                    // 321 Video Player
                    case "321 Player":
                        try {
                            // A null PackageInfo leaves the case silently, while a thrown lookup
                            // goes to Ask.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("my.bhul.video.player", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("my.bhul.video.player");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // BSPlayer
                    case "BSPlayer":
                        try {
                            // The lookup checks this exact package name, so any other edition of
                            // the app under a different package counts as not installed and falls
                            // back to Ask.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.bsplayer.bspandroid.free", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.bsplayer.bspandroid.free");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // MoboPlayer Free
                    case "MoboPlayer":
                        try {
                            // The same install check, intent and fallback as the previous cases,
                            // with only the package name differing.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.clov4r.android.nil.noplug", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.clov4r.android.nil.noplug");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // GOM Player
                    case "GOM Player":
                        try {
                            // The package name is checked here and then set on the intent, so both
                            // must be changed together.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.gretech.gomplayerko", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.gretech.gomplayerko");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // Google Фото
                    case "Google Фото":
                        try {
                            // The target is an app that is not primarily a video player. If it
                            // declines the video intent, startActivity throws and Ask is used.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.google.android.apps.photos", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.google.android.apps.photos");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // Mi Видео
                    case "Mi Видео":
                        try {
                            // The same pattern again, for a package that is often present only on
                            // certain vendor builds. Elsewhere the lookup throws and Ask runs.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.miui.videoplayer", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.miui.videoplayer");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // Wiseplay
                    case "Wiseplay":
                        try {
                            // This is the last targeted player case. It is identical in shape to
                            // the ones above apart from the package name.
                            PackageInfo pkgInfo = packageManager.getPackageInfo("com.wiseplay", 0);
                            if (pkgInfo != null) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(uri), "video/*");
                                intent.putExtra("title", title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                intent.putExtra("filename", title);
                                intent.putExtra("file", title);
                                intent.putExtra("name", title);

                                intent.setPackage("com.wiseplay");
                                intent.putExtra("position", Sql.Get(key));
                                activity.startActivity(intent);
                            }
                            break;
                        } catch (Exception ex) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(uri, title, activity, playlist, key, names);
                            } else {
                                Ask(uri, title, activity, playlist, key, names);
                            }
                        }
                        break;
                    // Спросить
                    case "Всегда спрашивать":
                        // This choice skips every install check and always goes straight to the
                        // untargeted intent in Ask.
                        Ask(uri, title, activity, playlist, key, names);
                        break;
                }
                break;

            // Скачать
            case 2:
                // The download action ignores playlist, key and names, and passes only the uri and
                // title.
                Downloaders.Download(activity, uri, title);
                break;

            // Транслировать
            case 1:
                // Casting likewise passes only the uri and title. The saved position is not read,
                // so casting starts without the resume point that the player paths send.
                Cast.Launch(activity, uri, title);
                break;
        }
    }
}
