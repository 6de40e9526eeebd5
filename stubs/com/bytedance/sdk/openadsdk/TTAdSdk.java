// Stand-in for the Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves: a plain
// stand-in with only the members com.lanmelor.aaa.LanmeLorNewSDK calls. It never fills an ad and never pays.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, TTAdConfig config) {
    }

    /** Start always reports failure, on the main thread. */
    public static void start(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.fail(TTAdNative.NO_AD, TTAdNative.NO_AD_MESSAGE));
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
