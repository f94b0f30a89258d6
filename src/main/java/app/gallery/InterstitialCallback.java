package app.gallery;

import com.selratra.moonwallpapers.ImageViewerPortII.ViewerListener;

import c.c.b.a.a.a_2;
import c.c.b.a.a.k;

// Clears the viewer's interstitial ad from these callbacks
public class InterstitialCallback extends k
{
    public final ViewerListener owner;

    public InterstitialCallback(ViewerListener owner)
    {
        this.owner = owner;
    }

    /**
     * Both a() overloads drop the interstitial held by owner.viewer. b() leaves it in place.
     */
    @Override
    public void a()
    {
        owner.viewer.interstitialAd = null;
    }

    @Override
    public void a(a_2 errorCode)
    {
        owner.viewer.interstitialAd = null;
    }

    @Override
    public void b()
    {
    }
}
