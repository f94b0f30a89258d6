/*
 * Checks that each of MainActivity's five tabs fills its grid from the wallpaper server, comparing
 * the shown ids with the server's own responses or with fixed lists. Each test resets process
 * state and starts the activity. It then selects a tab in the pager and takes the fragment at the
 * same index from the pager adapter. It waits until that fragment's grid has an adapter, then
 * reads the ids out through idAt. The casts fix the tab order: 0 popular, 1 recent, 2 editors'
 * choice, 3 random, 4 favorites.
 */
package com.selratra.moonwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import app.gallery.EditorsChoiceFragment;
import app.gallery.FavoritesFragment;
import app.gallery.LikePreferences;
import app.gallery.PopularFragment;
import app.gallery.RandomFragment;
import app.gallery.RatingGridAdapter;
import app.gallery.ResponseCache;
import app.gallery.WallpaperGridFragment;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The five tabs fill from the wallpaper server stand-in, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Before
    public void setUp() {
        // Resetting before every test keeps likes stored by one test (favoritesShowsTheLikedRows
        // adds three) from changing what another test's tabs show.
        Harness.resetProcessState();
    }

    static MainActivity start() {
        // setupActivity runs create, start and resume, so the pager and its adapter's fragments
        // list exist before tab() reads them.
        return Robolectric.setupActivity(MainActivity.class);
    }

    static Fragment tab(MainActivity activity, int index) {
        // The page is selected first so the pager brings that fragment up. The fragment is then
        // taken by the same index, so pager order and the fragments list must agree.
        activity.viewPager.setCurrentItem(index);
        return ((MainActivity.TabPagerAdapter) activity.viewPager.getAdapter()).fragments.get(index);
    }

    static List<String> shownIds(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> ids = new ArrayList<>();
        // Ids are collected in adapter order, so the equality checks below test order as well as
        // membership.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(idAt(adapter, i));
        return ids;
    }

    // Each adapter keeps the wallpaper ids under its own field name
    static String idAt(ListAdapter adapter, int i) {
        if (adapter instanceof RatingGridAdapter) return ((RatingGridAdapter) adapter).likeKeys.get(i);
        if (adapter instanceof app.gallery.RatingWallpaperAdapter) return ((app.gallery.RatingWallpaperAdapter) adapter).likeKeys.get(i);
        if (adapter instanceof app.gallery.WallpaperAdapter) return ((app.gallery.WallpaperAdapter) adapter).likeKeys.get(i);
        if (adapter instanceof app.gallery.RandomGridAdapter) return ((app.gallery.RandomGridAdapter) adapter).likeKeys.get(i);
        // Any adapter that none of the four checks above matches is cast to WallpaperGridAdapter,
        // so an adapter of another class fails here with a ClassCastException.
        return ((app.gallery.WallpaperGridAdapter) adapter).likeKeys.get(i);
    }

    static GridView loadedGrid(Fragment fragment) {
        // The view is checked for null before findViewById, because a fragment whose view is not
        // yet created has nothing to search.
        Harness.waitUntil("the grid of " + fragment, () -> fragment.getView() != null
                && ((GridView) fragment.getView().findViewById(R.id.gridview)).getAdapter() != null);
        return fragment.getView().findViewById(R.id.gridview);
    }

    @Test
    public void recentShowsAllRowsNewestFirst() throws Exception {
        WallpaperGridFragment recent = (WallpaperGridFragment) tab(start(), 1);
        // Recent must match the server's new-rows response id for id and in the same order; 12 is
        // the number of rows in that response.
        assertEquals(Harness.ids(Harness.get(Harness.API + "10k_moon_read_new.php")), shownIds(loadedGrid(recent)));
        assertEquals(12, recent.ids.size());
    }

    @Test
    public void thumbnailsOfEveryHostLandInTheCells() {
        GridView grid = loadedGrid(tab(start(), 1));
        // Rows 12, 11 and 10 come first: FL, IG and DO
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            ImageView image = cell.findViewById(R.id.item_image);
            // A cell counts as loaded only once its drawable is a BitmapDrawable whose bitmap is
            // not 48 pixels wide, so a thumbnail from each of the three hosts must actually
            // arrive.
            Harness.waitUntil("thumbnail " + i, () -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 48);
        }
    }

    @Test
    public void popularFollowsTheServerOrder() throws Exception {
        PopularFragment popular = (PopularFragment) tab(start(), 0);
        GridView grid = loadedGrid(popular);
        // This compares against the popular endpoint's own order, so the tab must keep the order
        // the server sends and not re-sort it.
        assertEquals(Harness.ids(Harness.get(Harness.API + "10k_moon_read_popular.php")), shownIds(grid));
    }

    @Test
    public void editorsChoiceShowsTheMarkedRows() throws Exception {
        EditorsChoiceFragment editors = (EditorsChoiceFragment) tab(start(), 2);
        // The expected ids are fixed, so changing which catalogue rows are marked means updating
        // this list.
        assertEquals(List.of("11", "8", "6", "3", "1"), shownIds(loadedGrid(editors)));
    }

    @Test
    public void randomShowsTheSelectionItWasSent() throws Exception {
        RandomFragment random = (RandomFragment) tab(start(), 3);
        List<String> shown = shownIds(loadedGrid(random));
        // The grid is compared with the response the app cached, not with a new request, whose
        // random selection could differ; 8 is that response's size.
        assertEquals(Harness.ids(ResponseCache.randomResponse), shown);
        assertEquals(8, shown.size());
    }

    @Test
    public void favoritesShowsTheLikedRows() throws Exception {
        LikePreferences likes = new LikePreferences(RuntimeEnvironment.getApplication());
        // Likes are stored before start(), so the favorites tab has them when it is first built.
        likes.addLikedId("3");
        likes.addLikedId("8");
        MainActivity activity = start();
        FavoritesFragment favorites = (FavoritesFragment) tab(activity, 4);
        assertEquals(List.of("3", "8"), shownIds(loadedGrid(favorites)));
        // A like made while the tab is away shows when it comes back
        tab(activity, 1);
        // The like is added while tab 1 is showing. Returning to tab 4 must pick it up, placed
        // after the earlier likes.
        likes.addLikedId("5");
        assertEquals(List.of("3", "8", "5"), shownIds(loadedGrid(tab(activity, 4))));
    }

    @Test
    public void doThumbnailsComeFromUnderscoredFolders() throws Exception {
        // Liking row 1, whose image lives in the Full_Moon folder, gives the favorites tab a DO
        // row.
        new LikePreferences(RuntimeEnvironment.getApplication()).addLikedId("1");
        // Random shows all rows, so that it has DO rows too
        ResponseCache.randomResponse = Harness.get(Harness.API + "10k_moon_read_new.php");
        MainActivity activity = start();
        for (int i = 0; i < 5; i++) {
            Fragment fragment = tab(activity, i);
            GridView grid = loadedGrid(fragment);
            // Each fragment has a public hosts list in grid order; indexOf gives the first DO row.
            // It would be -1 without the two setup lines above for the favorites and random tabs.
            int row = ((List<?>) fragment.getClass().getField("hosts").get(fragment)).indexOf("DO");
            ListAdapter adapter = grid.getAdapter();
            // getView for that row sets the adapter's public imageUrl field, which the next line
            // fetches from the image host.
            adapter.getView(row, null, grid);
            // The image host answers the thumbnail's address ("Full_Moon/Thumbs/Full_Moon_Thumb_1")
            Harness.get((String) adapter.getClass().getField("imageUrl").get(adapter));
        }
    }
}
