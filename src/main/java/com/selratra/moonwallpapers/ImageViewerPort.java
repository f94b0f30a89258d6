/*
 * Shows one wallpaper full screen and lets the user save, share, favorite or set it as wallpaper.
 * onCreate turns the intent extras into a download URL and a file name, sizes the target from the
 * "dimensions" extra and the screen, and wires the buttons. It then either reads a copy already in
 * the Pictures/10000 Moon Wallpapers folder or fetches the image with Glide. Whichever path
 * succeeds stores the result in the shared bitmap field and sets imageLoaded, which the menu
 * button and the save, share and wallpaper actions rely on. Preference counters drive a rate
 * prompt, and Volley posts counter updates carrying the image id.
 */
package com.selratra.moonwallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered only on the more button, whose clicks arrive in onClick below; the other buttons get
 * their own listeners in onCreate.
 */
public class ImageViewerPort extends AppCompatActivity implements View.OnClickListener {

    /**
     * The single decoded image that every action reads. loadImage, loadImageFromStorage or
     * isImageSaved fill it, and it stays null until one of them succeeds.
     */
    public Bitmap bitmap;
    public ImageView imageView;

    /**
     * Both start as the display size in pixels from onCreate. screenHeight is replaced by the
     * image height when the image is no taller than the screen, so the Glide override and
     * suggestDesiredDimensions see that value instead.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;

    /**
     * aspectRatio is set in onCreate only when the image is taller than the screen; scaledWidth is
     * always set there and is the width passed to Glide's override.
     */
    public double aspectRatio = 0;
    public int scaledWidth = 0;
    /**
     * A two-letter source code from the intent ("DO", "IG" or "FL") that picks how the URL and
     * file name are built; any other value leaves the url extra as the URL.
     */
    public String host;

    /**
     * Counts load attempts starting at 1. onLoadFailed increments it and retries while it is at
     * most 3, which gives three attempts in all.
     */
    public int retryCount = 1;

    public String category = "";

    /**
     * After onCreate, fileName is always the last path segment of imageUrl, and filePath is that
     * name inside Pictures/10000 Moon Wallpapers on external storage. Saving, the stored-copy
     * checks and the media scan all use these two values.
     */
    public String imageUrl, fileName, imageId, dimensions, filePath;

    /**
     * Both counter endpoints receive a POST whose only parameter is the image id; the request
     * objects are the fields at the end of the class.
     */
    public String likeIncrementUrl = "http://stats.wallpaper-api.example/10K_Moon_Wall/10k_moon_like_increment.php";
    public String downloadIncrementUrl = "http://stats.wallpaper-api.example/10K_Moon_Wall/10k_moon_download_increment.php";

    /**
     * Holds "Home", "Lock" or "Both". showWallpaperTargetDialog sets it just before each
     * WallpaperSetTask, and setWallpaper reads it.
     */
    public String wallpaperTarget = "Home";
    public String ratingUrl = "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers";

    /**
     * pendingSetWallpaper marks a wallpaper request made before the network image arrived, so that
     * onResourceReady opens the target dialog. imageLoaded gates the button menu, and isFavorite
     * mirrors whether imageId is in the locally liked set.
     */
    public boolean pendingSetWallpaper = false, imageLoaded = false, isFavorite = false;

    public LikeSyncHelper favoritesStore;
    public LikePreferences prefsHelper;

    /**
     * Read once in onCreate. A value of 0 is treated as no connection and leads to the No Internet
     * dialog instead of a download.
     */
    public int networkStatus;

    // main page animations
    public Animation fabOpenAnim, fabCloseAnim, rotateClockwiseAnim, rotateAntiClockwiseAnim;
    public TextView saveText, shareText, likeText, setWallText;
    public CardView saveCardView, shareCardView, likeCardView, setWallCardView;
    public FloatingActionButton moreButton, saveButton, shareButton, likeButton, setWallpaperButton;
    /**
     * Tracks whether the action buttons are shown; onClick flips it after starting each open or
     * close animation.
     */
    public boolean buttonsExpanded = false;
    public ProgressBar progressBar;

