// Stand-in for the LanmeLor ad SDK (com.lanmelor.sdk.LanmeLorSDK), which no registry serves: a plain
// stand-in with only the members ManGoAdManager calls. It never fills an ad and never pays.
package com.lanmelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmelor.interfaces.OnRewardVideoListener;

public class LanmeLorSDK {

    private static final LanmeLorSDK INSTANCE = new LanmeLorSDK();

    public static LanmeLorSDK getInstance() {
        return INSTANCE;
    }

    /** Nothing to set up: the stand-in has no ad network behind it. */
    public void init(Context context, String appId, boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    /** A reward video never fills: the listener gets onError on the main thread. */
    public void lanmelorRewardVideo(Activity activity, String adId, String userId, String customData,
                                    final OnRewardVideoListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError("no ad: stand-in SDK"));
    }
}
