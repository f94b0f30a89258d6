/*
 * Drives ImageViewerPort, opened through Robolectric with an intent carrying id, host, category,
 * url and dimensions. The tests follow how those extras become the image url, file name and load
 * size. They also cover loading from the network with retries, reading a saved copy from storage,
 * the storage permission before Q, the expanding button menu, the favourite toggle, sharing
 * through the file provider, setting the wallpaper only once the image is ready, and the rate
 * prompt after six views. Work that reaches the server is judged by a row moving up the popular id
 * list from ViewerTest.popular.
 */
package com.selratra.moonwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.gallery.LikePreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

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

/** The older viewer ImageViewerPort, started by an intent with the same extras as viewer II. */
@RunWith(RobolectricTestRunner.class)
public class PortViewerTest {

    @Before
    public void setUp() {
        Harness.resetProcessState();
    }

    static ImageViewerPort open(Intent intent) {
        // setup runs create, start and resume, so the viewer has already begun its load when it is
        // returned.
        return Robolectric.buildActivity(ImageViewerPort.class, intent).setup().get();
    }

    static Intent intent(String host, String category, String url, String dimensions) {
        // The id is fixed at "2", and the other extras choose how the viewer builds its url, file
        // name and size.
        return new Intent(RuntimeEnvironment.getApplication(), ImageViewerPort.class).putExtra("id", "2")
                .putExtra("host", host).putExtra("category", category).putExtra("url", url).putExtra("dimensions", dimensions);
    }

    static ImageViewerPort openLoaded(String id) throws Exception {
        ImageViewerPort viewer = open(ViewerTest.cellIntent(ImageViewerPort.class, id));
        // imageLoaded turns true once the bitmap is in. The load finishes off the main thread, so
        // the looper is idled until then.
        Harness.waitUntil("the wallpaper", () -> viewer.imageLoaded);
        return viewer;
    }

    /** The least popular row whose url is an image key (IG, FL): this viewer builds DO paths from a name. */
    static String lastByKey(List<String> popular) {
        // Walks back from the end of the list with no lower bound, so the list must hold at least
        // one id other than 1, 4, 7 and 10, which are skipped.
        for (int i = popular.size() - 1; ; i--) {
            if (!List.of("1", "4", "7", "10").contains(popular.get(i))) return popular.get(i);
        }
    }

