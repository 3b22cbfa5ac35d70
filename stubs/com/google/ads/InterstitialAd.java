// Stand-in for the ad service's full-screen ad: it never has an ad ready, so nothing is shown.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isReady() {
        // Always false; the SDK's turns true once an ad loads.
        return false;
    }

    public void show() {
    }
}
