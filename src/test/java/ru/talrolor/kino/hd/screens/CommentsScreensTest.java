/*
 * Checks that both comment screens list the same two comments from the stub site. The first is
 * Comments, opened from the Profile screen's menu; the second is CommentsFilmix, opened from
 * ProfileFilmix's menu with the page address. rows() flattens each row to "user|date|text", so a
 * whole list compares to SHOWN as one string. started() skips other screens the title started
 * first.
 */
package ru.talrolor.kino.hd.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellato.filmix.Views.API.Comments;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.CommentsFilmix;
import com.pellato.filmix.Views.ProfileFilmix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

public class CommentsScreensTest extends SiteTest {

    /** Each row as "user|date|text". */
    private static List<String> rows(Activity screen, int list) throws Exception {
        ListView l = screen.findViewById(list);
        // Every caller expects two comments, so the helper waits for exactly two rows.
        waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each row is inflated fresh, with no view to reuse.
            View row = l.getAdapter().getView(i, null, l);
            rows.add(text(row, R.id.comment_user_name) + "|" + text(row, R.id.comment_date) + "|" + text(row, R.id.comment_text));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The screen of the given type the activity started, past the others it started before (its own hand-ons, permission asks). */
    private static Intent started(Activity from, Class<?> type) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null && !type.getName().equals(i.getComponent().getClassName())) ;
        return i;
    }

    /**
     * SHOWN is the toString of a list of two rows, in list order.
     */
    private static final String SHOWN = "[Зритель|02.03.2018 12:40|Красивые кадры севера., Кинокритик|03.03.2018 09:15|Медленно, но сильно.]";

    @Test
    public void theTitleMenusCommentsListTheTitlesCommentsFromTheSite() throws Exception {
        // Catalogue entry 3 is the title whose subtitle is checked below.
        Profile title = open(catalogue(), 3);
        shadowOf(title).clickMenuItem(R.id.filmix_menu_comments);
        Comments comments = Robolectric.buildActivity(Comments.class, started(title, Comments.class)).setup().get();
        assertEquals("Северный ветер", comments.getSupportActionBar().getSubtitle().toString());
        assertEquals(SHOWN, rows(comments, R.id.filmix_api_comment_list).toString());
    }

    @Test
    public void theTitlePagesCommentsLinkListsTheCommentsOfThePage() throws Exception {
        // Cleared so the wait below sees the value this screen sets, not one left by an earlier
        // test.
        ReflectionHelpers.setStaticField(ProfileFilmix.class, "COMMENTS_URI", null);
        // As the new-episode notification opens it: the title page's address as "u".
        ProfileFilmix title = Robolectric.buildActivity(ProfileFilmix.class, new Intent(context, ProfileFilmix.class)
                .putExtra("u", site.url() + "/101-severnyy-veter.html")).setup().get();
        // COMMENTS_URI is set once the page is parsed, and the menu item needs it.
        waitFor(() -> ReflectionHelpers.getStaticField(ProfileFilmix.class, "COMMENTS_URI") != null);
        shadowOf(title).clickMenuItem(R.id.filmix_menu_comments);
        Intent shown = started(title, CommentsFilmix.class);
        // CommentsFilmix is given the title page's own address.
        assertEquals(site.url() + "/101-severnyy-veter.html", shown.getStringExtra("u"));
        CommentsFilmix comments = Robolectric.buildActivity(CommentsFilmix.class, shown).setup().get();
        assertEquals(SHOWN, rows(comments, R.id.filmix_comment_list).toString());
    }
}
