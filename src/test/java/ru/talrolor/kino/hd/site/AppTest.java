package ru.talrolor.kino.hd.site;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;
import ru.talrolor.kino.hd.SplashScreen;

/** Starts the app as its user does and drives its screens against the site stand-in. */
abstract class AppTest extends SiteTest {

    /** SplashScreen, its hand-on to FilmixMain, and the first catalogue page. */
    FilmixMain catalogue() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ListView list = main.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return main;
    }

    /** Taps a catalogue row and opens the title screen with the extras the tap sends; waits for its page. */
    Profile open(FilmixMain main, int position) throws Exception {
        ListView list = main.findViewById(R.id.new_main_items_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Profile title = Robolectric.buildActivity(Profile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> text(title, R.id.filmix_api_title).length() > 0);
        return title;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles the rows of a catalogue or search list show. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** Fills in and sends the login dialog of FilmixMain's menu, then waits for the answer. */
    void login(FilmixMain main, String login, String password) throws Exception {
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.d_login)).setText(login);
        ((EditText) dialog.findViewById(R.id.d_pass)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }
}
