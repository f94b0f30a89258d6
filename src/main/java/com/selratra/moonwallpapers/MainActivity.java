/*
 * Main screen of the app: onCreate builds a toolbar and a five-page tabbed pager, starts the ads
 * SDK after a 500 ms delay, and shows an exit-only dialog when the network check returns 0. Back
 * presses go through showRateDialog until the stored rating status is "Never" or "Rated". The
 * dialog's Exit button counts refusals in the "Not_Rated_Count" preference and switches the status
 * to "Never" once that count has reached 3. The options menu offers exit, rate and share, and both
 * rate paths mark the status "Rated" before opening playStoreUrl.
 */
package com.selratra.moonwallpapers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.gallery.EditorsChoiceFragment;
import app.gallery.FavoritesFragment;
import app.gallery.LikePreferences;
import app.gallery.LikeSyncHelper;
import app.gallery.PopularFragment;
import app.gallery.RandomFragment;
import app.gallery.WallpaperGridFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity{

    /**
     * Used only in onCreate, where a getNetworkType result of 0 brings up the no-internet dialog.
     */
    public LikeSyncHelper connectivityChecker;
    /**
     * Shared by the back handler and both rating dialog buttons: it holds the rating status read
     * in onBackPressed and the preferences where the Exit button stores its refusal count.
     */
    public LikePreferences ratingPrefs;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Toolbar toolbar;

    /**
     * This one link feeds the share text and both store-opening paths, so changing it here changes
     * all three.
     */
    public String playStoreUrl = "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the ads SDK shortly after startup
        Handler handler = new Handler();
        // The runnable is posted to a Handler for the thread running onCreate, so the SDK starts
        // 500 ms later on that thread, after the layout and tabs below are set up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Context context = getBaseContext();
                OnInitializationCompleteListener isAdsInitializedListener = new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                };

                // The completion listener is empty, so nothing on this screen waits for the SDK to
                // finish starting.
                MobileAds.initialize(context, isAdsInitializedListener);
            }
        }, 500);

        ratingPrefs = new LikePreferences(getBaseContext());
        connectivityChecker = new LikeSyncHelper();

        if (connectivityChecker.getNetworkType(getBaseContext()) == 0) {
            // Showing a dialog needs a live window, so the dialog is skipped when the activity is
            // already finishing.
            if (!isFinishing()) {
                showNoInternetDialog();
            }
        }

        toolbar = this.findViewById(R.id.toolbars);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is only usable after setSupportActionBar above; hiding the title
        // leaves the toolbar showing menu items without the label.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewPager = findViewById(R.id.viewpagers);
        // Pages and titles are added in matching order, so index n of each list belongs to the
        // same tab. They are all added before setAdapter, which is when the pager first reads the
        // count.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.fragments.add(new PopularFragment());
        pagerAdapter.fragmentTitles.add("Popular");
        pagerAdapter.fragments.add(new WallpaperGridFragment());
        pagerAdapter.fragmentTitles.add("Recent");
        pagerAdapter.fragments.add(new EditorsChoiceFragment());
        pagerAdapter.fragmentTitles.add("Editor's Choice");
        pagerAdapter.fragments.add(new RandomFragment());
        pagerAdapter.fragmentTitles.add("Random");
        pagerAdapter.fragments.add(new FavoritesFragment());
        pagerAdapter.fragmentTitles.add("Favorites");
        viewPager.setAdapter(pagerAdapter);
        // Index 1 is the second page added, so the screen opens on "Recent" with "Popular" to its
        // left.
        viewPager.setCurrentItem(1);
        tabLayout = findViewById(R.id.tabz);
        // Tab labels come from the adapter's getPageTitle, which is why each page needs a title
        // entry.
        tabLayout.setupWithViewPager(viewPager);

    }


    public void shareApp() {
        try {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String shareBody = "\n10000 Moon Wallpapers. Amazing collection of moon and night wallpapers ..." + "\n\n" + playStoreUrl;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "10000 Moon Wallpapers");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Any exception while building or launching the chooser is caught and dropped, so a
            // failed share leaves the screen as it was.
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        } catch (Exception e) {
        }
    }

    public void showNoInternetDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle("No Internet");
        alertDialogBuilder.setMessage("Sorry no Internet connection found!");
        alertDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit is the only button, so the user cannot dismiss the dialog and carry on
                // offline; choosing it closes the activity.
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showRateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle("Rate This App");
        alertDialogBuilder.setMessage("If you enjoy the app, please take a moment to rate us.");
        alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A missing key counts as 0. Worked example: the stored count goes 0→1, 1→2 and
                // 2→3 on the first three Exits. On the fourth, 3 is not below 3, so the status
                // becomes "Never" and later back presses finish at once.
                if (ratingPrefs.prefs.contains("Not_Rated_Count")) {
                    ratingPrefs.notRatedCount = ratingPrefs.prefs.getInt("Not_Rated_Count", 0);
                } else {
                    ratingPrefs.notRatedCount = 0;
                }
                if (ratingPrefs.notRatedCount < 3) {
                    if (ratingPrefs.prefs.contains("Not_Rated_Count")) {
                        ratingPrefs.notRatedCount = ratingPrefs.prefs.getInt("Not_Rated_Count", 0);
                    } else {
                        ratingPrefs.notRatedCount = 0;
                    }
                    ratingPrefs.notRatedCount++;
                    SharedPreferences.Editor editor = ratingPrefs.prefs.edit();
                    editor.putInt("Not_Rated_Count", ratingPrefs.notRatedCount);
                    // commit writes synchronously, so the new count is stored before finish closes
                    // the activity below.
                    editor.commit();
                } else {
                    ratingPrefs.setRatingStatus("Never");
                }
                dialog.dismiss();
                // Exit both records the refusal and closes the activity, completing the back press
                // that opened the dialog.
                finish();
            }
        });

        alertDialogBuilder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The status is recorded before the store is opened, so later back presses no
                // longer show the dialog, whether or not the link opens.
                ratingPrefs.setRatingStatus("Rated");
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException anfe) {
                    // A chooser always opens; with no app for the link it tells the user so.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)), null));
                }
                // Only the dialog closes; the activity stays open behind the store page.
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Only these two statuses skip the dialog; any other value shows it instead of finishing.
        // The base back handling is never called, so this method alone decides whether the screen
        // closes.
        if (ratingPrefs.getRatingStatus().equals("Never") || ratingPrefs.getRatingStatus().equals("Rated")) {
            finish();
        } else {
            showRateDialog();
        }
    }

    //options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //options menu events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_exit:
                finish();
                return true;

            case R.id.rate_us:
                // These are the same steps as the dialog's Rate button, so rating from the menu
                // also stops later back presses from asking again.
                ratingPrefs.setRatingStatus("Rated");
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException anfe) {
                    // A chooser always opens; with no app for the link it tells the user so.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)), null));
                }
                return true;

            case R.id.share_app:
                shareApp();
                return true;

            default:
                // Ids not handled here fall through to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adapter keeps pages in two parallel lists filled by onCreate. getCount uses only the
     * fragment list, so a title list shorter than it would fail in getPageTitle.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> fragmentTitles = new ArrayList<>();
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super (fragmentManager);
        }
        // Number of pages
        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in onCreate, so each position always maps to the same
            // fragment object.
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.fragmentTitles.get(position);
        }
    }
}
