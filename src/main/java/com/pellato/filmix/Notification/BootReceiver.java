/*
 * On any broadcast it receives, schedules the repeating NotificationReceiver alarm and starts the
 * polling service through Alarm.Start.
 */
package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm.Start(context);
    }
}