    /**
     * Back first checks two view counters. When either has reached 6 and the app is not marked
     * "Rated", the rate dialog is shown and that counter is reset to 0 instead of closing. The
     * next Back press then closes, unless the other counter also qualifies. Example:
     * Big_Wall_Views at 6 shows the dialog and stores 0.
     */
    @Override
    public void onBackPressed() {
        if (prefsHelper.getBigWallViews() >= 6 && !prefsHelper.getRatingStatus().equals("Rated")) {

            showRateDialog();

            // Change Values in SharedPrefernces Aswell

            SharedPreferences.Editor editor = prefsHelper.prefs.edit();
            // The reset goes through the helper's SharedPreferences; commit() stores the 0
            // synchronously before the method returns.
            int bigWallViewsCount = 0;
            editor.putInt("Big_Wall_Views", bigWallViewsCount);
            editor.commit();

        } else if (prefsHelper.getWallViews() >= 6 && !prefsHelper.getRatingStatus().equals("Rated")) {

            showRateDialog();
            prefsHelper.setWallViews(0);

        } else {
            finish();
        }
    }

    /**
     * Request code 200 is the write-permission request made by the save button. Code 400 is the
     * read-permission request from loadImageFromStorage or the save button. A grant on 200 writes
     * the current bitmap through saveBitmap, and a grant on 400 reads the stored copy. A denial
     * asks again only while the system reports that a rationale should be shown, so a permanent
     * denial ends the flow with no message.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,  final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // if request is cancelled , the result arrays are empty

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The save needs a loaded bitmap; if none is loaded yet, the grant alone
                    // writes nothing.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        try {
                            saveBitmap(bitmap);
                        } catch (IOException e) {
                        }
                    }

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewerPort.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Context context = new androidx.appcompat.app.AlertDialog.Builder(this).getContext();
                        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //redo the permission request
                                ActivityCompat.requestPermissions(ImageViewerPort.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        200);
                            }
                        };

                        // Asks for the same permission again with the same code, so the answer
                        // comes back into this method.
                        ActivityCompat.requestPermissions(ImageViewerPort.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                200);
                    }
                }
                return;
            }
            case 400: {
                // if request is cancelled , the result arrays are empty

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // This only decodes and shows the stored copy; it does not open the wallpaper
                    // dialog, even if one was pending.
                    loadImageFromStorage();

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewerPort.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        Context context = new androidx.appcompat.app.AlertDialog.Builder(this).getContext();
                        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //redo the permission request
                                ActivityCompat.requestPermissions(ImageViewerPort.this,
                                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                        400);
                            }
                        };

                        // Same re-request as for code 200, this time for read access under code
                        // 400.
                        ActivityCompat.requestPermissions(ImageViewerPort.this,
                                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                400);
                    }
                }
                return;
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named fileName into Pictures/10000 Moon Wallpapers.
     * On Q and later it inserts a MediaStore row with DISPLAY_NAME, MIME type and RELATIVE_PATH
     * and writes through the returned URI, needing no storage permission. On older versions it
     * writes the file directly and broadcasts a media scan request for filePath, which names the
     * same file. The stream is closed in finally, and nothing is written when the bitmap is null
     * or recycled.
     */
    public final void saveBitmap(Bitmap bitmap) throws IOException {
        String relativePath = Environment.DIRECTORY_PICTURES + File.separator + "10000 Moon Wallpapers";
        OutputStream fos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            fos = getContentResolver().openOutputStream(imageUri);
        } else {
            File image = new File(Environment.getExternalStorageDirectory(), relativePath + File.separator + fileName);
            // Creates any missing folders first, because FileOutputStream throws when the parent
            // directory does not exist, and that IOException would reach the caller.
            image.getParentFile().mkdirs();
            fos = new FileOutputStream(image);
            // let the media scanner pick up the saved file
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(new File(filePath)));
            sendBroadcast(scanIntent);
        }

        // The toast appears as soon as the stream is open, before compress runs.
        Toast.makeText(getBaseContext(), "Saved in the Gallery", Toast.LENGTH_SHORT).show();

        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        }
        finally {
            fos.close();
        }
    }

    // Share Image with Image Included
    public void shareImage() {
        // Both branches write the bitmap to a fixed share.jpg, replacing any earlier share. They
        // send it with ACTION_SEND through the FileProvider authority
        // com.selratra.moonwallpapers.provider, with read permission granted to the receiving app.
        // On Q and later the file goes in cacheDir/imageview. Older versions use the external
        // cache directory and also mark the file readable by all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Saving bitmap to cache for Share
            try {
                File cachePath = new File(getCacheDir(), "imageview");
                cachePath.mkdirs(); // don't forget to make the directory

                FileOutputStream stream = new FileOutputStream(cachePath + "/share.jpg"); // overwrites this image every time

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File imagePath = new File(getCacheDir(), "imageview");
            File newFile = new File(imagePath, "share.jpg");
            Uri contentUri = FileProvider.getUriForFile(this, "com.selratra.moonwallpapers.provider", newFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // setType clears the data set by setDataAndType, so the image reaches the receiver
                // only through EXTRA_STREAM.
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        }

        else {
            try {
                File root = new File(getApplicationContext().getExternalCacheDir(), File.separator + "share.jpg");

                FileOutputStream fos = new FileOutputStream (root);

                // Without a usable bitmap no share intent is started.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush ();
                    fos.close ();

                    root.setReadable(true, false);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Uri contentUri = FileProvider.getUriForFile(getBaseContext(), "com.selratra.moonwallpapers.provider", root);

                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                    share.setType("image/*");
                    startActivity(Intent.createChooser(share, "Share Image Via"));
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * On API 23 and below this code offers no lock-screen target, so it sets "Home" and starts the
     * task at once. Later versions list three choices and map the picked index 0, 1 or 2 to
     * "Home", "Lock" or "Both" before starting WallpaperSetTask.
     */
    public void showWallpaperTargetDialog() {
        // setup the alert builder
        if (Build.VERSION.SDK_INT <= 23) {
            wallpaperTarget = "Home";
            new WallpaperSetTask(getBaseContext()).execute();
        }
        else
        {
            final String[] items = {"Home Screen", "Lock Screen",
                    "Home and Lock Screen"};

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0)
                        wallpaperTarget = "Home";
                    else if (item == 1)
                        wallpaperTarget = "Lock";
                    else if (item == 2)
                        wallpaperTarget = "Both";

                    // Each pick builds a fresh task, since an AsyncTask instance can be executed
                    // only once.
                    new WallpaperSetTask(getBaseContext()).execute();
                }
            };
            // list items and their click listener
            builder.setItems(items, itemListener);

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shown when networkStatus is 0 and no stored copy exists; it only informs the user and
     * dismisses.
     */
    public void showNoInternetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("No Internet");
        alert.setMessage("Unable to download wallpaper. Please check your Internet Connection.");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = alert.create();

        alertDialog.show();
    }

    /**
     * Shown from onBackPressed and after every wallpaper set while the status is not "Rated".
     * "Sure" stores "Rated" before opening the store page, so the prompt stops even if no app
     * handles the link. "Next Time" changes nothing.
     */
    public void showRateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Rate This App");
        alert.setMessage("If you enjoy the app, please take a moment to rate us.");

        alert.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    prefsHelper.setRatingStatus("Rated");
                    try {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ratingUrl));
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // A chooser always opens; with no app for the link it tells the user so.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ratingUrl)), null));
                    }

                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    // for wallpaper set
    public class WallpaperSetTask extends AsyncTask<Void, Void, Void> {
        /**
         * The context argument is not kept; the task uses the enclosing activity for toasts, the
         * rate dialog and setWallpaper.
         */
        public WallpaperSetTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The checks skip the toast once the activity is finishing.
            if (getApplicationContext() != null && !isFinishing())
                Toast.makeText(getApplicationContext(), "Please Wait! Setting wallpaper is in progress", Toast.LENGTH_LONG).show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs off the main thread because setWallpaper compresses the full bitmap to JPEG and
            // passes it to WallpaperManager.
            setWallpaper();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // setWallpaper catches its own IOExceptions and returns nothing, so this message
            // follows every run.
            if (getApplicationContext() != null && !isFinishing())
                Toast.makeText(getApplicationContext(), "Wallpaper set successfully", Toast.LENGTH_SHORT).show();

            // Runs on the main thread after the wallpaper call, so the dialog can be shown
            // directly.
            if (!prefsHelper.getRatingStatus().equals("Rated")) {
                showRateDialog();
            }
        }

    }

    /**
     * Each call posts a download-count request and asks Glide for a bitmap of imageUrl, resized to
     * scaledWidth by screenHeight with centerCrop. On success it stores the bitmap and shows it,
     * hides the progress bar, and sets imageLoaded. It also bumps the big-wall view counter that
     * onBackPressed reads, and opens the target dialog if a wallpaper set was pending. Failure
     * retries through this same method, so each retry posts another count.
     */
    public void loadImage() {

        progressBar.setVisibility(View.VISIBLE);

        // increase download
        Volley.newRequestQueue(this).add(downloadIncrementRequest);

        // asBitmap makes Glide deliver a Bitmap rather than a Drawable, which this Target's type
        // needs.
        RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(getApplicationContext()).asBitmap(); // essential to ensure we always get a bitmap

        bitmapRequestBuilder.load(imageUrl);
        // Example: a 1080x2400 image on a 2000-pixel-high screen gives override(900, 2000);
        // centerCrop then fills that box.
        bitmapRequestBuilder.override(scaledWidth, screenHeight).centerCrop().into(new Target<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap loadedBitmap, Transition<? super Bitmap> transition) {

                // lets set the resource to our image holder

                if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
                    bitmap = loadedBitmap;

                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageView.setImageBitmap(bitmap);
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                    imageLoaded = true;
                    prefsHelper.setBigWallViews(prefsHelper.getBigWallViews() + 1);
                    // Clears the flag before showing the dialog, so a later load does not reopen
                    // it.
                    if (pendingSetWallpaper) {
                        pendingSetWallpaper = false;
                        if (!isFinishing()) showWallpaperTargetDialog();
                    }
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            // Trace with retryCount starting at 1: the first failure makes it 2 and retries, the
            // second makes it 3 and retries, and the third makes it 4 and shows the failure toast.
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // if image loading error occurs

                retryCount++;
                // Retry loading up to two more times
                if (retryCount <= 3)
                    loadImage();
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(),
                            "Failed To Load Wallpaper. Please Try Again.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            // The remaining Target methods are no-ops; this target holds no request reference and
            // reacts to no lifecycle or placeholder events.
            @Override
            public Request getRequest() {
                return null;
            }

            @Override
            public void onStop() {
            }

            @Override
            public void getSize(SizeReadyCallback c) {
            }

            @Override
            public void removeCallback(SizeReadyCallback c) {
            }

            @Override
            public void setRequest(Request request) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
            }


        });

    }

    /**
     * Acts only below Android 10. Without read permission it requests code 400 and returns, and
     * onRequestPermissionsResult handles the answer. With permission it decodes fileName from the
     * app's Pictures folder. On Q and later nothing happens here, because isImageSaved has already
     * decoded any matching copy.
     */
    public void loadImageFromStorage()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        400);
            }
            else
            {
                // decodeFile returns null for a missing or undecodable file, which leaves
                // imageLoaded unchanged.
                bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +  "/Pictures/10000 Moon Wallpapers/" + fileName);
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    // Only a decoded copy unlocks the button menu.
                    imageLoaded = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before imageLoaded is set are ignored, so the menu stays closed until an image is
        // shown.
        if (imageLoaded) {
            // Closing runs the close animation on each action button, label and card, rotates the
            // more button back and makes the four action buttons unclickable; opening mirrors
            // every step.
            if (buttonsExpanded) {

                shareButton.startAnimation(fabCloseAnim);
                saveButton.startAnimation(fabCloseAnim);
                likeButton.startAnimation(fabCloseAnim);
                setWallpaperButton.startAnimation(fabCloseAnim);
                moreButton.startAnimation(rotateAntiClockwiseAnim);

                saveText.startAnimation(fabCloseAnim);
                shareText.startAnimation(fabCloseAnim);
                likeText.startAnimation(fabCloseAnim);
                setWallText.startAnimation(fabCloseAnim);

                saveCardView.startAnimation(fabCloseAnim);
                shareCardView.startAnimation(fabCloseAnim);
                likeCardView.startAnimation(fabCloseAnim);
                setWallCardView.startAnimation(fabCloseAnim);

                shareButton.setClickable(false);
                saveButton.setClickable(false);
                likeButton.setClickable(false);
                setWallpaperButton.setClickable(false);

                buttonsExpanded = false;
            }
            else
            {

                shareButton.startAnimation(fabOpenAnim);
                saveButton.startAnimation(fabOpenAnim);
                likeButton.startAnimation(fabOpenAnim);
                setWallpaperButton.startAnimation(fabOpenAnim);
                moreButton.startAnimation(rotateClockwiseAnim);

                saveText.startAnimation(fabOpenAnim);
                shareText.startAnimation(fabOpenAnim);
                likeText.startAnimation(fabOpenAnim);
                setWallText.startAnimation(fabOpenAnim);

                saveCardView.startAnimation(fabOpenAnim);
                shareCardView.startAnimation(fabOpenAnim);
                likeCardView.startAnimation(fabOpenAnim);
                setWallCardView.startAnimation(fabOpenAnim);

                shareButton.setClickable(true);
                saveButton.setClickable(true);
                likeButton.setClickable(true);
                setWallpaperButton.setClickable(true);

                buttonsExpanded = true;
                
                if (isFavorite)
                {
                    likeText.setText("Remove From Favorites");
                }
            }
        }
    }

    /**
     * Order matters here. The preference helpers come first because isLiked and the network check
     * use them. The URL must be rewritten and fileName fixed before isImageSaved runs. The sizes
     * must be parsed before loadImage reads scaledWidth and screenHeight. The last block chooses
     * the first load: a stored copy, the No Internet dialog, or a download.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.image_view_layout_new_crop);

        favoritesStore = new LikeSyncHelper();
        prefsHelper = new LikePreferences(getBaseContext());

        networkStatus = favoritesStore.getNetworkType(getBaseContext());

        FrameLayout adContainer=(FrameLayout)findViewById(R.id.ad_container);

        // The pixel size of the default display, which bounds the size of the loaded image.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        Intent intent = getIntent();
        host = intent.getStringExtra("host");
        category = intent.getStringExtra("category");
        imageUrl = intent.getStringExtra("url");

        // encode spaces in the url

        imageUrl = imageUrl.replaceAll(" ", "%20");

        // Example for "DO": category "Full Moon" and url "12" give fileName
        // Full_Moon_Wallpaper_12.jpg and a URL ending
        // /Full_Moon/Thumbs/Full_Moon_Wallpaper_12.jpg. "IG" appends .jpg to the id on a fixed
        // host. "FL" keeps the last path segment and adds _o_d.jpg, so "a/b/xyz" becomes
        // xyz_o_d.jpg. The host extra must be present, since equals on a null host throws
        // NullPointerException.
        if (host.equals("DO")) {

            // thumbnail path: <category>/Thumbs/<category>_Wallpaper_<name>.jpg

            category = category.replace(" ", "_");
            fileName = category + "_Wallpaper_" + imageUrl + ".jpg";
            imageUrl = "https://images.wallpaper-cdn.example/10K_Moon_Wall/" + category + "/Thumbs/" + category + "_Wallpaper_"+ imageUrl + ".jpg";
        }
        else if (host.equals("IG"))
        {
            fileName = imageUrl + ".jpg";
            imageUrl = "https://i.imgur.com/" + imageUrl + ".jpg";
        }
        else if (host.equals("FL"))
        {
            String[] fileNameString = imageUrl.split("/");
            fileName = fileNameString[fileNameString.length-1];
            fileName = fileName+"_o_d"+".jpg";
            imageUrl = "https://live.staticflickr.com/65535/" + imageUrl + "_o_d" + ".jpg";
        }

        // The concatenation turns a missing id extra into the string "null", which is then used as
        // the like key and as the request parameter.
        imageId = "" + intent.getStringExtra("id");
        dimensions = intent.getStringExtra("dimensions");

        // first step is to get the file name and extract
        // it from the url

        String[] names = imageUrl.split("/");
        String name = names[names.length - 1];

        // Overwrites the per-host name with the last URL segment. For the three known hosts this
        // gives the same name; for any other host it is the only source of the name.
        fileName = name;

        // The extra separator before "/Pictures" gives a double slash, which file paths treat as
        // one.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/Pictures/10000 Moon Wallpapers/"+this.fileName;


        imageView = (ImageView) findViewById(R.id.image);
        imageView.setDrawingCacheEnabled(true);

        // Example: "1080x2400" splits into 1080 and 2400. Characters other than digits and dots
        // are stripped first, so " 1080 " becomes 1080. A string without an "x" fails when index 1
        // is read.
        String[] screenDimensions = dimensions.split("x");
        screenDimensions[0] = screenDimensions[0].replaceAll("[^\\d.]", "");
        screenDimensions[1] = screenDimensions[1].replaceAll("[^\\d.]", "");
        imageWidth = Integer.parseInt(screenDimensions[0]);
        imageHeight = Integer.parseInt(screenDimensions[1]);

        // Example: a 1080x2400 image on a 2000-pixel screen gives 1080 / 2400 = 0.45, times 2000 =
        // 900, so scaledWidth is 900. A 720x1280 image on the same screen is not resized:
        // scaledWidth becomes 720 and screenHeight 1280. The division happens in double, because
        // both fields are doubles.
        if (screenHeight < imageHeight) {
            aspectRatio = imageWidth / imageHeight;
            scaledWidthExact = aspectRatio * screenHeight;
            scaledWidth = (int)scaledWidthExact;

        }
        else {
            scaledWidth = (int) imageWidth;
            screenHeight = (int) imageHeight;
        }

        progressBar = (ProgressBar) findViewById(R.id.download_progress);

        fabOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotateClockwiseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_clockwise);
        rotateAntiClockwiseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anticlockwise);

        saveText = (TextView) findViewById(R.id.save_text);
        shareText = (TextView) findViewById(R.id.share_text);
        likeText = (TextView) findViewById(R.id.like_text);
        setWallText = (TextView) findViewById(R.id.set_wall_text);

        saveCardView = (CardView) findViewById(R.id.save_cardview);
        shareCardView = (CardView) findViewById(R.id.share_cardview);
        likeCardView = (CardView) findViewById(R.id.like_cardview);
        setWallCardView = (CardView) findViewById(R.id.set_wall_cardview);

        moreButton = (FloatingActionButton) findViewById(R.id.more_button);
        saveButton = (FloatingActionButton) findViewById(R.id.save_button);
        shareButton = (FloatingActionButton) findViewById(R.id.share_button);
        likeButton = (FloatingActionButton) findViewById(R.id.like_button);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.set_wallpaper_button);

        // The favorite state comes from the locally stored liked ids.
        isFavorite = prefsHelper.isLiked(imageId);
        if (isFavorite) {
            //already exists
            likeButton.setImageResource(R.drawable.like_on);
            likeText.setText("Remove From Favorites");
        }

        moreButton.setOnClickListener(this);


        // On Q and later, saving needs no permission and goes straight to saveBitmap. Older
        // versions request any missing read or write permission, then go on to write the file in
        // this same click without waiting for the answer. A write grant that arrives later saves
        // again through onRequestPermissionsResult.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        saveBitmap(bitmap);
                    } catch (IOException ignored) {
                    }
                }
                else
                {
                    // ask for read access
                    if (ContextCompat.checkSelfPermission(ImageViewerPort.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ImageViewerPort.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                400);
                    }

                    // ask for write access
                    if (ContextCompat.checkSelfPermission(ImageViewerPort.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ImageViewerPort.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                200);
                    }

                    Bitmap bm = bitmap;
                    String FileName = fileName;

                    File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/10000 Moon Wallpapers/");
                    path.mkdirs();

                    File file = new File(path, FileName);

                    // Deleting first makes a repeated save replace the earlier file of the same
                    // name.
                    if (file.exists()) file.delete();


                    try{
                        if (bm != null && !bm.isRecycled()) {
                            FileOutputStream thefile = new FileOutputStream(file);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, thefile);


                            thefile.flush();
                            thefile.close();

                            // The scan adds the file to the media store so galleries list it;
                            // MediaScanCallback receives the result together with this activity.
                            MediaScannerConnection.scanFile(getBaseContext(),
                                    new String[] { filePath }, null,
                                    new MediaScanCallback(ImageViewerPort.this));
                        }
                    }
                    catch (Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }

        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                shareImage();
            }

        });

        // Unliking only removes the id locally. Liking also increments the local like count,
        // records the id, calls sendLike and posts the like counter, so only likes, not removals,
        // are sent out.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isFavorite) {
                    prefsHelper.removeLikedId(imageId);
                    likeButton.setImageResource(R.drawable.like_off);
                    likeText.setText("Add To Favorites");
                    isFavorite = false;
                } else {
                    prefsHelper.incrementLikes();
                    //favorite doesn't exist
                    prefsHelper.addLikedId(imageId);
                    favoritesStore.sendLike(imageId, getBaseContext());
                    Volley.newRequestQueue(ImageViewerPort.this).add(likeIncrementRequest);
                    likeButton.setImageResource(R.drawable.like_on);
                    likeText.setText("Remove From Favorites");
                    isFavorite = true;
                }
            }
        });

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View arg0) {
                // The flag is set first so that a network load started below opens the target
                // dialog when it finishes.
                pendingSetWallpaper = true;
                // A stored copy skips the network, so the dialog opens at once when the copy was
                // read; while the read permission is pending there is no image to set yet.
                if (isImageSaved()) {
                    loadImageFromStorage();
                    if (imageLoaded && !isFinishing()) showWallpaperTargetDialog();
                }
                else if (networkStatus == 0 && !isFinishing())
                    showNoInternetDialog();
                else
                    loadImage();
            }
        });

        // The initial load prefers a stored copy, even when offline. Without one, a networkStatus
        // of 0 shows the dialog and any other value downloads. On Q and later, isImageSaved itself
        // decodes and shows the copy, and loadImageFromStorage then does nothing.
        if (isImageSaved()) {
            loadImageFromStorage();
        }
        else if (networkStatus == 0 && !isFinishing())
            showNoInternetDialog();
        else
            loadImage();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On Q and later, this asks MediaStore for images whose RELATIVE_PATH contains Pictures/10000
     * Moon Wallpapers, sorted by name, and compares each DISPLAY_NAME with fileName. It returns
     * imageLoaded, so an image loaded earlier also yields true. Older versions only check that the
     * file exists, without decoding it.
     */
    public boolean isImageSaved() {
        // This query has a side effect: on Q and later a name match decodes the stored image into
        // bitmap and sets imageLoaded when that gave a bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String directory = Environment.DIRECTORY_PICTURES + "/10000 Moon Wallpapers";

            String selection = MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
            String[] selectionArgs = new String[]{
                    "%" + directory + "%"
            };

            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED
            };

            // Sort results by name in ascending order

            String sortOrder = MediaStore.Images.ImageColumns.DISPLAY_NAME + " ASC";

            Cursor cursor = getContentResolver().query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            );

            int idColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media._ID);
            int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

            // Every matching row is decoded; with duplicate names, the last one read decides
            // bitmap and imageLoaded.
            while (cursor.moveToNext()) {

                String name = cursor.getString(nameColumn);

                if (name.equals(fileName))
                {
                    long id = cursor.getLong(idColumn);
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id);

                    try (InputStream inputStream = getBaseContext().getContentResolver().openInputStream(contentUri))
                    {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bitmapdata = bos.toByteArray();
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        else
                        {
                            // A name match that fails to decode falls back to the network
                            // download.
                            loadImage();
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }

                    // An entry that cannot be opened or decoded leaves the image not loaded.
                    imageLoaded = bitmap != null;
                }
            }
            cursor.close();

            if (imageLoaded) return true;
            else return  false;
        }
        else
        {
            // Derives the same name as fileName from the URL's last segment and looks for it under
            // Pictures/10000 Moon Wallpapers on external storage.
            String[] names = imageUrl.split("/");
            String name = names[names.length - 1];
            String iconsStoragePath = "/Pictures/10000 Moon Wallpapers/";
            File sdIconStorageDir = new File(Environment.getExternalStorageDirectory(), iconsStoragePath + name);

            return sdIconStorageDir.exists();
        }
    }

    /**
     * Runs on the task's background thread. "Home" uses setStream with FLAG_SYSTEM above Android
     * 6.0, and setBitmap plus suggestDesiredDimensions at or below it. "Lock" acts only above
     * Android 6.0, which is the only case where the dialog offers it. "Both" calls setBitmap and
     * then sets the lock screen again from a JPEG stream. Each stream branch re-encodes the bitmap
     * at quality 100.
     */
    public void setWallpaper() {
        if (wallpaperTarget.equals("Home")) {
            ByteArrayOutputStream logoByteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, logoByteArrayOutputStream);
            byte[] logoByteArray = logoByteArrayOutputStream.toByteArray();
            // wrap the JPEG bytes in a stream for the WallpaperManager
            InputStream myLogo = new ByteArrayInputStream(logoByteArray);
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The arguments are the JPEG stream, a null crop hint so the whole image is
                    // used, and true to allow backup.
                    WallpaperManager.getInstance(this).setStream(
                            myLogo, null, true, WallpaperManager.FLAG_SYSTEM);
                }
                else
                {
                    WallpaperManager wm = WallpaperManager.getInstance(this);

                    try {
                        if (bitmap != null && !bitmap.isRecycled())
                        {
                            wm.setBitmap(bitmap);
                            // Asks for twice the screen width, so a 1080-pixel-wide screen
                            // suggests 2160. The height is screenHeight, which onCreate may have
                            // set to the image height.
                            wm.suggestDesiredDimensions(screenWidth * 2, screenHeight);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (wallpaperTarget.equals("Lock"))
        {
            ByteArrayOutputStream logoByteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, logoByteArrayOutputStream);
            byte[] logoByteArray = logoByteArrayOutputStream.toByteArray();
            // wrap the JPEG bytes in a stream for the WallpaperManager
            InputStream myLogo = new ByteArrayInputStream(logoByteArray);
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    WallpaperManager.getInstance(this).setStream(
                            myLogo, null, true, WallpaperManager.FLAG_LOCK);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (wallpaperTarget.equals("Both"))
        {
            // The setBitmap call comes first; the FLAG_LOCK stream below then sets the lock screen
            // from the same bitmap.
            WallpaperManager wm = WallpaperManager.getInstance(this);

            try {

                if (bitmap != null && !bitmap.isRecycled())
                {
                    wm.setBitmap(bitmap);
                    wm.suggestDesiredDimensions(screenWidth * 2, screenHeight);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream logoByteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, logoByteArrayOutputStream);
            byte[] logoByteArray = logoByteArrayOutputStream.toByteArray();
            // wrap the JPEG bytes in a stream for the WallpaperManager
            InputStream myLogo = new ByteArrayInputStream(logoByteArray);
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    WallpaperManager.getInstance(this).setStream(
                            myLogo, null, true, WallpaperManager.FLAG_LOCK);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parsed from the dimensions extra in onCreate; they are doubles so that the aspect-ratio
     * division keeps its fraction.
     */
    public double imageWidth;
    public double imageHeight;
    public double scaledWidthExact;


    // networking objects

    public StringRequest downloadIncrementRequest = new StringRequest(Method.POST, downloadIncrementUrl,
            new Response.Listener<String>()
            {
                // Responses and errors are ignored; the count is posted without the screen waiting
                // for it or reporting failures.
                @Override
                public void onResponse(String response) {
                    // response
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
    )
    {
        // Volley calls this when it builds the request body, so imageId is read at send time,
        // after onCreate has set it, not when this field was created.
        @Override
        public Map<String, String> getParams()
        {
            Map<String, String>  params = new HashMap<String, String> ();
            params.put("id", imageId);

            return params;
        }
    };

    /**
     * Built during construction like the download request; likeIncrementUrl is already set at that
     * point because its field is declared above. The like button sends it each time an image is
     * favorited.
     */
    public StringRequest likeIncrementRequest = new StringRequest(Method.POST, likeIncrementUrl,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    // response
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
    )
    {
        @Override
        public Map<String, String> getParams()
        {
            // Like the download request, the id is read when Volley sends the request, not when
            // the field is built.
            Map<String, String>  params = new HashMap<String, String> ();

            params.put("id", imageId);

            return params;
        }
    };
}
