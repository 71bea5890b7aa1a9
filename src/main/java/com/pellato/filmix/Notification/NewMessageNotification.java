/*
 * Posts and cancels the app's status-bar notifications for server notification items. The public
 * notify builds a notification from text fields and picks an icon by type. It then hands the
 * notification to the private notify, which makes sure the channel exists before posting under the
 * tag "updates_" plus the id. The static tag and id fields keep the last posted pair, so cancel
 * removes only that one, while cancelAll clears every notification of the app.
 */
package com.pellato.filmix.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pellato.filmix.Views.Sync.Notifications;

import ru.talrolor.kino.hd.R;

public class NewMessageNotification {

    /**
     * Rewritten by each public notify call; before any call, cancel uses "updates_" with id 0.
     */
    private static String NOTIFICATION_TAG = "updates_";
    private static String CHANNEL = "DEFAULT_CHANNEL_1";
    private static int NOTIFICATION_ID = 0;

    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with the current tag and id.
        nm.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    public static void cancelAll(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * On Android O and later a notification is only shown on an existing channel; creating a
     * channel with the same id again is allowed and has no effect. Returns the channel's id.
     */
    static String channel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.all_nofitications);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL, name, importance);
            nm.createNotificationChannel(mChannel);
        }
        return CHANNEL;
    }

    private static void notify(Context context, android.app.Notification notification, int id) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before posting on Android O and later, so it is made here on
        // every post.
        channel(context);
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    public static void notify(final Context context, String text, int id, String title, String link, String subtitle, String type) {

        // For example title "A", text "B" and subtitle "C" give the ticker "A, B | C".
        final String ticker = String.format("%s, %s | %s", title, text, subtitle);
        // Tag and id together key the notification, so each distinct id gets its own entry and a
        // repeated id replaces the earlier one.
        NOTIFICATION_TAG = "updates_" + id;
        NOTIFICATION_ID = id;

        // Tapping opens the Notifications activity; request code 0 with no flags gives one shared
        // PendingIntent for every notification.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, Notifications.class), 0);

        int icon = R.drawable.ic_stat_cinema;

        // Types other than these two keep the default cinema icon set above.
        switch (type) {
            case "new_episode":
                icon = R.drawable.ic_stat_cinema;
                break;
            case "comm_like":
                icon = R.drawable.ic_stat_like;
                break;
        }

        final android.app.Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                .setTicker(ticker)
                .setSubText(subtitle)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();
        notify(context, notification, id);


    }

}
