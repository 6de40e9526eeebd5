// Stand-in for the Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves: a plain
// stand-in with only the members com.lanmelor.aaa.LanmeLorNewSDK calls. It never fills an ad and never pays.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {

    interface ExpressRenderListener {
        void onRenderSuccess(View view, float width, float height, boolean isExpress);
    }
}
