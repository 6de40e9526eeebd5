/*
 * Wraps the TTAdSdk ad library behind one shared instance that starts the library with mediation
 * enabled and then loads splash, banner, interstitial, rewarded-video and feed ads. Each load
 * method creates a fresh TTAdNative for the given context, builds an AdSlot and maps the library's
 * callbacks onto the caller's listener interface. Loaded splash, interstitial, rewarded and feed
 * ads come back as small wrapper objects whose isAdReady, getEcpm and show methods defer to the
 * underlying ad, so the caller chooses when to display. Banner ads come back as a ready view
 * instead. Each load reads the ad manager from TTAdSdk, which init configures and starts. The only
 * instance state is the most recently loaded rewarded-video ad, which the reward callback reads.
 */
package com.lanmelor.aaa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.lanmelor.interfaces.OnBannerAdListener;
import com.lanmelor.interfaces.OnInterstitialAdListener;
import com.lanmelor.interfaces.OnNativeExpressAdListener;
import com.lanmelor.interfaces.OnRewardVideoListener;
import com.lanmelor.interfaces.OnSplashAdListener;

import java.util.List;

/**
 * @description: 穿山甲新版本
 */
public class LanmeLorNewSDK {

    /**
     * Log tag shared by every log call in the class.
     */
    private static final String TAG = "AdBridge";
    /**
     * Volatile so that a thread which sees a non-null value in getInstance also sees a fully
     * constructed object; double-checked locking depends on this.
     */
    private volatile static LanmeLorNewSDK mInstance;

    /**
     * Private so the only way to obtain an instance is getInstance.
     */
    private LanmeLorNewSDK() {

    }

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static LanmeLorNewSDK getInstance() {
        if (mInstance == null) {
            synchronized (LanmeLorNewSDK.class) {
                if (mInstance == null) {
                    mInstance = new LanmeLorNewSDK();
                }
            }
        }
        return mInstance;
    }


    /**
     * 方法描述 : 初始化
     */
    public void init(Context context, String appId) {

        // Only forwards to innitTT, so both entry points give the same setup.
        innitTT(context, appId);
    }

    /**
     * 方法描述 : 穿山甲初始化
     */
    private TTAdConfig buildConfig(Context context, String appId) {

        // Mediation is switched on here; every eCPM lookup below goes through an ad's mediation
        // manager.
        return new TTAdConfig.Builder()
                .appId(appId)
                .useMediation(true)
                .supportMultiProcess(true)
                .build();
    }

    public void innitTT(final Context context, String appId) {

        // The config is applied first and the library is started after it. The start result is
        // only logged and nothing is passed back to init's caller, so a start failure is visible
        // only in the log.
        TTAdSdk.init(context, buildConfig(context, appId));
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d(TAG, "success: ");
            }

