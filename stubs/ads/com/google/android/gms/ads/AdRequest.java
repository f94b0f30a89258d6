// Stand-in for the ads SDK, which is not served here: only the members this app calls, under their
// public names. It shows no real ads; every load answers with a plain ad so the app's ad code runs.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
