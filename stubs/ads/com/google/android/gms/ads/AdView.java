// Stand-in for the ads SDK, which is not served here: only the members this app calls, under their
// public names. It shows no real ads; every load answers with a plain ad so the app's ad code runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A plain banner: once loaded it shows the words "Test Ad" on a yellow strip of its size. */
public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setHeight((int) (adSize.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xEB, 0x3B));
        setTextColor(Color.BLACK);
        setText("Test Ad");
        setContentDescription(adUnitId);
    }
}
