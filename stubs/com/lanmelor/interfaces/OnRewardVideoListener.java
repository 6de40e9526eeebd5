// Stand-in for the LanmeLor ad SDK's reward video listener (com.lanmelor.interfaces), which no
// registry serves: only the members ManGoAdManager and LanmeLorNewSDK use.
package com.lanmelor.interfaces;

import android.app.Activity;

public interface OnRewardVideoListener {

    void onLoad(MgRewardVideo mgRewardVideo);

    void onVideoCheckReward(String orderNumber);

    void onShow();

    void onClick();

    void onPlayFinished();

    void onClose();

    void onReward(int ecpm);

    void onError(String message);

    interface MgRewardVideo {
        boolean isAdReady();

        int getEcpm();

        void show(Activity activity);
    }
}
