/*
 * Shows one wallpaper full screen and lets the user like, share, save or set it. onCreate reads
 * the id, host, url and dimensions from the launching Intent, binds the buttons, adds the banner
 * and, when AdCounter allows, an interstitial, then loads a screen-sized bitmap with Glide unless
 * networkState is 0. The bitmap in wallpaperBitmap and the loaded flag are the state every button
 * depends on; save, share and set wallpaper all read that one bitmap. Like and download counts are
 * posted to a backend through Volley, and local counters in viewTracker and AdCounter decide when
 * the rate dialog or an interstitial appears.
 */
package com.selratra.moonwallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.gallery.AdCounter;
import app.gallery.InterstitialCallback;
import app.gallery.LikePreferences;
import app.gallery.LikeSyncHelper;
import app.gallery.MediaScanCallback;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener so that a single onClick handles all four buttons, told apart by
 * view id.
 */
public class ImageViewerPortII extends AppCompatActivity implements View.OnClickListener {

    public AdView bannerAd;
    public FrameLayout adContainer;
    /**
     * Null until a load succeeds and again after a failed one; every place that shows it checks it
     * for null together with AdCounter.isEnabled().
     */
    public InterstitialAd interstitialAd;
    
    public FloatingActionButton saveButton;
    public FloatingActionButton shareButton;
    public FloatingActionButton likeButton;
    public FloatingActionButton setWallpaperButton;

    public ImageView imageView;

    public ProgressBar progressBar;
    /**
     * Set only in onResourceReady; share, save and set wallpaper all compress this same bitmap to
     * JPEG at quality 100.
     */
    public Bitmap wallpaperBitmap;

    /**
     * Replaced in readIntentExtras by Moon_Wall_ plus the id, so id 42 gives Moon_Wall_42, the
     * name used for saved files and the MediaStore display name.
     */
    public String fileName;
    /**
     * Width and height text from the Intent, such as 3000x6000; readIntentExtras splits it on x to
     * size the Glide load.
     */
    public String dimensions;

    public Intent intent;
    /**
     * Supplies the network type in bindViews and sends likes in onClick.
     */
    public LikeSyncHelper likeStore;
    /**
     * Holds the persisted liked ids, the view counters and the rating status.
     */
    public LikePreferences viewTracker;

    public String imageUrl;
    public String wallpaperId;
    /**
     * Absolute path handed to the media scanner after a save below Android Q; it names the same
     * folder and file name that the save writes.
     */
    public String savedPath;

    /**
     * Comes from likeStore.getNetworkType and is read only once, in bindViews; onCreate and
     * onClick treat 0 as offline.
     */
    public int networkState;
    /**
     * Counts Glide attempts starting at 1; onClick uses loadAttempts > 3 to allow a manual reload
     * once the automatic retries are spent.
     */
    public int loadAttempts = 1;

    /**
     * Selects how imageUrl is built: IG and FL turn an image key into a full URL, and any other
     * value leaves the url extra as given.
     */
    public String host = "";

    /**
     * Starts as the screen height in pixels and is replaced by the image height when the image is
     * no taller than the screen; it is the height passed to Glide's override.
     */
    public int targetHeight = 0;
    /**
     * Holds targetHeight times aspectRatio, which readIntentExtras truncates into loadWidth.
     */
    public double scaledHeight;
    /**
     * imageWidth divided by imageHeight; it stays 0 when the image is no taller than the screen.
     */
    public double aspectRatio = 0;

    /**
     * Width passed to Glide's override, paired with targetHeight so that the request keeps the
     * image's proportions.
     */
    public int loadWidth = 0;

    /**
     * Parsed from dimensions and kept as doubles so that the ratio division is not integer
     * division.
     */
    public double imageHeight;
    public double imageWidth;

    /**
     * Both endpoints receive a POST carrying the wallpaper id, sent by the two StringRequest
     * fields at the end of the class.
     */
    public String likeUrl = "http://backend.example/10K_Moon_Wall/10k_moon_like_increment.php";
    public String downloadUrl = "http://backend.example/10K_Moon_Wall/10k_moon_download_increment.php";
    /**
     * Opened from the Sure button of the rate dialog.
     */
    public String storeUrl = "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_port_v2);

        // Order matters: readIntentExtras sets wallpaperId, which bindViews needs to restore the
        // like state, and bindViews finds adContainer, which initBannerAd adds the banner to.
        readIntentExtras();
        bindViews();
        initBannerAd();

