/*
 * Exercises the wallpaper grids through MainActivity's five tabs: opening the viewer from a cell,
 * liking through a cell's heart, the rating prompt that follows likes, failure and retry of list
 * loads, reuse of a cached list body, the banner in each tab, and the rules LikePreferences keeps
 * for liked ids. Each test begins with Harness.resetProcessState, because the cached bodies and
 * counters are static and would otherwise carry over from earlier tests. The helpers build a
 * cell's heart through the grid's own adapter and tap views with the main looper idled, so posted
 * work such as dialogs is done before any assertion.
 */
package com.selratra.moonwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.FavoritesFragment;
import app.gallery.LikePreferences;
import app.gallery.RandomFragment;
import app.gallery.ResponseCache;
import app.gallery.WallpaperGridFragment;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The grids' jobs, run through MainActivity's tabs against the wallpaper server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {

    @Before
    public void setUp() {
        Harness.resetProcessState();
    }

    static LikePreferences likes() {
        // A new LikePreferences on the application context each time; the tests read stored likes
        // and rating status through it.
        return new LikePreferences(RuntimeEnvironment.getApplication());
    }

    static int iconOf(ImageView icon) {
        // Returns the drawable resource Robolectric recorded for the icon, which the tests compare
        // with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The heart of the cell for the given position, made by the grid's own adapter. */
    static ImageView heart(GridView grid, int position) {
        // Passing null as the convertView makes the adapter inflate and bind a fresh cell, so the
        // heart reflects the stored like state at this moment.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.like_icons);
    }

    static void tap(View view) {
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingACellOpensTheViewerWithItsRow() throws Exception {
        MainActivity activity = TabsTest.start();
        GridView grid = TabsTest.loadedGrid(TabsTest.tab(activity, 1));
        // Tab 1 is Recent, and row 2 of its cached body is the row at grid position 2, so its
        // fields are what the viewer intent must carry.
        JSONObject row = new org.json.JSONArray(ResponseCache.response).getJSONObject(2);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Robolectric records the started intent rather than launching it, so its target class and
        // extras can be read here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerPortII.class.getName(), intent.getComponent().getClassName());
        assertEquals(row.getString("id"), intent.getStringExtra("id"));
        assertEquals(row.getString("cat"), intent.getStringExtra("category"));
        assertEquals(row.getString("link"), intent.getStringExtra("url"));
        assertEquals(row.getString("dim"), intent.getStringExtra("dimensions"));
        assertEquals(row.getString("host"), intent.getStringExtra("host"));
    }

    @Test
    public void heartLikesSendsAndUnlikes() throws Exception {
        // The popular list is fetched before any like, so the row's rank can be compared once the
        // like has been sent.
        List<String> popularBefore = Harness.ids(Harness.get(Harness.API + "10k_moon_read_popular.php"));
        // Takes the last and least popular row, so that one more like must move it up the list.
        String last = popularBefore.get(popularBefore.size() - 1);
        WallpaperGridFragment recent = (WallpaperGridFragment) TabsTest.tab(TabsTest.start(), 1);
        GridView grid = TabsTest.loadedGrid(recent);
        // The row's grid position comes from the fragment's ids list.
        ImageView heart = heart(grid, recent.ids.indexOf(last));
        assertEquals(R.drawable.like_4, iconOf(heart));
        tap(heart);
        assertEquals(last, likes().getLikedIds());
        assertEquals(2131165311, iconOf(heart));
        // The like reaches the server off the main thread. The wait ends once the row stands
        // earlier in the popular list than before. A fetch error is rethrown as an AssertionError
        // because the supplier cannot throw checked exceptions.
        Harness.waitUntil("the like to reach the server", () -> {
            try {
                List<String> popular = Harness.ids(Harness.get(Harness.API + "10k_moon_read_popular.php"));
                return popular.indexOf(last) < popularBefore.indexOf(last);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The second tap removes the id from the stored likes and changes the icon once more.
        tap(heart);
        assertFalse(likes().isLiked(last));
        assertEquals(2131165309, iconOf(heart));
    }

    @Test
    public void ratingAdaptersAskAfterTwoCountedTaps() {
        MainActivity activity = TabsTest.start();
        // Tabs 0 to 3: Popular, Recent, Editor's Choice and Random
        int[] liked = {R.drawable.ic_liked, R.drawable.ic_liked, R.drawable.like_5, R.drawable.ic_liked};
        int[] unliked = {R.drawable.like_4, R.drawable.like_4, R.drawable.like_4, R.drawable.ic_no_like};
        // Each pass taps the first cell's heart three times: like, unlike, then like again. The
        // first two taps bring no dialog, and the third raises the rate dialog.
        for (int i = 0; i < liked.length; i++) {
            GridView grid = TabsTest.loadedGrid(TabsTest.tab(activity, i));
            ImageView heart = heart(grid, 0);
            // Clearing the recorded dialogs keeps getLatestAlertDialog null until this tab's own
            // prompt appears.
            ShadowAlertDialog.reset();
            tap(heart);
            assertEquals("tab " + i, liked[i], iconOf(heart));
            // The row bound again, as after scrolling, shows the new like
            assertEquals("tab " + i, liked[i], iconOf(heart(grid, 0)));
            tap(heart);
            assertEquals("tab " + i, unliked[i], iconOf(heart));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            tap(heart);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Rate This App", shadowOf(dialog).getTitle().toString());
            // After the negative button the like count is back at 0, so the next tab needs the
            // same three taps to reach the prompt.
            MainActivityTest.press(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertEquals(0, likes().getLikes());
            // The third tap liked the row again, and the next tab may start with the same row
            likes().prefs.edit().putString("Liked_IDs", "").commit();
        }
        // The count is 0 again here, so the third tap on Recent prompts once more. The positive
        // button then stores Rated and starts the store page.
        ImageView recentHeart = heart(TabsTest.loadedGrid(TabsTest.tab(activity, 1)), 0);
        tap(recentHeart);
        tap(recentHeart);
        ShadowAlertDialog.reset();
        tap(recentHeart);
        MainActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rated", likes().getRatingStatus());
        assertEquals(MainActivityTest.STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        // Once the status is Rated, three more taps bring no prompt.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 3; i++) tap(recentHeart);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void favoritesHeartHasNoPrompt() {
        // One liked id before start gives the Favorites tab a row to show.
        likes().addLikedId("3");
        GridView grid = TabsTest.loadedGrid(TabsTest.tab(TabsTest.start(), 4));
        ImageView heart = heart(grid, 0);
        assertEquals(R.drawable.like_5, iconOf(heart));
        // The taps go unliked, liked, then unliked again, so the heart ends on like_4 with the id
        // removed. Unlike the other tabs, Favorites raises no rate dialog.
        for (int i = 0; i < 3; i++) tap(heart);
        assertEquals(R.drawable.like_4, iconOf(heart));
        assertEquals(R.drawable.like_4, iconOf(heart(grid, 0)));
        assertFalse(likes().isLiked("3"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedOrUnparsableLoadShowsRetryWhichLoadsAgain() {
        MainActivity activity = TabsTest.start();
        // Random is tab 3. Its randomUrl field is swapped so its loads fail, and restored before
        // the retry.
        RandomFragment random = (RandomFragment) ((MainActivity.TabPagerAdapter) activity.viewPager.getAdapter()).fragments.get(3);
        String realUrl = random.randomUrl;
        String[] badUrls = {"http://wallpaper-api.example/10K_Moon_Wall/missing.php", "https://i.imgur.com/aQ3kT9xs.jpg"};
        // Each url must end in the failure view, with retry shown and progress hidden, whether the
        // request fails or its body cannot be parsed.
        for (String bad : badUrls) {
            // Clearing the cached body keeps Random from reusing an earlier list. Going to tab 1
            // and back to tab 3 is how the test gets Random to load again with the new url.
            ResponseCache.randomResponse = "";
            random.randomUrl = bad;
            TabsTest.tab(activity, 1);
            TabsTest.tab(activity, 3);
            Harness.waitUntil("the failure of " + bad, () -> random.getView() != null && shown(random, R.id.failed_text));
            assertTrue(shown(random, R.id.retry_button));
            assertFalse(shown(random, R.id.download_progress));
        }
        random.randomUrl = realUrl;
        // Retry with the real url hides failed_text and retry_button at once and shows the
        // progress bar. The grid then fills with 8 rows.
        random.retryButton.performClick();
        assertFalse(shown(random, R.id.failed_text));
        assertFalse(shown(random, R.id.retry_button));
        assertTrue(shown(random, R.id.download_progress));
        assertEquals(8, TabsTest.loadedGrid(random).getAdapter().getCount());
    }

    @Test
    public void favoritesWithoutLikesSaySo() {
        FavoritesFragment favorites = (FavoritesFragment) TabsTest.tab(TabsTest.start(), 4);
        Harness.waitUntil("the empty favourites", () -> favorites.getView() != null && shown(favorites, R.id.failed_text));
        assertEquals("You do not have any favorite photos", ((TextView) favorites.getView().findViewById(R.id.failed_text)).getText().toString());
    }

    @Test
    public void cachedBodyIsReusedAndRetryFetchesAnew() {
        // A cached body of "[]" is reused instead of fetching, so Recent shows the failure text
        // with nothing to list. Retry then ignores the cache, fetches 12 rows and stores a body
        // longer than "[]".
        ResponseCache.response = "[]";
        WallpaperGridFragment recent = (WallpaperGridFragment) TabsTest.tab(TabsTest.start(), 1);
        assertTrue(shown(recent, R.id.failed_text));
        assertFalse(shown(recent, R.id.download_progress));
        recent.retryButton.performClick();
        assertEquals(12, TabsTest.loadedGrid(recent).getAdapter().getCount());
        assertEquals(12, recent.ids.size());
        assertTrue(ResponseCache.response.length() > 2);
    }

    @Test
    public void everyGridShowsTheBanner() {
        MainActivity activity = TabsTest.start();
        for (int i = 0; i < 5; i++) {
            Fragment tab = TabsTest.tab(activity, i);
            // Each tab posts its banner load 100 ms on, so the looper runs that far before the ad
            // container is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            FrameLayout container = tab.getView().findViewById(R.id.ad_container);
            assertEquals("Test Ad", ((AdView) container.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void closingBeforeTheBannersLoadSkipsThem() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Views of all five tabs are made, each posting its banner load 100 ms on
        controller.get().viewPager.setCurrentItem(4);
        // The activity is torn down while the banner loads are still pending. Idling past 100 ms
        // then runs them, and the test passes only if nothing throws.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void likedIdsAndRatingStatusRules() {
        LikePreferences prefs = likes();
        // A fresh store answers "No" for rating status and an empty string for liked ids.
        assertEquals("No", prefs.getRatingStatus());
        assertEquals("", prefs.getLikedIds());
        prefs.addLikedId("5");
        assertEquals("5", prefs.getLikedIds());
        // Adding an id already present leaves the list as it was, and ids are joined with commas
        // in the order they were first added.
        prefs.addLikedId("9");
        prefs.addLikedId("5");
        assertEquals("5,9", prefs.getLikedIds());
        prefs.removeLikedId("5");
        assertFalse(prefs.isLiked("5"));
        assertTrue(prefs.isLiked("9"));
        // Whole ids: "1" is not liked through "12", and removing it leaves "12"
        prefs.addLikedId("12");
        assertFalse(prefs.isLiked("1"));
        prefs.addLikedId("1");
        assertTrue(prefs.isLiked("1"));
        prefs.removeLikedId("1");
        assertFalse(prefs.isLiked("1"));
        assertTrue(prefs.isLiked("12"));
        assertTrue(prefs.isLiked("9"));
    }
}
