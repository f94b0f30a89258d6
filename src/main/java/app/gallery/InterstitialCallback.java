package app.gallery;

import com.selratra.moonwallpapers.ImageViewerPortII.ViewerListener;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

// Clears the viewer's interstitial ad from these callbacks
public class InterstitialCallback extends FullScreenContentCallback
{
    public final ViewerListener owner;

    public InterstitialCallback(ViewerListener owner)
    {
        this.owner = owner;
    }

    /**
     * Dismissal and a failure to show drop the interstitial held by owner.viewer. Showing leaves it in
     * place.
     */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        owner.viewer.interstitialAd = null;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
        owner.viewer.interstitialAd = null;
    }

    @Override
    public void onAdShowedFullScreenContent()
    {
    }
}
