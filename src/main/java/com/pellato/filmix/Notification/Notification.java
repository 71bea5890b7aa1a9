/*
 * Polls the site for the newest episode of a followed serial and posts one status-bar notification
 * for it. onStartCommand stores the service as ctx and restarts a static Timer whose mainTask
 * calls Notify on Android 4.1 and later. Notify reads the followed serials from Sql and sends the
 * chosen serial's id to the get_episodes endpoint with Ion. When the reply arrives, it turns the
 * last episode in the "message" array into ticker and subtitle text. The notification opens
 * ProfileFilmix with the serial's full URL, and once it is posted the service stops itself.
 */
package com.pellato.filmix.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Notification extends Service {

    private Context ctx;
    /**
     * Static, so the same timer is seen across service instances; onDestroy and each restart
     * cancel it.
     */
    private static Timer timer = new Timer();
    /**
     * Never assigned in the code shown, so it stays 0: Notify reads the first followed serial and
     * posts under notification id 0.
     */
    private static int NOTIFICATION_EX;
    /**
     * These statics are written by the Ion callback and read when the notification is built.
     */
    private static String SUBTITLE = "";
    private static String TITLE = "";
    private static String TICKER = "";
    private NotificationManager notificationManager;

    private class mainTask extends TimerTask {
        public void run() {
            // Notify is marked as needing API 16, hence this check; on older versions each tick
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notify();
            }
        }
    }

    public void onCreate() {
        super.onCreate();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void Notify() {
        try {
            // Each element is one followed serial as a JSON string; an empty array throws on the
            // index below, the outer catch absorbs it and the tick ends with no request.
            String[] serials = Sql.Notification.Serials.json();
            JSONObject serial = new JSONObject(serials[NOTIFICATION_EX]);
            String postId = serial.getString("id");
            // The value is not used, but a missing "sid" key throws here and ends this run before
            // any request.
            serial.getString("sid");
            TITLE = serial.getString("name");
            String LINK = serial.getString("link");
            // The request is asynchronous: Notify returns at once and the callback runs later on
            // Ion's side.
            Ion.with(ctx)
                    .load("POST", Domain.Get(ctx) + "/api/movies/get_episodes")
                    .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                    .addHeader("Origin", Domain.Get(this))
                    .addHeader("Referer", Domain.Get(this))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .setBodyParameter("post_id", postId)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                try {
                                    JSONObject a = new JSONObject(result.getResult());
                                    JSONArray episodes = a.getJSONArray("message");
                                    // The last array element is taken as the newest episode; an
                                    // empty array gives index -1 and throws, so nothing is posted.
                                    JSONObject newest = episodes.getJSONObject(episodes.length() - 1);
                                    TICKER = "Вышла " + newest.getString("episode") + " серия " + newest.getString("season") + " сезона";
                                    SUBTITLE = newest.getString("translation");
                                    String tm = newest.getString("date");
                                    // The date is parsed in the device's default time zone and
                                    // reformatted by toGMTString in GMT, so the shown time can
                                    // differ from the server string by that zone's offset.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date d = sdf.parse(tm);
                                    String date = d.toGMTString();
                                    SUBTITLE = SUBTITLE + ", " + date;
                                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    Context context = getApplicationContext();
                                    Intent notificationIntent = new Intent(ctx, ProfileFilmix.class);
                                    notificationIntent.putExtra("u", Domain.Get(ctx) + LINK);
                                    // Request code 0 reuses any existing PendingIntent, and
                                    // FLAG_UPDATE_CURRENT replaces its "u" extra with the new one.
                                    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // Calling channel here creates the channel on Android O and
                                    // later and supplies its id to the builder.
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NewMessageNotification.channel(context))
                                            .setContentIntent(contentIntent)
                                            .setSmallIcon(R.drawable.filmstrip)
                                            .setTicker(TITLE + " " + TICKER + " " + SUBTITLE)
                                            .setSubText(SUBTITLE)
                                            .setContentText(TICKER)
                                            .setContentTitle(TITLE);
                                    android.app.Notification notification = builder.build();
                                    // Sound and vibration are added to the built notification's
                                    // defaults field instead of through the builder.
                                    notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
                                    notification.defaults |= android.app.Notification.DEFAULT_SOUND;
                                    // Posted with no tag under id NOTIFICATION_EX, so each new
                                    // post replaces the previous one from this service.
                                    notificationManager.notify(NOTIFICATION_EX, notification);
                                    // Stops the service after one notification is posted;
                                    // onDestroy then cancels the timer.
                                    stopSelf();
                                } catch (Exception e2) {

                                }

                            }
                        }
                    });

        } catch (Exception e) {

        }


    }

    private void startService() {
        // Runs every 120000 ms, which is two minutes, starting at once. The timer is static, so
        // it is replaced on each onStartCommand and holds only one task.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new mainTask(), 0, 120000);
    }

    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Gives Notify and its callback a Context; it is set before the timer starts, so the first
        // task, which runs at once, already sees it.
        ctx = this;
        startService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling the static timer stops further ticks; a request already sent can still
        // complete and post.
        timer.cancel();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through startService.
        return null;
    }

}