    static int icon(ImageViewerPort viewer) {
        // The resource the like button's drawable was created from, compared against expected
        // drawable ids.
        return shadowOf(viewer.likeButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void urlFileNameAndLoadSizeFollowTheExtras() {
        // With no network, the viewer still derives the url, file name and sizes from the extras,
        // which is all this test reads.
        ViewerTest.offline();
        ImageViewerPort fullMoon = open(intent("DO", "Full Moon", "1", "720x1280"));
        // For DO, the category's space becomes an underscore in both the folder and the name.
        // Category "Full Moon" with url "1" gives Full_Moon/Thumbs/Full_Moon_Wallpaper_1.jpg.
        assertEquals("https://images.wallpaper-cdn.example/10K_Moon_Wall/Full_Moon/Thumbs/Full_Moon_Wallpaper_1.jpg", fullMoon.imageUrl);
        assertEquals("Full_Moon_Wallpaper_1.jpg", fullMoon.fileName);
        ImageViewerPort imgur = open(intent("IG", "Night Sky", "a b", "200x300"));
        // For IG, the key is percent-encoded, so "a b" becomes a%20b. The file name is the encoded
        // key plus .jpg, and here width and height come straight from the 200x300 extra.
        assertEquals("https://i.imgur.com/a%20b.jpg", imgur.imageUrl);
        assertEquals("a%20b.jpg", imgur.fileName);
        assertEquals(200, imgur.scaledWidth);
        assertEquals(300, imgur.screenHeight);
        ImageViewerPort flickr = open(intent("FL", "Crescent", "51234567890_4f1a2b3c4d", "1080x2400"));
        // For FL, _o_d.jpg is appended to the key under a fixed folder path, and the file name is
        // that last segment.
        assertEquals("https://live.staticflickr.com/65535/51234567890_4f1a2b3c4d_o_d.jpg", flickr.imageUrl);
        assertEquals("51234567890_4f1a2b3c4d_o_d.jpg", flickr.fileName);
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        assertEquals(height, flickr.screenHeight);
        // Here the height is the display's, and the width keeps the 1080:2400 ratio. For example,
        // a 1920-pixel height gives 1920 * 1080 / 2400 = 864.
        assertEquals((int) (height * 1080 / 2400.0), flickr.scaledWidth);
    }

    @Test
    public void loadsFromTheNetworkAndCountsTheDownload() throws Exception {
        List<String> before = ViewerTest.popular();
        String id = lastByKey(before);
        ImageViewerPort viewer = openLoaded(id);
        // The shown drawable wraps the very bitmap the viewer keeps, the progress bar is hidden,
        // and one big-wall view has been counted.
        assertSame(viewer.bitmap, ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, viewer.progressBar.getVisibility());
        assertEquals(1, viewer.prefsHelper.getBigWallViews());
        // The download counts on the server once the row has moved up the popular list.
        Harness.waitUntil("the download count", () -> ViewerTest.popular().indexOf(id) < before.indexOf(id));
    }

    @Test
    public void failedLoadIsTriedThreeTimesThenToasts() {
        ImageViewerPort viewer = open(intent("IG", "Night Sky", "noSuchKey", "1080x1920"));
        // With a key that has no image, every attempt fails. The wait ends once retryCount passes
        // 3, and by then the failure toast is shown, nothing is loaded and the bar is hidden.
        Harness.waitUntil("three attempts", () -> viewer.retryCount > 3);
        assertEquals("Failed To Load Wallpaper. Please Try Again.", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.imageLoaded);
        assertEquals(View.INVISIBLE, viewer.progressBar.getVisibility());
    }

    @Test
    public void savedCopyIsShownFromStorageElseOfflineSaysNoInternet() throws Exception {
        // Saving writes the loaded image to the gallery. Opened offline, the same id is read from
        // storage with no dialog, while id 5, never saved, gets the No Internet dialog.
        ViewerTest.click(openLoaded("2").saveButton);
        assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast());
        ViewerTest.offline();
        ImageViewerPort stored = open(ViewerTest.cellIntent(ImageViewerPort.class, "2"));
        assertTrue(stored.imageLoaded);
        assertNotNull(stored.bitmap);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ImageViewerPort other = open(ViewerTest.cellIntent(ImageViewerPort.class, "5"));
        assertFalse(other.imageLoaded);
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A finger's tap where the view stands on the screen, dispatched through the window. */
    static void tap(View view) {
        // The touch lands at the view's centre in window coordinates and goes through the root
        // view. Unlike performClick, it reaches the view only if each parent routes it there,
        // which depends on the view's visibility and animation.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down and up share one time, a zero-length press that the view handles as a click.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedEntryThatCannotBeReadIsLoadedFromTheNetwork() throws Exception {
        // An entry under the name the viewer looks for, whose file was never written
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "aQ3kT9x.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/10000 Moon Wallpapers");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The stored entry has no readable file, so the bitmap the viewer ends with must come over
        // the network.
        ImageViewerPort viewer = openLoaded("2");
        assertNotNull(viewer.bitmap);
    }

    @Test
    public void setWallpaperBeforeQWaitsForTheStoredCopyToBeRead() throws Exception {
        // A copy saved before Q, under the name the viewer takes from the url
        File stored = new File(Environment.getExternalStorageDirectory(), "Pictures/10000 Moon Wallpapers/aQ3kT9x.jpg");
        stored.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // SDK_INT is set to P so the viewer takes the pre-Q storage path. The finally block
        // restores it so later tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ImageViewerPort viewer = open(ViewerTest.cellIntent(ImageViewerPort.class, "2"));
            // Before Q, the viewer asks for storage permission at start with request code 400.
            assertEquals(400, shadowOf(viewer).getLastRequestedPermission().requestCode);
            ViewerTest.click(viewer.setWallpaperButton);
            // Without the permission the stored copy is not read, so the set-wallpaper tap opens
            // no dialog. Granting it and delivering the result loads the copy, and the next tap
            // opens the target dialog.
            assertNull(ShadowDialog.getLatestDialog());
            shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            viewer.onRequestPermissionsResult(400, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertTrue(viewer.imageLoaded);
            ViewerTest.click(viewer.setWallpaperButton);
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void moreButtonExpandsAndCollapsesTheMenu() throws Exception {
        // Liked before opening, so the like button starts in its liked state.
        new LikePreferences(RuntimeEnvironment.getApplication()).addLikedId("2");
        ImageViewerPort viewer = openLoaded("2");
        assertEquals(2131165284, icon(viewer));
        // likeText is blanked here, so the later "Remove From Favorites" can only come from the
        // expand step writing the label.
        viewer.likeText.setText("");
        // Collapsed at the start: a parent draws an invisible child only while it has an animation
        for (View view : new View[]{viewer.saveButton, viewer.shareButton, viewer.likeButton, viewer.setWallpaperButton,
                viewer.saveCardView, viewer.shareCardView, viewer.likeCardView, viewer.setWallCardView}) {
            assertEquals(View.INVISIBLE, view.getVisibility());
            assertNull(view.getAnimation());
        }
        // The collapsed save button is invisible with no animation, so the window's tap never
        // reaches it and no toast appears.
        tap(viewer.saveButton);
        assertEquals(0, ShadowToast.shownToastCount());
        // Expanding makes the four buttons clickable, runs fabOpenAnim on the cards and relabels
        // the like text. Collapsing makes them unclickable and runs fabCloseAnim on the labels.
        ViewerTest.click(viewer.moreButton);
        assertTrue(viewer.buttonsExpanded);
        tap(viewer.saveButton);
        assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast());
        for (View button : new View[]{viewer.saveButton, viewer.shareButton, viewer.likeButton, viewer.setWallpaperButton}) {
            assertTrue(button.isClickable());
        }
        assertSame(viewer.fabOpenAnim, viewer.likeCardView.getAnimation());
        assertEquals("Remove From Favorites", viewer.likeText.getText().toString());
        ViewerTest.click(viewer.moreButton);
        assertFalse(viewer.buttonsExpanded);
        for (View button : new View[]{viewer.saveButton, viewer.shareButton, viewer.likeButton, viewer.setWallpaperButton}) {
            assertFalse(button.isClickable());
        }
        assertSame(viewer.fabCloseAnim, viewer.saveText.getAnimation());
    }

    @Test
    public void favouriteToggleCountsSendsAndRelabels() throws Exception {
        List<String> before = ViewerTest.popular();
        String id = lastByKey(before);
        ImageViewerPort viewer = openLoaded(id);
        // A click stores the like, counts it, switches the icon and label, and sends the like to
        // the server. The second click removes the stored like and turns the label back.
        ViewerTest.click(viewer.likeButton);
        assertTrue(viewer.prefsHelper.isLiked(id));
        assertEquals(1, viewer.prefsHelper.getLikes());
        assertEquals(2131165284, icon(viewer));
        assertEquals("Remove From Favorites", viewer.likeText.getText().toString());
        Harness.waitUntil("the like count", () -> ViewerTest.popular().indexOf(id) < before.indexOf(id));
        ViewerTest.click(viewer.likeButton);
        assertFalse(viewer.prefsHelper.isLiked(id));
        assertEquals(2131165283, icon(viewer));
        assertEquals("Add To Favorites", viewer.likeText.getText().toString());
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        ImageViewerPort viewer = openLoaded("2");
        ViewerTest.click(viewer.shareButton);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The file travels as EXTRA_STREAM of the send intent wrapped in the chooser, and its
        // uri's authority must be the app's FileProvider.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selratra.moonwallpapers.provider", stream.getAuthority());
    }

    @Test
    public void setWallpaperWaitsForTheImage() throws Exception {
        // The viewer loads through Glide's application-wide requests, held back until the tap
        RequestManager glide = Glide.with(RuntimeEnvironment.getApplication());
        // Pausing the application's Glide requests keeps the image from loading, so the tap below
        // finds it not ready.
        glide.pauseRequests();
        ImageViewerPort viewer;
        try {
            viewer = open(ViewerTest.cellIntent(ImageViewerPort.class, "11"));
            ShadowDialog.reset();
            ViewerTest.click(viewer.setWallpaperButton);
            // The early tap is only remembered in pendingSetWallpaper and opens no dialog.
            // Resuming Glide in finally lets the load finish, and the remembered tap then opens
            // the target dialog.
            assertTrue(viewer.pendingSetWallpaper);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            glide.resumeRequests();
        }
        Harness.waitUntil("the target dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(viewer.pendingSetWallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog.reset();
        // Item 0 of the target list sets the system wallpaper only: the manager ends with a system
        // bitmap and no lock bitmap, followed by the success toast and the rate dialog.
        dialog.getListView().performItemClick(null, 0, 0);
        Harness.waitUntil("the wallpaper to be set", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Rate This App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        WallpaperManager manager = WallpaperManager.getInstance(viewer);
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void backAsksToRateAfterSixViews() throws Exception {
        LikePreferences prefs = new LikePreferences(RuntimeEnvironment.getApplication());
        // Five views are stored, so opening one more makes six. Back then shows the rate dialog,
        // resets the count to 0 and does not finish.
        prefs.setBigWallViews(5);
        ImageViewerPort viewer = openLoaded("2");
        viewer.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, prefs.getBigWallViews());
        assertFalse(viewer.isFinishing());
        ViewerTest.backAsksOnWallViewsThenFinishes(viewer, prefs);
    }
}
