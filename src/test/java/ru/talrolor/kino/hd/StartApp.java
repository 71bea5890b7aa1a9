/*
 * Launches the app the way a user would: it builds the splash screen, then the catalogue screen
 * from the intent the splash started. It waits until the list has rows and both its first and last
 * visible rows carry a poster, then lets the main thread settle. It prints the site address,
 * screen title and subtitle, selected section, any open dialog and every listed title. Finally it
 * draws the window into a PNG under target/.
 */
package ru.talrolor.kino.hd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.FilmixMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): mvn -B -q test -Dtest=StartApp. Starts the app as its user does against the
 * site stand-in, prints what the first screen shows and saves a screenshot of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends SiteTest {
    @Test
    public void start() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ListView list = main.findViewById(R.id.new_main_items_list);
        // This wait must pass first, because the next one reads the first and last child rows,
        // which exist only once the adapter has rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        waitFor(() -> posterShown(list.getChildAt(0)) && posterShown(list.getChildAt(list.getChildCount() - 1)));
        // Runs one more second of main-thread work, so anything posted after the posters appear is
        // done before the screen is read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ActionBar bar = main.getSupportActionBar();
        System.out.println("Site: " + site.url());
        // A null subtitle adds nothing, so the line reads "Screen: Title" or "Screen: Title /
        // Subtitle".
        System.out.println("Screen: " + main.getTitle() + (bar.getSubtitle() == null ? "" : " / " + bar.getSubtitle()));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Every Spinner in the toolbar is reported, and its selected view is read as a TextView.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof Spinner)
                System.out.println("Section: " + ((TextView) ((Spinner) toolbar.getChildAt(i)).getSelectedView()).getText());
        // The instanceof check also covers the case where no dialog was ever shown, so only a
        // MaterialDialog that is still showing gets printed.
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing())
            System.out.println("Dialog on top: " + ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText());
        System.out.println("Titles listed:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter rather than read from the list's children,
            // so titles scrolled off screen are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.item_year)).getText() + ")");
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers set (360dp
        // at xhdpi).
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        // Creates target/ if it is missing. The absolute path is what gets printed.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * A row counts as shown once its poster ImageView holds any drawable. A null row would throw
     * here.
     */
    private static boolean posterShown(View row) {
        return ((ImageView) row.findViewById(R.id.item_poster)).getDrawable() != null;
    }
}
