/*
 * Checks two launch paths. VideoLauncher, with the built-in player chosen in settings, starts
 * Player, which loads the address into its VideoView. TrailerHelper follows TRAILERS_SOURCE to
 * decide whether to look up the trailer link over the network. Both tests change process-wide
 * state (Build.CPU_ABI and the default ProxySelector) and put it back in finally, so later tests
 * see the originals.
 */
package ru.talrolor.kino.hd.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.VideoView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.TrailerHelper;
import ru.talrolor.kino.hd.Player;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class PlayerTest extends SiteTest {
    @Test
    public void builtInPlayerChoicePlaysTheVideoInPlayer() {
        // The reported ABI is pinned to armeabi-v7a before the player list is built, and restored
        // afterwards.
        String abi = Build.CPU_ABI;
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        try {
            // Entry 1 of the player list is the one the assertions expect to start Player.
            String builtIn = PlayerHelper.GetPlayers(context).get(1);
            Settings.Player.Set(context, builtIn);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            // Starts from a plain activity, so the next started intent is the launch under test.
            VideoLauncher.Launch(screen, "http://127.0.0.1/v/1.mp4", "Фильм", null, "f_1", null);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(Player.class.getName(), next.getComponent().getClassName());
            Player player = Robolectric.buildActivity(Player.class, next).setup().get();
            assertEquals("http://127.0.0.1/v/1.mp4", shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void trailerFollowsTheTrailerSourceSetting() throws Exception {
        final List<URI> asked = new ArrayList<>();
        // Opening a socket on port 0 gets a free port, and closing it leaves nothing listening
        // there. Connections sent through that port are refused at once instead of leaving the
        // machine.
        final int refused;
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        ProxySelector old = ProxySelector.getDefault();
        // Records where the trailer link is looked up and keeps the lookup on this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                // Every lookup is sent through the refused local port.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", refused)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            Settings.TRAILERS_SOURCE.set(context, 2);
            TrailerHelper.Launch(context, "https://youtu.be/abc", "Фильм");
            // With source 2, no address is ever selected, so no lookup is made.
            assertTrue(asked.isEmpty());
            Settings.TRAILERS_SOURCE.set(context, 0);
            TrailerHelper.Launch(context, "https://youtu.be/abc", "Фильм");
            // With source 0, the first looked-up address carries the id from the short link's path
            // as its "v" query parameter.
            assertTrue(asked.get(0).toString(), asked.get(0).getQuery().contains("v=abc"));
        } finally {
            ProxySelector.setDefault(old);
        }
    }
}
