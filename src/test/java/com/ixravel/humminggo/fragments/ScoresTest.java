/*
 * Tests the Scores and Favorites tabs against scores the score screen saved, with user u1 put
 * straight into the session instead of signing in. Before each test the splash copies the app's
 * assets and MainActivity is set up; after each test the activity is destroyed and the static
 * session is cleared. saveScore opens the score screen, feeds it notes through
 * WorkScoreTest.receive and leaves for the Scores tab, which saves the score. list switches tab
 * and lays the RecyclerView out so that row can reach its view holders.
 */
package com.ixravel.humminggo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.activity.SplashActivity;
import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.model.ScoreFile;
import com.ixravel.humminggo.model.Song;
import com.ixravel.humminggo.util.UserSession;
import com.ixravel.humminggo.views.CASGraphicsView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Scores and Favorites tabs over what the score screen saved. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void signIn() {
        User user = new User();
        user.userID = "u1";
        user.email = "ana@example.com";
        UserSession.getInstance().user = user;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        splash.copyDataAssets();
        splash.copyRhythmAssets();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // The session is static, so it is cleared for the tests that follow.
        UserSession.getInstance().user = null;
    }

    /** Saves a new score from the score screen with the parser's notes, as after humming. */
    void saveScore(int... keys) throws InterruptedException {
        // The song points at a file this test never writes, so the score's notes come only from
        // receive.
        main.openScoreFragment(new Song(main.getFilesDir() + "/none.mwf", 404, 4, 60), "");
        ShadowLooper.idleMainLooper();
        int[] durations = new int[keys.length];
        // Every note gets 480 ticks.
        java.util.Arrays.fill(durations, 480);
        WorkScoreTest.receive(((CASGraphicsView) main.findViewById(R.id.cv_graphics)).getEngine().getEditor(), keys, durations);
        // Leaving for the Scores tab is what saves the score.
        main.findViewById(R.id.tab_scores).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The list's rows as laid out on screen. */
    RecyclerView list(int tab, int id) {
        main.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(id);
        // Exact 720 by 1200 specs plus a layout make the list bind its visible rows; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list;
    }

    static View row(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // An id of 0 returns the whole row, whose click opens the score.
        return id == 0 ? row : row.findViewById(id);
    }

    static List<String> names(ArrayList<ScoreFile> scores) {
        List<String> names = new ArrayList<>();
        for (ScoreFile score : scores)
            names.add(score.getScoreName());
        return names;
    }

    String score() {
        return ((CASGraphicsView) main.findViewById(R.id.cv_graphics)).getEngine().getEditor().encodeScore();
    }

    @Test
    public void scoresListsBothSavedScoresAndOpensATappedOne() throws Exception {
        // The first save (A4B4) becomes "Untitled" and the second "Untitled_1"; the list shows the
        // newer one first, so tapping row 1 opens the first.
        saveScore(69, 71);
        saveScore(60);
        RecyclerView scores = list(R.id.tab_scores, R.id.scores_recyclerview);
        assertEquals(2, scores.getAdapter().getItemCount());
        assertEquals("Untitled_1", ((android.widget.TextView) row(scores, 0, R.id.tv_score_name)).getText().toString());
        assertEquals("Untitled", ((android.widget.TextView) row(scores, 1, R.id.tv_score_name)).getText().toString());
        row(scores, 1, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(score(), score().endsWith("A4B4"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheScoreFromListAndDatabase() throws Exception {
        saveScore(69);
        RecyclerView scores = list(R.id.tab_scores, R.id.scores_recyclerview);
        row(scores, 0, R.id.btn_delete).performClick();
        // Cancelling in the dialog keeps the row; confirming removes it from both the list and the
        // score database.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_negative).performClick();
        assertEquals(1, scores.getAdapter().getItemCount());
        row(scores, 0, R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        assertEquals(0, scores.getAdapter().getItemCount());
        assertEquals(0, HummingGoApplication.getInstance().getScoreDatabase().getAllScores().size());
    }

    @Test
    public void favouriteMarksAScoreWhichFavoritesListsOpensAndUnmarks() throws Exception {
        saveScore(69);
        saveScore(72);
        RecyclerView scores = list(R.id.tab_scores, R.id.scores_recyclerview);
        // Row 1 is the older score, "Untitled", which holds the single A4.
        row(scores, 1, R.id.btn_favorite).performClick();
        assertEquals(main.getString(R.string.added_this_score_to_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Untitled"), names(HummingGoApplication.getInstance().getScoreDatabase().getFavorites()));

        RecyclerView favorites = list(R.id.tab_favorites, R.id.favorites_recyclerview);
        assertEquals(1, favorites.getAdapter().getItemCount());
        row(favorites, 0, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(score(), score().endsWith("A4"));

        // Looked up again after coming back, since opening the score left the tab.
        favorites = list(R.id.tab_favorites, R.id.favorites_recyclerview);
        // Unmarking from Favorites drops the row at once and clears the flag in the database.
        row(favorites, 0, R.id.btn_favorite).performClick();
        assertEquals(0, favorites.getAdapter().getItemCount());
        assertEquals(0, HummingGoApplication.getInstance().getScoreDatabase().getFavorites().size());
    }

    @Test
    public void withNobodySignedInBothListsAreEmpty() throws Exception {
        saveScore(69);
        // The favourite flag is set in the database directly, so only the missing session user can
        // explain an empty Favorites list.
        ScoreFile saved = HummingGoApplication.getInstance().getScoreDatabase().getAllScores().get(0);
        saved.setFavorited(true);
        HummingGoApplication.getInstance().getScoreDatabase().updateScore(saved);
        UserSession.getInstance().user = null;
        assertEquals(0, list(R.id.tab_scores, R.id.scores_recyclerview).getAdapter().getItemCount());
        assertEquals(0, list(R.id.tab_favorites, R.id.favorites_recyclerview).getAdapter().getItemCount());
    }
}
