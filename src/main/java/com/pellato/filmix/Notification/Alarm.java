package com.pellato.filmix.Notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules and cancels the repeating broadcast that wakes NotificationReceiver; Start also starts
 * the Notification service.
 */
public class Alarm {

    public static void Start(Context c) {
        // 5 * 60 * 1000 = 300000 ms, so the repeat interval is five minutes.
        int FIVE_MINUTES = 5 * 60 * 1000;
        Intent alarmIntent = new Intent(c, NotificationReceiver.class);
        // Stop builds the same intent and request code 0, so its PendingIntent matches this one
        // and can cancel it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires immediately; RTC_WAKEUP wakes the device for each one.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), FIVE_MINUTES, pendingIntent);
        // The service that polls the serials followed for new episodes.
        c.startService(new Intent(c, Notification.class));
    }

    public static void Stop(Context c) {
        Intent alarmIntent = new Intent(c, NotificationReceiver.class);
        // Must match Start's intent and request code 0, or cancel finds no alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

}