            @Override
            public void fail(int i, String s) {
                // The failure code and message are logged joined by a colon.
                Log.d(TAG, "fail: " + i + ":" + s);
            }
        });


    }

    /**
     * 方法描述 : 加载开屏广告
     */
    public void loadSplash(Context context, String codeId, int w, int h, final OnSplashAdListener onSplashAdListener) {

        // A new TTAdNative is created on every call; none is kept between loads.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

        // The splash slot asks for images of w by h and sets no ad count.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId).setImageAcceptedSize(w, h).build();

        // The caller's onLoad fires only after render success, not after load success. Load and
        // render failures both reach onError as "code:message", so code 40001 with message "x"
        // arrives as "40001:x".
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            // Nothing is reported here; the caller hears about the ad once it has rendered.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                onSplashAdListener.onError(csjAdError.getCode() + ":" + csjAdError.getMsg());
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                // Render success is where the splash becomes usable: interaction callbacks are
                // attached first, then the wrapper is handed to the caller.
                Log.d(TAG, "onSplashRenderSuccess: ");

                // Attached before onLoad, so show, click and close are forwarded even if the
                // caller shows the ad straight away. The close type argument is not passed on.
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.d(TAG, "onSplashAdShow: ");
                        onSplashAdListener.onShow();
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.d(TAG, "onSplashAdClick: ");
                        onSplashAdListener.onClick();
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                        Log.d(TAG, "onSplashAdClose: ");
                        onSplashAdListener.onClose();
                    }
                });

                // The wrapper reports ready unconditionally, since it is only created after a
                // successful render.
                onSplashAdListener.onLoad(new OnSplashAdListener.MgSplash() {
                    @Override
                    public boolean isAdReady() {
                        return true;
                    }

                    @Override
                    public int getEcpm() {
                        int price = 0;
                        try {
                            // Parsed as a double and rounded, as the reward callback does, so
                            // "12.6" gives 13. An empty string or null give 0.
                            price = (int) Math.round(Double.valueOf(csjSplashAd.getMediationManager().getShowEcpm().getEcpm()));
                        } catch (NumberFormatException | NullPointerException e) {
                        }

                        return price;
                    }

                    @Override
                    public void show(ViewGroup mViewGroup) {
                        // The container's existing children are removed so the splash view is its
                        // only child.
                        View splashView = csjSplashAd.getSplashView();
                        mViewGroup.removeAllViews();
                        mViewGroup.addView(splashView);
                    }
                });

            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                // Same "code:message" format as a load failure.
                onSplashAdListener.onError(csjAdError.getCode() + ":" + csjAdError.getMsg());
            }
        }, 3500);
    }


    /**
     * 方法描述 : 加载Banner广告
     */
    public void loadBanner(final Activity context, String codeId, int w, int h, final OnBannerAdListener onBannerAdListener) {

        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        //step5:创建广告请求参数AdSlot



        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)//广告位id
                .setAdCount(1)
                .setExpressViewAcceptedSize(w, h)//期望模板广告view的size,单位dp
                .build();

        //step6:调用loadBannerExpressAd请求广告
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            // Banner load errors are only logged; the caller's listener receives no error
            // callback.
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onError: i:" + i + "~~~s:" + s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                Log.d(TAG, "onNativeExpressAdLoad: " + list.size());
                // An empty result returns without notifying the caller.
                if (list == null || list.size() <= 0) {
                    return;
                }

                // Only the first ad is used, matching the ad count of 1 in the slot.
                TTNativeExpressAd ad = list.get(0);
                showBannerAd(context,ad,onBannerAdListener);


            }
        });



    }


    /**
     * Wires interaction and dislike callbacks onto the express ad, then gives its view to the
     * caller through onReceived. A null ad does nothing at all.
     */
    private void showBannerAd(Activity context ,TTNativeExpressAd mTTNativeExpressAd,final OnBannerAdListener onBannerAdListener) {

        if (mTTNativeExpressAd != null) {

            mTTNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int i) {

                    // Clicks are forwarded without the view or type arguments.
                    onBannerAdListener.onClick();

                }

                @Override
                public void onAdShow(View view, int i) {

                    // The int from the library's onAdShow is passed through unchanged.
                    onBannerAdListener.onShow(i);

                }

                // Render failures are ignored and never reach the caller.
                @Override
                public void onRenderFail(View view, String s, int i) {

                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {
                }
            });

            // Uses the Activity passed to loadBanner. Only cancelling the dislike dialog reaches
            // the caller, as onClose; selecting a reason does nothing here.
            mTTNativeExpressAd.setDislikeCallback(context, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int i, String s, boolean b) {

                }

                @Override
                public void onCancel() {
                    onBannerAdListener.onClose();

                }

                @Override
                public void onShow() {

                }
            });


            // The caller must add the received view to its own layout; nothing here attaches it.
            View subAdView = mTTNativeExpressAd.getExpressAdView();

            // A null view means the caller gets no onReceived and no other callback.
            if (subAdView != null) {
                onBannerAdListener.onReceived(subAdView);
            }

        }
    }


    /**
     * 方法描述 : 加载插屏广告
     */
    public void loadChaPing(final Context context, String codeId, final OnInterstitialAdListener onInterstitialAdListener) {

        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        //step5:创建全屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)//广告代码位
                .setOrientation(1) //期望视频的播放方向
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true)
                        .setVolume(0.7f)
                        .setBidNotify(true) //是否需要bidding 结果回调
                        .build())
                .build();



        //step6:调用loadFullScreenVideoAd请求广告，请求回调在渲染前
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            //请求广告失败
            @Override
            public void onError(int code, String message) {
                // The code goes only to the log; the caller receives just the message text.
                Log.d(TAG, "InterstitialFull onError code = " + code + " msg = " + message);

                onInterstitialAdListener.onError(message);


            }

            //素材加载完成，请求回调在渲染前
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Nothing is handed to the caller yet; the wrapper is built once the video is
                // cached.
                Log.d(TAG, "InterstitialFull onFullScreenVideoLoaded");


            }

            @Override
            public void onFullScreenVideoCached() {
                // This no-argument overload only logs; the overload that receives the ad does the
                // work.
                Log.d(TAG, "InterstitialFull onFullScreenVideoCached");

            }

            //视频广告缓存就绪的回调，在onFullScreenVideoCached里面调用就广告一定有缓存
            @Override
            public void onFullScreenVideoCached(final TTFullScreenVideoAd ad) {
                // Receiving the ad here is the point at which it is wrapped and reported to the
                // caller.
                Log.d(TAG, "InterstitialFull onFullScreenVideoCached");

                // Set before onLoad so show, click and close reach the caller however soon show is
                // called. Completion and skip are only logged.
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "InterstitialFull onAdShow");

                        onInterstitialAdListener.onShow();

                    }

                    @Override
                    public void onAdVideoBarClick() {

                        Log.d(TAG, "InterstitialFull onAdVideoBarClick");

                        onInterstitialAdListener.onClick();
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "InterstitialFull onAdClose");
                        onInterstitialAdListener.onClose();

                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "InterstitialFull onVideoComplete");

                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d(TAG, "InterstitialFull onSkippedVideo");

                    }


                });
                // Ready is reported as true, since this runs only from the cached callback.
                onInterstitialAdListener.onLoad(new OnInterstitialAdListener.MgInterstitialAd() {
                    @Override
                    public boolean isAdReady() {
                        return true;
                    }

                    @Override
                    public int getEcpm() {

                        // As with the splash ad, a null or non-numeric eCPM string gives 0.
                        int price = 0;
                        try {
                            price = (int) Math.round(Double.valueOf(ad.getMediationManager().getShowEcpm().getEcpm()));
                        } catch (NumberFormatException | NullPointerException e) {
                        }

                        return price;
                    }

                    @Override
                    public void show(Activity context) {
                        // Shows on the Activity given to show, not the context the ad was loaded
                        // with.
                        ad.showFullScreenVideoAd(context);
                    }
                });


            }
        });
    }


    public void loadChaPingNew(final Context context, String codeId, final OnInterstitialAdListener onInterstitialAdListener) {



    }


    /**
     * 方法描述 : 激励视频
     */
    TTRewardVideoAd ttRewardVideoAd;

    /**
     * Each successful load stores its ad in the ttRewardVideoAd field, and the reward callback
     * reads its eCPM from that field, so the reward reflects whichever ad was loaded most recently
     * through this instance.
     */
    public void loadRewardVideo(Context context, String codeId, final OnRewardVideoListener onRewardVideoListener) {


        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

        //step5:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)//广告位id
                .setOrientation(1) //期望视频的播放方向
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .build())
                .build();

        //step6:执行广告请求，在配置的loadManager中请求。
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onError: i:" + i + ":" + s);
                // Only the message is forwarded; the code is logged.
                onRewardVideoListener.onError(s);
            }


            @Override
            public void onRewardVideoAdLoad(final TTRewardVideoAd mTTRewardVideoAd) {
                Log.d(TAG, "onRewardVideoAdLoad: ");

                // Stored before caching completes; the wrapper below uses the ad from the cached
                // callback instead.
                ttRewardVideoAd = mTTRewardVideoAd;

            }

            @Override
            public void onRewardVideoCached() {
                // This no-argument overload only logs; the overload with the ad sets up callbacks
                // and the wrapper.
                Log.d(TAG, "onRewardVideoCached: ");
            }

            @Override
            public void onRewardVideoCached(final TTRewardVideoAd mttRewardVideoAd) {
                // Callbacks are set before onLoad so every event from a show is forwarded.
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "onAdShow: ");
                        onRewardVideoListener.onShow();

                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "onAdVideoBarClick: ");
                        onRewardVideoListener.onClick();
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "onAdClose: ");
                        onRewardVideoListener.onClose();

                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "onVideoComplete: ");
                        // Video completion maps to onPlayFinished, separately from the reward.
                        onRewardVideoListener.onPlayFinished();
                    }

                    @Override
                    public void onVideoError() {
                        // Playback errors are only logged; the caller gets no callback for them.
                        Log.d(TAG, "onVideoError: ");
                    }

                    @Override
                    public void onRewardVerify(boolean b, int i, String s, int i1, String s1) {
                        // Only logged; the reward is reported from onRewardArrived.
                        Log.d(TAG, "onRewardVerify: ");

                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                        Log.d(TAG, "onRewardArrived: ");

                        // isRewardValid, rewardType and extraInfo are not consulted; the reward
                        // amount comes entirely from the shown eCPM.
                        MediationBaseManager mediationManager = ttRewardVideoAd.getMediationManager();
                        // With no mediation manager or no eCPM info, onReward is never called.
                        if (mediationManager != null) {
                            final MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                            int rewardCoins;

                            if (showEcpm != null) {
                                // The eCPM string is parsed as a double and rounded, so "12.6"
                                // becomes a reward of 13. A null or non-numeric string reports no
                                // reward.
                                try {
                                    rewardCoins = (int) Math.round(Double.valueOf(showEcpm.getEcpm()));
                                } catch (NumberFormatException | NullPointerException e) {
                                    // Returning here skips onReward, so a bad eCPM string gives no
                                    // reward rather than a reward of 0.
                                    return;
                                }

                                onRewardVideoListener.onReward(rewardCoins);
                            }
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d(TAG, "onSkippedVideo: ");
                    }
                });


                // Handed over once the video is cached, so ready is reported as true.
                onRewardVideoListener.onLoad(new OnRewardVideoListener.MgRewardVideo() {
                    @Override
                    public boolean isAdReady() {
                        return true;
                    }

                    @Override
                    public int getEcpm() {
                        int price = 0;
                        try {
                            price = (int) Math.round(Double.valueOf(mttRewardVideoAd.getMediationManager().getShowEcpm().getEcpm()));
                        } catch (NumberFormatException | NullPointerException e) {
                        }

                        return price;
                    }

                    @Override
                    public void show(Activity context) {
                        // Plays on the Activity passed to show.
                        mttRewardVideoAd.showRewardVideoAd(context);
                    }
                });
            }
        });

    }



    /**
     * 方法描述 : 原生信息流广告
     */
    public void loadFeedNative(final Activity context, String style, int width, int height, final OnNativeExpressAdListener onNativeExpressAdListener) {

        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // The style argument is used as the code id, and up to 10 ads are requested.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(style) //广告位id
                .setImageAcceptedSize(width, height)
                .setAdCount(10)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .build())
                .build();
        // Load errors are only logged; the caller's listener is not told.
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {

                Log.d(TAG, "feed load fail, errCode: " + i + ", errMsg: " + s);


            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {

                // The wrapper is delivered whatever the list holds. It reports not ready and an
                // eCPM of 0, and ad selection waits until show is called.
                onNativeExpressAdListener.onLoad(new OnNativeExpressAdListener.MgNativeExpressAd() {
                    @Override
                    public boolean isAdReady() {
                        return false;
                    }

                    @Override
                    public int getEcpm() {
                        return 0;
                    }

                    @Override
                    public void show(ViewGroup group) {
                        Log.d(TAG, "onFeedAdLoad: " + list.size());
                        // A single ad is shown directly. With more, the second-to-last is picked,
                        // so a list of 10 shows index 8 and a list of 2 shows index 0.
                        if (list.size() == 1) {
                            TTFeedAd ad = list.get(0);
                            showFeedAd(context, ad, group, onNativeExpressAdListener);
                        } else {
                            if (list != null && list.size() > 1) {
                                Log.d(TAG, "feed load success");
                                TTFeedAd mTTFeedAd = list.get(list.size() - 2);
                                showFeedAd(context, mTTFeedAd, group, onNativeExpressAdListener);
                            } else {
                                // Reached only for an empty list; nothing is shown and the caller
                                // is not notified.
                                Log.d(TAG, "feed load success, but list is null");
                            }
                        }


                    }
                });


            }
        });
    }





    /**
     * Wires the dislike callback, then renders template ads into viewGroup. Only cancelling the
     * dislike dialog reaches the caller, as onClose.
     */
    private void showFeedAd(Activity activity, final TTFeedAd mTTFeedAd, final ViewGroup viewGroup, final OnNativeExpressAdListener onNativeExpressAdListener) {


        mTTFeedAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                Log.d(TAG, "onShow: ");
                // The dislike dialog opening is only logged.
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                Log.d(TAG, "onSelected: ");
            }


            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel: ");
                onNativeExpressAdListener.onClose();
            }

        });

        // With no mediation manager, the ad is neither rendered nor shown.
        MediationNativeManager mediationManager = mTTFeedAd.getMediationManager();
        if (mediationManager != null) {

            // Only template (express) ads are drawn; for self-rendered ads the else branch just
            // logs and nothing is added to the container.
            if (mediationManager.isExpress()) {
                Log.d(TAG, "showFeedAd: moban");
                mTTFeedAd.setExpressRenderListener(new TTNativeAd.ExpressRenderListener() {


                    @Override
                    public void onRenderSuccess(View view, float v, float v1, boolean b) {


                        Log.d(TAG, "onRenderSuccess: ");

                        // The view is fetched after rendering, and it replaces every existing
                        // child of the container before onShow fires.
                        View adView = mTTFeedAd.getAdView();

                        viewGroup.removeAllViews();
                        viewGroup.addView(adView);
                        onNativeExpressAdListener.onShow();


                    }
                });
                // Called after the render listener is set, so the success callback has somewhere
                // to go.
                mTTFeedAd.render();
            } else {

                Log.d(TAG, "showFeedAd:自渲染 ");
            }


        }

    }


}
