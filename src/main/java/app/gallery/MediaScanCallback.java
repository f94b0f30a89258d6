package app.gallery;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selratra.moonwallpapers.ImageViewerPortII;

/**
 * Receives MediaScannerConnection completion callbacks with the scanned path and its content Uri.
 */
public class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener
{
    public MediaScanCallback(ImageViewerPortII viewer)
    {

    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {

    }
}
