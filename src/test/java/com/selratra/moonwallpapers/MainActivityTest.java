/*
 * Checks MainActivity itself: the five tab titles with Recent selected at start, the No Internet
 * dialog when no network is active, the options menu's rate, share and exit items, and the
 * rate-this-app flow on back. Rating state lives in shared preferences through LikePreferences, so
 * the tests read it back from there. Once the status is "Rated" or "Never", back no longer
 * prompts. The last test checks that the ads library starts only after half a second.
 */
package com.selratra.moonwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.ActionBar;

import app.gallery.LikePreferences;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String STORE = "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers";

    @Before
    public void setUp() {
        Harness.resetProcessState();
    }

    static void idle() {
        // Runs the work that clicks post to the main thread, so dialog results are in place before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static SharedPreferences prefs() {
        // The raw preferences behind LikePreferences give access to keys it has no getter for,
        // such as Not_Rated_Count.
        return new LikePreferences(RuntimeEnvironment.getApplication()).prefs;
    }

    @Test
    public void showsFiveTabsAndOpensOnRecent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabz);
        String[] titles = {"Popular", "Recent", "Editor's Choice", "Random", "Favorites"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // Recent, at index 1, is selected at start, and the action bar's show-title bit is
        // cleared.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void offlineStartShowsNoInternetAndExitFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity find no connection when it starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        // The tabs are still built behind the dialog, and its positive button finishes the
        // activity.
        assertNotNull(activity.findViewById(R.id.tabz));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuExitRateAndShare() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Rate us stores Rated and then starts a view intent for the store page.
        shadowOf(activity).clickMenuItem(R.id.rate_us);
        assertEquals("Rated", activity.ratingPrefs.getRatingStatus());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        shadowOf(activity).clickMenuItem(R.id.share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("10000 Moon Wallpapers", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesOnceRatedElseAsksToRate() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // While unrated, back shows the rate dialog instead of finishing. After Rated, a second
        // back finishes.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate This App", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rated", activity.ratingPrefs.getRatingStatus());
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogExitCountsThreeTimesThenNever() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each negative press adds one to Not_Rated_Count and finishes the activity while the
        // status stays No. The fourth press stores Never, after which back shows no dialog.
        for (int press = 1; press <= 3; press++) {
            activity.onBackPressed();
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(press, prefs().getInt("Not_Rated_Count", 0));
            assertEquals("No", activity.ratingPrefs.getRatingStatus());
            assertTrue(activity.isFinishing());
        }
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Never", activity.ratingPrefs.getRatingStatus());
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsStartHalfASecondAfterStart() throws Exception {
        // Clearing the static status field of MobileAds makes getInitializationStatus null again,
        // even if an earlier test in this process started ads.
        Field status = MobileAds.class.getDeclaredField("status");
        status.setAccessible(true);
        status.set(null, null);
        long start = SystemClock.uptimeMillis();
        Robolectric.setupActivity(MainActivity.class);
        // Starting takes a few frames of the host's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 499 - SystemClock.uptimeMillis()));
        assertNull(MobileAds.getInitializationStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(MobileAds.getInitializationStatus());
    }
}
