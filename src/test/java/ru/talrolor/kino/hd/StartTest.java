package ru.talrolor.kino.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pellato.filmix.Views.FilmixMain;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SiteTest {
    @Test
    public void splashHandsOnToTheCatalogueWhichLoadsItsFirstPage() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FilmixMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        final FilmixMain main = Robolectric.buildActivity(FilmixMain.class, next).setup().get();
        final ListView list = main.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(6, list.getAdapter().getCount());
    }
}
