// Stand-in for the LanmeLor ad SDK's interstitial listener (com.lanmelor.interfaces), which no
// registry serves: only the members LanmeLorNewSDK uses.
package com.lanmelor.interfaces;

import android.app.Activity;

public interface OnInterstitialAdListener {

    void onLoad(MgInterstitialAd mgInterstitialAd);

    void onShow();

    void onClick();

    void onClose();

    void onError(String message);

    interface MgInterstitialAd {
        boolean isAdReady();

        int getEcpm();

        void show(Activity activity);
    }
}
