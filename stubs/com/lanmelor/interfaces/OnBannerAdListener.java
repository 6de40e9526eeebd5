// Stand-in for the LanmeLor ad SDK's banner listener (com.lanmelor.interfaces), which no registry
// serves: only the members LanmeLorNewSDK uses.
package com.lanmelor.interfaces;

import android.view.View;

public interface OnBannerAdListener {

    void onReceived(View view);

    void onShow(int i);

    void onClick();

    void onClose();
}
