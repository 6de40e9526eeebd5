// Stand-in for the LanmeLor ad SDK's native express listener (com.lanmelor.interfaces), which no
// registry serves: only the members LanmeLorNewSDK uses.
package com.lanmelor.interfaces;

import android.view.ViewGroup;

public interface OnNativeExpressAdListener {

    void onLoad(MgNativeExpressAd mgNativeExpressAd);

    void onShow();

    void onClose();

    interface MgNativeExpressAd {
        boolean isAdReady();

        int getEcpm();

        void show(ViewGroup viewGroup);
    }
}
