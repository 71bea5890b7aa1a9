package ru.talrolor.kino.hd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import catalogue.CatalogueSite;
import ru.talrolor.kino.hd.Helpers.Settings;

/** Runs each test against the catalogue site stand-in, with the filmix domain setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected CatalogueSite site;
    protected Context context;

    @Before
    public void startSite() throws Exception {
        site = CatalogueSite.start(Paths.get("stubs/site/catalogue.json"));
        context = RuntimeEnvironment.getApplication();
        // Robolectric gives the app no native library folder, which Fresco's SoLoader reads.
        context.getApplicationInfo().nativeLibraryDir = context.getCacheDir().getPath();
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, site.url());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper until the condition holds (the app's network calls answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
