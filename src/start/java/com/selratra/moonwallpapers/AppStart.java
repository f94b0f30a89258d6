/*
 * Drives the whole app once under Robolectric with native graphics and reports what it shows. The
 * test starts MainActivity and takes the fragment of the current ViewPager page. It waits first
 * for that tab to settle, then for every visible thumbnail to hold its real bitmap. It then prints
 * each tab title with its wallpaper count, draws the window's decor view into a bitmap and writes
 * it as a PNG.
 */
package com.selratra.moonwallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here: Robolectric, the host, launches MainActivity against the wallpaper
 * server stand-in, waits until the shown tab has loaded, prints the tab titles with how many
 * wallpapers each loaded tab shows, and writes a screenshot to target/screenshot.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.TabPagerAdapter pages = (MainActivity.TabPagerAdapter) activity.viewPager.getAdapter();
        Fragment shown = pages.fragments.get(activity.viewPager.getCurrentItem());
        // The shown tab counts as settled either way: an adapter on the grid means the list
        // loaded, and a visible failed_text means the load failed. grid() stays null until the
        // fragment has made its view.
        Harness.waitUntil("the shown tab", () -> grid(shown) != null
                && (grid(shown).getAdapter() != null || shown.getView().findViewById(R.id.failed_text).getVisibility() == View.VISIBLE));
        Harness.waitUntil("the thumbnails", () -> {
            GridView grid = grid(shown);
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView image = grid.getChildAt(i).findViewById(R.id.item_image);
                // A cell is done only when its drawable is a BitmapDrawable whose bitmap is not 48
                // pixels wide, so a 48-wide bitmap still counts as not loaded. A grid with no
                // children passes at once.
                if (!(image.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48) return false;
            }
            return true;
        });
        for (int i = 0; i < pages.getCount(); i++) {
            GridView grid = grid(pages.fragments.get(i));
            // A tab whose fragment has no view yet prints "not loaded", and a grid without an
            // adapter prints 0 wallpapers.
            String count = grid == null ? "not loaded"
                    : (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " wallpapers";
            System.out.println(pages.getPageTitle(i) + ": " + count);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window
        // as it stands now.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Returns null until the fragment has created its view, so every caller checks for null before
     * using the grid.
     */
    static GridView grid(Fragment fragment) {
        return fragment.getView() == null ? null : fragment.getView().findViewById(R.id.gridview);
    }
}
