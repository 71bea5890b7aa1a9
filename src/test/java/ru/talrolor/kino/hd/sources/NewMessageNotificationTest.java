/*
 * Signs in over plain HTTP, stores the returned token and the user flag, then runs
 * NotificationReceiver directly and checks that each new episode gets its own tagged notification.
 */
package ru.talrolor.kino.hd.sources;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pellato.filmix.Notification.NotificationReceiver;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.SiteTest;

public class NewMessageNotificationTest extends SiteTest {
    @Test
    public void eachNewEpisodeNotificationKeepsItsOwnTag() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(site.url() + "/android.php?get_profile").openConnection();
        login.setDoOutput(true);
        // setDoOutput makes the request a POST; reading a header afterwards sends it and waits for
        // the reply.
        login.getOutputStream().write("login_name=tester&login_password=kino2018".getBytes());
        Settings.XFXTOKEN.set(context, login.getHeaderField("X-FX-Token"));
        Settings.HAS_USER.set(context, true);

        // The receiver is called directly with an empty Intent, so no alarm is needed.
        new NotificationReceiver().onReceive(context, new Intent());
        ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> shown.size() == 3);
        // The serial 201 the tester follows has three unread episodes, ids 201*10000 + season*100 + episode.
        for (int id : new int[]{2010203, 2010202, 2010201})
            assertNotNull("updates_" + id, shown.getNotification("updates_" + id, id));
    }
}
