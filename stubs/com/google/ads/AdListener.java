// Stand-in for the ad service's listener: no ad service is reached from this build, so nothing
// ever calls it.
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onPresentScreen(Ad ad);

    void onLeaveApplication(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onDismissScreen(Ad ad);
}
