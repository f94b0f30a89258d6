/*
 * Opens ImageViewerPortII with the extras a grid cell sends and checks several things against the
 * local wallpaper server. It checks the image address and load size, load retries, offline
 * handling, like, share, save, setting the wallpaper, interstitials and rate prompts. cellIntent
 * builds the intent from the server's new-rows response, and openLoaded waits for the viewer's
 * loaded flag. Server-side counters are checked by waiting for an id to move up the popular
 * response. AdCounter keeps its counts in static fields, so tests that are not about interstitials
 * first raise its threshold with disableInterstitials.
 */
package com.selratra.moonwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import app.gallery.AdCounter;
import app.gallery.LikePreferences;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ImageViewerPortII, started with the intent a grid cell sends, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    @Before
    public void setUp() {
        // AdCounter's static fields survive from one test to the next in the same JVM, so each
        // test starts from reset state.
        Harness.resetProcessState();
    }

    /** The extras a grid cell sends for the row with this id. */
    static Intent cellIntent(Class<?> viewer, String id) throws Exception {
        // The extras are copied from the matching row: cat, link, dim and host become category,
        // url, dimensions and host. Some tests then override one extra with putExtra.
        JSONArray rows = new JSONArray(Harness.get(Harness.API + "10k_moon_read_new.php"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("id").equals(id)) {
                return new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("id", id)
                        .putExtra("category", row.getString("cat")).putExtra("url", row.getString("link"))
                        .putExtra("dimensions", row.getString("dim")).putExtra("host", row.getString("host"));
            }
        }
        // A missing id fails the test here rather than opening the viewer with an empty intent.
        throw new AssertionError("no row " + id);
    }

    static ImageViewerPortII open(Intent intent) {
        // setup() carries the activity through create, start and resume, so the viewer starts its
        // load or its offline check at once.
        return Robolectric.buildActivity(ImageViewerPortII.class, intent).setup().get();
    }

    static ImageViewerPortII openLoaded(String id) throws Exception {
        ImageViewerPortII viewer = open(cellIntent(ImageViewerPortII.class, id));
        Harness.waitUntil("the wallpaper", () -> viewer.loaded);
        return viewer;
    }

    static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the viewer does not load. Tests that only read imageUrl or the
        // load size go offline first, because those fields are set without any fetch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static void disableInterstitials() {
        // A threshold of 100 keeps sessionCount from turning interstitials on. Like and save then
        // only count, and interstitialAd stays null, as backAsksToRateAfterSixViews asserts.
        AdCounter.threshold = 100;
    }

    static List<String> popular() {
        try {
            // Checked exceptions are wrapped in AssertionError so popular() can run inside a
            // waitUntil condition.
            return Harness.ids(Harness.get(Harness.API + "10k_moon_read_popular.php"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void click(View view) {
        view.performClick();
        // Idling the main looper runs whatever the click handler posted, such as a dialog or
        // toast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheWallpaperAndCountsTheDownload() throws Exception {
        List<String> before = popular();
        // Using the last popular id leaves room for it to move up. The wait at the end passes only
        // when its index drops, which shows the server counted this open.
        String id = before.get(before.size() - 1);
        ImageViewerPortII viewer = openLoaded(id);
        // The displayed drawable must hold the very bitmap kept in wallpaperBitmap, decoded to
        // loadWidth by targetHeight.
        assertSame(viewer.wallpaperBitmap, ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap());
        assertEquals(viewer.loadWidth, viewer.wallpaperBitmap.getWidth());
        assertEquals(viewer.targetHeight, viewer.wallpaperBitmap.getHeight());
        assertEquals(View.INVISIBLE, viewer.progressBar.getVisibility());
        assertEquals(1, viewer.viewTracker.getBigWallViews());
        Harness.waitUntil("the download count", () -> popular().indexOf(id) < before.indexOf(id));
    }

    @Test
    public void imageUrlFollowsTheHostCode() throws Exception {
        offline();
        // The host extra decides how url becomes imageUrl. Row 1 gives a path in the image host's
        // 10K_Moon_Wall folder, row 2 an imgur address and row 3 a static Flickr address.
        assertEquals("https://images.wallpaper-cdn.example/10K_Moon_Wall/Full_Moon/Full_Moon_Wallpaper_1.jpg",
                open(cellIntent(ImageViewerPortII.class, "1")).imageUrl);
        assertEquals("https://i.imgur.com/aQ3kT9x.jpg", open(cellIntent(ImageViewerPortII.class, "2")).imageUrl);
        assertEquals("https://live.staticflickr.com/65535/51234567890_4f1a2b3c4d_o_d.jpg",
                open(cellIntent(ImageViewerPortII.class, "3")).imageUrl);
    }

    @Test
    public void loadSizeFollowsDimensionsAndScreenHeight() throws Exception {
        offline();
        int screenHeight = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        // Dimensions taller than the screen are capped at screen height, and the width is scaled
        // by the same ratio: with an 800-pixel screen, (int) (800 * 1080 / 1920.0) = 450.
        ImageViewerPortII tall = open(cellIntent(ImageViewerPortII.class, "2").putExtra("dimensions", "1080x1920"));
        assertEquals(screenHeight, tall.targetHeight);
        assertEquals((int) (screenHeight * 1080 / 1920.0), tall.loadWidth);
        // Spaces around the x and a trailing px are tolerated, and this smaller size is used
        // unchanged.
        ImageViewerPortII small = open(cellIntent(ImageViewerPortII.class, "2").putExtra("dimensions", "200 x 300px"));
        assertEquals(300, small.targetHeight);
        assertEquals(200, small.loadWidth);
    }

    @Test
    public void failedLoadIsTriedThreeTimesThenToasts() throws Exception {
        // An unknown url makes every load fail. Exactly 4 means one first try plus three retries,
        // then a toast, and the load stops there.
        ImageViewerPortII viewer = open(cellIntent(ImageViewerPortII.class, "2").putExtra("url", "noSuchKey"));
        Harness.waitUntil("three attempts", () -> viewer.loadAttempts > 3);
        assertEquals(4, viewer.loadAttempts);
        assertEquals("Failed To Load Wallpaper. Please Try Again.", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.loaded);
        assertEquals(View.INVISIBLE, viewer.progressBar.getVisibility());
    }

    @Test
    public void offlineShowsNoInternetInsteadOfLoading() throws Exception {
        offline();
        ImageViewerPortII viewer = open(cellIntent(ImageViewerPortII.class, "2"));
        // Offline, a No Internet dialog replaces the load; the progress bar stays visible and no
        // bitmap is kept.
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, viewer.progressBar.getVisibility());
        assertNull(viewer.wallpaperBitmap);
    }

    @Test
    public void likeTogglesCountsAndSends() throws Exception {
        disableInterstitials();
        List<String> before = popular();
        String id = before.get(before.size() - 1);
        ImageViewerPortII viewer = openLoaded(id);
        click(viewer.likeButton);
        assertTrue(viewer.viewTracker.isLiked(id));
        assertEquals(1, viewer.viewTracker.getLikes());
        // One like adds one to AdCounter.likeCount; the raised threshold keeps it from reaching an
        // interstitial.
        assertEquals(1, AdCounter.likeCount);
        assertEquals(R.drawable.like_on, shadowOf(viewer.likeButton.getDrawable()).getCreatedFromResId());
        // The like is also sent to the server, so the id moves up the popular order just as an
        // open does.
        Harness.waitUntil("the like count", () -> popular().indexOf(id) < before.indexOf(id));
        // A second click only clears the local like and the icon; the server count is not checked
        // after it.
        click(viewer.likeButton);
        assertFalse(viewer.viewTracker.isLiked(id));
        assertEquals(R.drawable.like_off, shadowOf(viewer.likeButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheCachedFileThroughTheProvider() throws Exception {
        ImageViewerPortII viewer = openLoaded("2");
        click(viewer.shareButton);
        // Sharing first writes the bitmap to imageview/share.jpg in the cache directory, then
        // sends a chooser whose wrapped intent streams that file as a content URI from the app's
        // provider authority.
        File file = new File(viewer.getCacheDir(), "imageview/share.jpg");
        assertTrue(file.length() > 0);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.selratra.moonwallpapers.provider", stream.getAuthority());
    }

    @Test
    public void saveInsertsTheJpegIntoMediaStore() throws Exception {
        disableInterstitials();
        ImageViewerPortII viewer = openLoaded("2");
        click(viewer.saveButton);
        assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AdCounter.saveCount);
        // RELATIVE_PATH is a MediaStore column from API 29, so this path is taken when the SDK is
        // Q or later. The display name is Moon_Wall_ plus the id.
        try (Cursor cursor = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[]{"Moon_Wall_2.jpg"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).startsWith("Pictures/10000 Moon Wallpapers"));
        }
    }

    @Test
    public void saveBeforeQWritesTheFileOnceWriteIsGranted() throws Exception {
        disableInterstitials();
        ImageViewerPortII viewer = openLoaded("2");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P so that save takes the permission-and-file path. The finally
        // block restores it, so later tests see the real value even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            click(viewer.saveButton);
            // The viewer asks for storage permission with request code 200; the test then delivers
            // the grant itself by calling onRequestPermissionsResult.
            assertEquals(200, shadowOf(viewer).getLastRequestedPermission().requestCode);
            viewer.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(new File(viewer.savedPath).length() > 0);
        assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperOnHomeLockOrBoth() throws Exception {
        ImageViewerPortII viewer = openLoaded("2");
        WallpaperManager manager = WallpaperManager.getInstance(viewer);
        // For each list choice, expected holds {home changed, lock changed}: item 0 is home, item
        // 1 is lock and item 2 is both.
        boolean[][] expected = {{true, false}, {false, true}, {true, true}};
        for (int choice = 0; choice < 3; choice++) {
            // Bitmaps are read before each choice and compared by reference afterwards, so each
            // round is measured against the state the previous round left.
            Bitmap home = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
            Bitmap lock = shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK);
            // Clearing the recorded dialogs makes the wait below end only on the rate prompt
            // raised by this choice.
            ShadowAlertDialog.reset();
            click(viewer.setWallpaperButton);
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Home and Lock Screen", dialog.getListView().getAdapter().getItem(2));
            dialog.getListView().performItemClick(null, choice, choice);
            // Setting the wallpaper finishes after the click returns; the rate prompt appearing
            // marks that it is done.
            Harness.waitUntil("the wallpaper to be set", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
            assertEquals("Rate This App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(expected[choice][0], home != shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
            assertEquals(expected[choice][1], lock != shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));
        }
    }

    @Test
    public void interstitialLoadsAndShowsOnLikeSaveOrBack() throws Exception {
        for (int action = 0; action < 3; action++) {
            // With threshold 0, opening the viewer is enough to turn interstitials on, as
            // adCounterLimits shows, so each round loads one.
            AdCounter.threshold = 0;
            ImageViewerPortII viewer = openLoaded("2");
            FrameLayout container = viewer.findViewById(R.id.ad_container);
            // The banner is the first child of ad_container, and AdView.loadAd sets its text to
            // Test Ad.
            assertEquals("Test Ad", ((AdView) container.getChildAt(0)).getText().toString());
            // InterstitialAd.load answers through a post to the main looper, which has run by the
            // time openLoaded's wait ends.
            assertNotNull(viewer.interstitialAd);
            // With both counts at 2, the results show which counts each action clears. Like clears
            // likeCount and leaves saveCount at 2, save does the reverse, and back clears both.
            // Every action clears sessionCount and draws a new threshold.
            AdCounter.likeCount = AdCounter.saveCount = 2;
            if (action == 0) click(viewer.likeButton);
            if (action == 1) click(viewer.saveButton);
            if (action == 2) viewer.onBackPressed();
            assertNull(viewer.interstitialAd);
            assertEquals(0, AdCounter.sessionCount);
            assertEquals(action == 1 ? 2 : 0, AdCounter.likeCount);
            assertEquals(action == 0 ? 2 : 0, AdCounter.saveCount);
            assertTrue(AdCounter.threshold >= 3 && AdCounter.threshold <= 6);
            // The ad is shown and dismissed at once, and only the back action then finishes the
            // viewer.
            assertEquals(action == 2, viewer.isFinishing());
        }
    }

    @Test
    public void backAsksToRateAfterSixViews() throws Exception {
        disableInterstitials();
        LikePreferences prefs = new LikePreferences(RuntimeEnvironment.getApplication());
        // Five stored views plus this open make six big wall views. Back then asks to rate, resets
        // the count to 0 and keeps the viewer open.
        prefs.setBigWallViews(5);
        ImageViewerPortII viewer = openLoaded("2");
        assertNull(viewer.interstitialAd);
        viewer.onBackPressed();
        assertEquals("Rate This App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, prefs.getBigWallViews());
        assertFalse(viewer.isFinishing());
        backAsksOnWallViewsThenFinishes(viewer, prefs);
    }

    /** Back with six wall views asks to rate and resets them; with none left it finishes. */
    static void backAsksOnWallViewsThenFinishes(android.app.Activity viewer, LikePreferences prefs) {
        // Wall views are a separate counter: six of them raise the rate prompt on back and reset
        // to 0. The next back, with nothing left to prompt for, finishes the activity.
        prefs.setWallViews(6);
        ShadowAlertDialog.reset();
        viewer.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, prefs.getWallViews());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void adCounterLimits() {
        AdCounter.threshold = 0;
        // Threshold 0 is already reached by a session count of 0, so interstitials are on.
        assertTrue(AdCounter.isEnabled());
        AdCounter.resetCounts();
        // resetCounts draws a new threshold from 3 to 6 inclusive and zeroes sessionCount, so
        // interstitials turn off until sessionCount reaches it.
        assertTrue(AdCounter.threshold >= 3 && AdCounter.threshold <= 6);
        assertFalse(AdCounter.isEnabled());
        AdCounter.sessionCount = AdCounter.threshold;
        assertTrue(AdCounter.isEnabled());
        AdCounter.resetCounts();
        // A likeCount of 3, and on its own a saveCount of 3, turns interstitials on even while
        // sessionCount is below the threshold.
        AdCounter.likeCount = 3;
        assertTrue(AdCounter.isEnabled());
        AdCounter.likeCount = 0;
        AdCounter.saveCount = 3;
        assertTrue(AdCounter.isEnabled());
    }
}