        AdRequest.Builder adRequest = new AdRequest.Builder();

        AdRequest request = adRequest.build();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Adaptive banners take their width in dp, so the pixel width is divided by density; for
        // example, 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (adWidthPixels / density);
        // The anchored adaptive size for the current orientation chooses a banner height for that
        // width, and the size has to be set on the AdView before loadAd.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getBaseContext(), adWidth);

        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(request);

        //If no Internet show dialog for loading images. If Internet is available, load image directly

        if (networkState == 0) {
            showNoInternetDialog();
        } else {
            loadWallpaper();
        }

	}

	/**
	 * Runs setWallpaper off the UI thread and shows toasts on the UI thread before and after; as a
	 * raw AsyncTask, doInBackground takes and returns plain Object.
	 */
	@SuppressWarnings("rawtypes")
	public class SetWallpaperTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Toasts appear only while the activity is not finishing, because the task can still
            // be running after the screen closes.
            if (getApplicationContext() != null && !ImageViewerPortII.this.isFinishing()) {
                Toast.makeText(getApplicationContext(), "Please Wait! Setting wallpaper is in progress",
                        Toast.LENGTH_LONG).show();
            }
        }

        public SetWallpaperTask(Context c) {
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Reads wallpaperTarget, which showWallpaperDialog sets before it starts this task.
            setWallpaper();
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            if (getApplicationContext() != null && !ImageViewerPortII.this.isFinishing()) {
                Toast.makeText(getApplicationContext(), "Wallpaper set successfully",
                        Toast.LENGTH_SHORT).show();
            }

            // After each set, asks for a rating until the stored status becomes Rated.
            if (!viewTracker.getRatingStatus().equals("Rated") && getApplicationContext() != null && !ImageViewerPortII.this.isFinishing()) {
                showRateDialog();
            }
        }
    }

    /**
     * Counts this viewer as one session in AdCounter's static counters, adds a banner to
     * adContainer and, when AdCounter allows, starts loading an interstitial. It needs bindViews
     * to have run first, because adContainer is null before that.
     */
    public void initBannerAd() {
        //COUNT SESSIONS FOR INTERSTITIAL ADS.
        AdCounter.sessionCount++;

        // The banner is created in code rather than in the layout, so onCreate sets its size and
        // loads it afterwards.
        bannerAd = new AdView(getBaseContext());
        bannerAd.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(bannerAd);

        if (AdCounter.isEnabled()) {
            loadInterstitialAd();
        }
    }

    /**
     * Loading is asynchronous: interstitialAd stays null until onAdLoaded, so a press before then
     * takes the no-ad branch in onBackPressed and onClick.
     */
    public void loadInterstitialAd() {
        AdRequest.Builder adRequest = new AdRequest.Builder();

        AdRequest request = adRequest.build();
        InterstitialAd.load(ImageViewerPortII.this, getString(R.string.interstitial_ad_id), request, new ViewerListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new InterstitialCallback(this));
            }
        });
    }

    /**
     * The interstitial load callback; InterstitialCallback reaches the viewer through it.
     */
    public class ViewerListener extends InterstitialAdLoadCallback {
        /**
         * Captures the enclosing activity when the listener is constructed.
         */
        public final ImageViewerPortII viewer = ImageViewerPortII.this;
    }

    /**
     * Reads the launch extras, builds the image URL and the file names, then works out the pixel
     * size to request so that the bitmap fits the screen height without being scaled up.
     */
    public void readIntentExtras() {
        intent = getIntent();

        host = intent.getStringExtra("host");

        fileName = intent.getStringExtra("image_name");
        imageUrl = intent.getStringExtra("url");

        // Concatenating with an empty string turns a missing id extra into the text null rather
        // than a null reference.
        wallpaperId = "" + intent.getStringExtra("id");
        dimensions = intent.getStringExtra("dimensions");

        fileName = "Moon_Wall_" + wallpaperId;

        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + "/Pictures/10000 Moon Wallpapers/" + fileName;

        if (host.equals("IG")) {
            imageUrl = "https://i.imgur.com/" + imageUrl + ".jpg";
        } else if (host.equals("FL")) {
            imageUrl = "https://live.staticflickr.com/65535/" + imageUrl + "_o_d.jpg";
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        targetHeight = displaymetrics.heightPixels;
        int targetWidth = displaymetrics.widthPixels;

        // imageView is looked up again in bindViews; both lookups return the same view.
        imageView = (ImageView) findViewById(R.id.image);
        imageView.setDrawingCacheEnabled(true);

        // dimensions must contain an x with a part on each side; for example, 3000x6000 splits
        // into 3000 and 6000.
        String[] imageDimensions = dimensions.split("x");
        String width = imageDimensions[0];
        String height = imageDimensions[1];

        // Strips everything except digits and dots, so text such as 3000px becomes 3000 before
        // parsing.
        width = width.replaceAll("[^\\d.]", "");
        height = height.replaceAll("[^\\d.]", "");

        imageWidth = Integer.parseInt(width);
        imageHeight = Integer.parseInt(height);

        // Only images taller than the screen are scaled down. A 3000x6000 image on a 2400 px high
        // screen gives ratio 0.5, so Glide is asked for 1200 by 2400. A 1080x1920 image on that
        // screen is kept at 1080x1920, and targetHeight becomes 1920.
        if (targetHeight < imageHeight) {
            aspectRatio = imageWidth / imageHeight;
            scaledHeight = targetHeight * aspectRatio;
            loadWidth = (int) scaledHeight;
        } else {
            loadWidth = (int) imageWidth;
            targetHeight = (int) imageHeight;
        }

    }

    /**
     * Finds the views, routes all four buttons to this activity's onClick, creates the like and
     * preference helpers, reads the network type and shows the filled like icon when wallpaperId
     * is already among the liked ids.
     */
    public void bindViews() {

        imageView = (ImageView) findViewById(R.id.image);
        imageView.setDrawingCacheEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);

        adContainer = (FrameLayout) findViewById(R.id.ad_container);

        saveButton = (FloatingActionButton) findViewById(R.id.save_button);
        shareButton = (FloatingActionButton) findViewById(R.id.share_button);
        likeButton = (FloatingActionButton) findViewById(R.id.like_button);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.set_wallpaper_button);

        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        setWallpaperButton.setOnClickListener(this);

        likeStore = new LikeSyncHelper();
        viewTracker = new LikePreferences(getBaseContext());

        networkState = likeStore.getNetworkType(getBaseContext());

        // Needs wallpaperId, so readIntentExtras must run first.
        liked = viewTracker.isLiked(wallpaperId);

        if (liked) {
            likeButton.setImageResource(R.drawable.like_on);
        }
    }

    /**
     * Writes wallpaperBitmap to a JPEG named share.jpg and offers it through the system chooser as
     * a FileProvider content URI. From Android Q the file goes in the app's internal cache, before
     * Q in its external cache.
     */
    public void shareImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {

                File cachePath = new File(getCacheDir(), "imageview");
                // mkdirs creates the imageview folder on first use and just returns false when the
                // folder already exists.
                cachePath.mkdirs();
                FileOutputStream stream = new FileOutputStream(cachePath + "/share.jpg");

                wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            File imagePath = new File(getCacheDir(), "imageview");
            File newFile = new File(imagePath, "share.jpg");
            // The authority string must match the provider declared for this app; the file is
            // addressed through a content URI rather than by path so that another app can open it.
            Uri contentUri = FileProvider.getUriForFile(this, "com.selratra.moonwallpapers.provider", newFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI while it handles the intent.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // setType clears the data URI set above, so the image reaches the receiver through
                // EXTRA_STREAM.
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        } else {
            try {
                File imageFile = new File(getApplicationContext().getExternalCacheDir(), File.separator + "share.jpg");
                FileOutputStream fOut = new FileOutputStream(imageFile);

                // Only a live bitmap is written and shared; otherwise the file is left empty and
                // no chooser opens.
                if (wallpaperBitmap != null) {
                    if (!wallpaperBitmap.isRecycled()) {
                        wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        // Makes the file readable by everyone, on top of the URI read grant.
                        imageFile.setReadable(true, false);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), "com.selratra.moonwallpapers.provider", imageFile));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, "Share Image Via"));
                    }
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Starts the image download and posts the download counter. When a load fails, the image
     * is tried again, up to three attempts in total.
     */
    public void loadWallpaper() {

        // Shown on each attempt, retries included, and hidden on success or after the last
        // failure.
        progressBar.setVisibility(View.VISIBLE);

        // Each call, retries included, adds downloadRequest to a new queue, so every attempt posts
        // the id to the download endpoint.
        Volley.newRequestQueue(this).add(downloadRequest);

        // Glide.with on the application context ties the load to the application's lifecycle
        // rather than to this activity's.
        RequestBuilder<Bitmap> glideRequestBuilder = Glide.with(getApplicationContext()).asBitmap();
        glideRequestBuilder.load(imageUrl);

        // override asks Glide for exactly loadWidth by targetHeight pixels and centerCrop fills
        // that box; because readIntentExtras kept the image's proportions, the crop removes at
        // most the rounding remainder.
        glideRequestBuilder.override(loadWidth, targetHeight).centerCrop().into(new Target<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap source, Transition<? super Bitmap> transition) {

                if (source != null) {
                    if (!source.isRecycled()) {
                        // Keeps Glide's bitmap as the one that share, save and set wallpaper use.
                        wallpaperBitmap = source;

                        if (wallpaperBitmap != null) {
                            if (!wallpaperBitmap.isRecycled()) {
                                imageView.setImageBitmap(wallpaperBitmap);
                            }
                        }

                        progressBar.setVisibility(View.INVISIBLE);
                        // From here on, onClick lets every button act.
                        loaded = true;
                        // Each successful load adds one view; onBackPressed offers the rate dialog
                        // once this count reaches 6.
                        viewTracker.setBigWallViews(viewTracker.getBigWallViews() + 1);
                    }
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // loadAttempts starts at 1, so the retries run on the 2nd and 3rd attempt. After
                // that the progress bar is hidden and the toast is shown.
                loadAttempts += 1;

                if (loadAttempts <= 3) {

                    loadWallpaper();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), "Failed To Load Wallpaper. Please Try Again.", Toast.LENGTH_SHORT).show();
                }
            }

            // The remaining Target methods are left empty; only success and failure are handled.
            @Override
            public void onLoadStarted(Drawable placeholder) {

            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void setRequest(Request request) {

            }

            @Override
            public Request getRequest() {
                return null;
            }

            @Override
            public void getSize(SizeReadyCallback callback) {

            }

            @Override
            public void removeCallback(SizeReadyCallback callback) {

            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread. Home and Lock re-encode wallpaperBitmap to JPEG
     * in memory and pass the bytes to setStream with the matching flag, a null crop hint for the
     * whole image and allowBackup set to true. Both sets the bitmap directly, then writes the
     * lock-screen wallpaper the same way Lock does. A wallpaperTarget that matches none of the
     * three does nothing.
     */
    public void setWallpaper() {
        if (wallpaperTarget.equals("Home")) {

            // Compressing into a byte array gives setStream an InputStream without writing a file.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapData = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            try {
                WallpaperManager.getInstance(this).setStream(bs, null, true, WallpaperManager.FLAG_SYSTEM);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (wallpaperTarget.equals("Lock")) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapData = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            try {
                WallpaperManager.getInstance(this).setStream(bs, null, true, WallpaperManager.FLAG_LOCK);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (wallpaperTarget.equals("Both")) {
            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);

            try {
                if (wallpaperBitmap != null) {
                    if (!wallpaperBitmap.isRecycled()) {
                        // setBitmap takes the bitmap as it is, with no JPEG step.
                        myWallpaperManager.setBitmap(wallpaperBitmap);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapData = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            try {
                WallpaperManager.getInstance(this).setStream(bs, null, true, WallpaperManager.FLAG_LOCK);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into Pictures/10000 Moon Wallpapers. From Android Q it inserts a
     * MediaStore row and writes through the returned URI, which needs no storage permission;
     * earlier versions write the file directly and broadcast a media scan. IOException from
     * opening or closing the stream goes to the caller, and every caller in this class ignores it.
     */
    public final void saveBitmap(Bitmap bitmap) throws IOException {

        // A relative folder, Pictures/10000 Moon Wallpapers, used as RELATIVE_PATH from Q onward
        // and appended to the external storage directory before Q.
        String folder = Environment.DIRECTORY_PICTURES + File.separator + "10000 Moon Wallpapers";

        OutputStream fos;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // RELATIVE_PATH places the entry in that folder of the shared images collection, and
            // the returned URI is where the bytes are written.
            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            fos = getContentResolver().openOutputStream(imageUri);
        } else {
            // The file is savedPath, under external storage, which the scan below names.
            File file = new File(Environment.getExternalStorageDirectory(), folder + File.separator + fileName);
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(savedPath));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }

        Toast.makeText(getBaseContext(), "Saved in the Gallery", Toast.LENGTH_SHORT).show();

        try {
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            }
        } finally {
            // The finally block closes the stream even when compress throws, and also when the
            // bitmap was null or recycled and nothing was written.
            fos.close();
        }
    }

    /**
     * Lists the three targets and maps the tapped index to the wallpaperTarget string that
     * setWallpaper switches on, so index 2 gives Both, then starts SetWallpaperTask. Tapping an
     * item also closes the dialog.
     */
    public void showWallpaperDialog() {

        String[] options = new String[]{"Home Screen", "Lock Screen", "Home and Lock Screen"};

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ImageViewerPortII.this);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    wallpaperTarget = "Home";
                } else if (which == 1) {
                    wallpaperTarget = "Lock";
                } else if (which == 2) {
                    wallpaperTarget = "Both";
                }

                new SetWallpaperTask(getBaseContext()).execute();
            }
        };

        // Fills the list items and their click listener.
        builder.setItems(options, listener);
        builder.create().show();
    }

    /**
     * Only informs the user and starts no load. A later tap on set wallpaper shows it again for as
     * long as networkState stays 0, since networkState is read only once in bindViews.
     */
    public void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Internet");
        builder.setMessage("Unable to download wallpaper. Please check your Internet Connection.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!ImageViewerPortII.this.isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Next Time only closes the dialog, so it can come back later. Sure stores Rated, which every
     * caller checks before showing the dialog again, and opens the store page.
     */
    public void showRateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ImageViewerPortII.this);

        alertDialog.setTitle("Rate This App");
        alertDialog.setMessage("If you enjoy the app, please take a moment to rate us.");
        alertDialog.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!ImageViewerPortII.this.isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        alertDialog.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Stored before the launch, so the status is set even if opening the page fails.
                viewTracker.setRatingStatus("Rated");

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(storeUrl)));
                } catch (ActivityNotFoundException e) {
                    // A chooser always opens; with no app for the link it tells the user so.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)), null));
                }

                if (!ImageViewerPortII.this.isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        alertDialog.create().show();
    }

    /**
     * Mirrors whether wallpaperId is among viewTracker's liked ids; set in bindViews and flipped
     * by each like tap.
     */
    public boolean liked = false;

    /**
     * When an interstitial is ready and allowed, back shows it, zeroes all AdCounter counts and
     * closes the viewer. Otherwise, once a view counter reaches 6 without a rating, back shows the
     * rate dialog and resets that counter instead of closing. With both counters at 6, big wall
     * views are handled on the first press and wall views on the second.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd != null && AdCounter.isEnabled()) {
            interstitialAd.show(this);
            AdCounter.saveCount = 0;
            AdCounter.likeCount = 0;
            AdCounter.sessionCount = 0;
            AdCounter.resetCounts();
        } else {
            if (viewTracker.getBigWallViews() >= 6 && !viewTracker.getRatingStatus().equals("Rated")) {
                showRateDialog();
                // Writes 0 straight to the preferences under Big_Wall_Views, and commit saves it
                // before returning.
                SharedPreferences.Editor editor = viewTracker.prefs.edit();
                editor.putInt("Big_Wall_Views", 0);
                editor.commit();
                return;
            }
            if (viewTracker.getWallViews() >= 6 && !viewTracker.getRatingStatus().equals("Rated")) {
                showRateDialog();
                viewTracker.setWallViews(0);
                return;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        // Every button does nothing until the first image has loaded, because share, save and set
        // all need wallpaperBitmap. Set wallpaper also runs when no load is under way (all attempts
        // failed, or offline), to load the image again.
        if (loaded || (v.getId() == R.id.set_wallpaper_button && (loadAttempts > 3 || networkState == 0))) {
            // Like taps count toward an interstitial: one is shown when it is ready and allowed,
            // otherwise likeCount grows.
            if (v.getId() == R.id.like_button) {

                if (interstitialAd != null && AdCounter.isEnabled()) {
                    interstitialAd.show(ImageViewerPortII.this);
                    AdCounter.likeCount = 0;
                    AdCounter.resetCounts();
                } else {
                    AdCounter.likeCount++;
                }

                // Unliking only updates local state; liking also raises the local like total and
                // notifies the backend through both likeStore.sendLike and likeRequest.
                if (liked) {
                    viewTracker.removeLikedId(wallpaperId);
                    likeButton.setImageResource(R.drawable.like_off);
                    liked = false;
                } else {
                    viewTracker.incrementLikes();
                    viewTracker.addLikedId(wallpaperId);

                    likeStore.sendLike(wallpaperId, getBaseContext());
                    Volley.newRequestQueue(this).add(likeRequest);
                    likeButton.setImageResource(R.drawable.like_on);
                    liked = true;
                }

            } else if (v.getId() == R.id.share_button) {
                shareImage();
            } else if (v.getId() == R.id.save_button) {
                // From Q, saveBitmap uses MediaStore and needs no storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        saveBitmap(wallpaperBitmap);
                    } catch (IOException e) {

                    }
                } else {

                    // Permission requests are answered asynchronously: the write below runs at
                    // once without waiting, and a write grant later calls saveBitmap from
                    // onRequestPermissionsResult. Codes 400 and 200 match the branches there.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ImageViewerPortII.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 400);

                    }

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ImageViewerPortII.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    }

                    Bitmap finalBitmap = wallpaperBitmap;

                    String mImageName = fileName;
                    String root = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            .toString();
                    File myDir = new File(root
                            + "/10000 Moon Wallpapers/");
                    myDir.mkdirs();

                    File file = new File(myDir, mImageName);
                    // An earlier file with the same name is deleted so that the save replaces it.
                    if (file.exists())
                        file.delete();

                    try {

                        if (finalBitmap != null) {
                            if (!finalBitmap.isRecycled()) {
                                FileOutputStream out = new FileOutputStream(file);
                                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();

                                // Scans savedPath, the file just written, so that the gallery
                                // lists it.
                                MediaScannerConnection.scanFile(getBaseContext(), new String[]{savedPath}, null, new MediaScanCallback(this));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Saves count toward an interstitial the same way likes do, using saveCount.
                if (interstitialAd != null && AdCounter.isEnabled()) {
                    interstitialAd.show(ImageViewerPortII.this);
                    AdCounter.saveCount = 0;
                    AdCounter.resetCounts();
                } else {
                    AdCounter.saveCount++;
                }

            } else if (v.getId() == R.id.set_wallpaper_button) {
                // Before the image has loaded, this button loads it again (or says there is no
                // Internet).
                if (loaded) {
                    // The dialog is not shown while the activity is finishing.
                    if (!this.isFinishing())
                        showWallpaperDialog();
                } else {
                    if (networkState == 0 && !this.isFinishing()) {
                        showNoInternetDialog();
                    } else {
                        // A manual reload continues the same loadAttempts count, so with
                        // loadAttempts at 4 a failure here makes it 5 and shows the failure toast
                        // without retrying.
                        loadWallpaper();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            // Only the first result is checked, matching the single permission each request asks
            // for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (wallpaperBitmap != null) {
                    if (!wallpaperBitmap.isRecycled()) {
                        try {
                            saveBitmap(wallpaperBitmap);
                        } catch (IOException e) {

                        }
                    }
                }
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Context contextThemeWrapper = new androidx.appcompat.app.AlertDialog.Builder(this).getContext();
                LayoutInflater inflater = (LayoutInflater) contextThemeWrapper
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ImageViewerPortII.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    }

                };

                ActivityCompat.requestPermissions(ImageViewerPortII.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

            }
        } else if (requestCode == 400) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                Context contextThemeWrapper = new androidx.appcompat.app.AlertDialog.Builder(this).getContext();
                LayoutInflater inflater = (LayoutInflater) contextThemeWrapper
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ImageViewerPortII.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 400);
                    }

                };

                ActivityCompat.requestPermissions(ImageViewerPortII.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 400);

            }
        }
    }

    /**
     * Set by onResourceReady and never reset; it gates onClick.
     */
    public boolean loaded = false;

    /**
     * Stays Home until showWallpaperDialog picks an item.
     */
    public String wallpaperTarget = "Home";
    /**
     * Field initializers run in order of declaration, so downloadUrl above is already set here.
     * getParams reads wallpaperId only when the request is sent, after readIntentExtras has filled
     * it. The empty listeners ignore both the server's answer and any error.
     */
    public StringRequest downloadRequest = new StringRequest(Method.POST, downloadUrl, new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

        }
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }) {

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", wallpaperId);

            return params;
        }
    };

    /**
     * Posted on each like, with the same id parameter as downloadRequest.
     */
    public StringRequest likeRequest = new StringRequest(Method.POST, likeUrl, new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

        }
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }) {

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", wallpaperId);

            return params;
        }

    };
}
