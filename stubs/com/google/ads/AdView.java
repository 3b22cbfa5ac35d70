// Stand-in for the ad service's banner view: a plain empty view that shows no ad and takes no room.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 0 by 0; the SDK's banner takes its ad size.
        setMeasuredDimension(0, 0);
    }
}
