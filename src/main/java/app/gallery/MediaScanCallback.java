/*
 * A media scan completion listener whose constructor and callback both do nothing, so a finished
 * scan causes no further work.
 */
package app.gallery;

import android.media.MediaScannerConnection;
import android.net.Uri;

import android.app.Activity;

public class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener
{
    public MediaScanCallback(Activity viewer)
    {

    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {

    }
}
