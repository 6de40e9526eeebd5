// Stand-in for the LanmeLor ad SDK's splash listener (com.lanmelor.interfaces), which no registry
// serves: only the members LanmeLorNewSDK uses.
package com.lanmelor.interfaces;

import android.view.ViewGroup;

public interface OnSplashAdListener {

    void onLoad(MgSplash mgSplash);

    void onShow();

    void onClick();

    void onClose();

    void onError(String message);

    interface MgSplash {
        boolean isAdReady();

        int getEcpm();

        void show(ViewGroup viewGroup);
    }
}
