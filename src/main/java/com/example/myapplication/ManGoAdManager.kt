/*
 * Wraps the LanmeLor SDK in a singleton that initializes it once and then plays rewarded video ads
 * on request. initialize must run before showRewardAd, and both read the shared isInitialized
 * flag; only initialize ever sets it, and nothing resets it. showRewardAd requests an ad and shows
 * it from onLoad as soon as it arrives. It reports success through onAdWatched from onReward, and
 * failure through onAdFailed plus a Toast. Most failures are caught and logged inside both methods
 * rather than thrown to the caller.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.lanmelor.interfaces.OnRewardVideoListener
import com.lanmelor.sdk.LanmeLorSDK

/**
 * ManGo SDK 广告管理器
 * 负责初始化 ManGo SDK 和管理激励视频广告
 */
object ManGoAdManager {
    private const val APP_ID = "YOUR_MANGO_APP_ID"
    private const val REWARD_VIDEO_AD_ID = "YOUR_REWARD_VIDEO_AD_ID"
    private const val TAG = "ManGoAdManager"
    
    /**
     * Set once initialize gets past the SDK init call, including the tolerated missing-adapter
     * case. It is never set back to false, so a later initialize call returns early even when it
     * passes a different appId.
     */
    private var isInitialized = false
    
    /**
     * 初始化 ManGo SDK
     */
    fun initialize(context: Context, appId: String? = null) {
        if (isInitialized) {
            Log.d(TAG, "ManGo SDK already initialized")
            return
        }
        
        try {
            // A null appId falls back to the APP_ID constant.
            val actualAppId = appId ?: APP_ID
            
            // 通过反射设置 GDT SDK 的 GlobalSetting（GDT SDK 不存在时跳过）
            try {
                val convOptimizeInfo = HashMap<String, Any>()
                convOptimizeInfo.put("hieib", false)
                // The setter is looked up by name and invoked with a null receiver, which works
                // only for a static method. Any lookup or invoke failure lands in the catch below,
                // so this step never stops initialization.
                val setInfoMethod = Class.forName("com.qq.e.comm.managers.setting.GlobalSetting")
                    .getMethod("setConvOptimizeInfo", Map::class.java)
                setInfoMethod.invoke(null, convOptimizeInfo)
                Log.d(TAG, "Set GlobalSetting convOptimizeInfo")
            } catch (e: Exception) {
                // 如果 GDT SDK 不存在，这是正常的，只记录日志
                Log.d(TAG, "GlobalSetting not available, skipping (this is normal if GDT SDK is not included)")
            }
            
            // 初始化 ManGo SDK
            // 注意：如果某些适配器的依赖缺失，可能会抛出 NoClassDefFoundError
            try {
                // NoClassDefFoundError is an Error, not an Exception. When it is rethrown below,
                // the outer catch does not handle it, and it propagates out of initialize with
                // isInitialized still false.
                LanmeLorSDK.getInstance().init(
                    context,
                    actualAppId,
                    true,
                    true,
                    true,
                    true,
                    true
                )
            } catch (e: NoClassDefFoundError) {
                // 如果某些适配器类缺失（如 com.beizi.fusion），记录警告但继续执行
                if (e.message?.contains("com.beizi.fusion") == true || 
                    e.message?.contains("RewardedVideoAd") == true) {
                    // Only a missing-class error whose message mentions the adapter package or
                    // RewardedVideoAd is swallowed here. Execution then falls through and still
                    // marks the SDK initialized.
                    Log.w(TAG, "优推适配器依赖缺失（com.beizi.fusion），但不影响其他适配器", e)
                    // 继续执行，不抛出异常
                } else {
                    // 其他类的缺失可能是更严重的问题，重新抛出
                    throw e
                }
            }
            
            // Reached only when init returned normally or threw one of the tolerated
            // missing-adapter errors.
            isInitialized = true
            Log.i(TAG, "========================================")
            Log.i(TAG, "ManGo SDK Initialized Successfully")
            Log.i(TAG, "  AppId: $actualAppId")
            Log.i(TAG, "  Reward Video Ad ID: $REWARD_VIDEO_AD_ID")
            Log.i(TAG, "========================================")
        } catch (e: Exception) {
            // 捕获所有异常，确保初始化失败不会导致应用崩溃
            Log.e(TAG, "Failed to initialize ManGo SDK", e)
            // Failures caught here leave isInitialized false, so a later initialize call can retry
            // and showRewardAd keeps refusing requests until then.
            Log.e(TAG, "Application will continue to run, but ads will not be available.")
            // 不抛出异常，让应用继续运行
        }
    }
    
    /**
     * 显示激励视频广告
     * @param activity 当前 Activity
     * @param onAdWatched 广告观看完成回调
     * @param onAdFailed 广告加载失败回调
     */
    fun showRewardAd(
        activity: Activity,
        onAdWatched: () -> Unit,
        onAdFailed: ((String) -> Unit)? = null
    ) {
        // Without initialization the request is refused up front: onAdFailed receives the message
        // synchronously, and a Toast is posted to the UI thread.
        if (!isInitialized) {
            val errorMsg = "ManGo SDK not initialized. Please call ManGoAdManager.initialize() first."
            Log.e(TAG, errorMsg)
            onAdFailed?.invoke(errorMsg)
            activity.runOnUiThread {
                Toast.makeText(activity, activity.getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "Requesting reward video ad")
            Log.i(TAG, "  AppId: $APP_ID")
            Log.i(TAG, "  AdId: $REWARD_VIDEO_AD_ID")
            Log.i(TAG, "  Package: ${activity.packageName}")
            Log.i(TAG, "========================================")
            
            // 将整个广告加载请求包装在 try-catch 中，以捕获适配器类缺失等异常
            try {
                // Results come back through the listener below. The catch blocks after this call
                // handle only errors thrown by the call itself, such as missing adapter classes.
                LanmeLorSDK.getInstance().lanmelorRewardVideo(
                    activity,
                    REWARD_VIDEO_AD_ID,
                    "userId",
                    "customData",
                    object : OnRewardVideoListener {
                        // The ad is shown the moment it loads, so loading and showing form one
                        // step and no ad is kept for later.
                        override fun onLoad(mgRewardVideo: OnRewardVideoListener.MgRewardVideo) {
                            Log.i(TAG, "========================================")
                            Log.i(TAG, "Reward video ad loaded successfully")
                            Log.i(TAG, "========================================")
                            try {
                                mgRewardVideo.show(activity)
                                Log.d(TAG, "Ad show() called successfully")
                                
                                // 尝试获取 ecpm（如果可用）
                                try {
                                    // Reading ecpm has its own try, so a failure here is only
                                    // logged. It does not reach the enclosing catch, which would
                                    // report onAdFailed for an ad whose show() call already
                                    // succeeded.
                                    val ecpm = mgRewardVideo.ecpm
                                    Log.d(TAG, "Ad ECPM: $ecpm")
                                } catch (e: Exception) {
                                    Log.d(TAG, "ecpm property not available: ${e.message}")
                                }
                            } catch (e: Exception) {
                                val errorMsg = "Failed to show reward video ad: ${e.message}"
                                Log.e(TAG, errorMsg, e)
                                onAdFailed?.invoke(errorMsg)
                                activity.runOnUiThread {
                                    Toast.makeText(activity, "广告显示失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        
                        override fun onVideoCheckReward(orderNumber: String) {
                            // 视频奖励验证时的订单号
                            Log.d(TAG, "Video check reward, orderNumber: $orderNumber")
                        }
                        
                        override fun onShow() {
                            Log.d(TAG, "Reward video ad shown")
                            // Toasts go through runOnUiThread so they run on the main thread
                            // whichever thread delivers the callback.
                            activity.runOnUiThread {
                                Toast.makeText(activity, "开始播放", Toast.LENGTH_SHORT).show()
                            }
                        }
                        
                        override fun onClick() {
                            Log.d(TAG, "Reward video ad clicked")
                        }
                        
                        override fun onPlayFinished() {
                            Log.d(TAG, "Reward video ad play finished")
                        }
                        
                        override fun onClose() {
                            // 用户关闭奖励视频
                            Log.d(TAG, "Reward video ad closed")
                        }
                        
                        override fun onReward(ecpm: Int) {
                            // 视频奖励成功
                            Log.i(TAG, "========================================")
                            Log.i(TAG, "Reward received! ECPM: $ecpm")
                            Log.i(TAG, "========================================")
                            // onAdWatched is invoked directly on the thread that delivers
                            // onReward, not through runOnUiThread. Callers that touch views from
                            // it must switch to the main thread themselves.
                            onAdWatched()
                        }
                        
                        override fun onError(message: String) {
                            val errorMsg = "ManGo ad error: $message"
                            Log.e(TAG, "========================================")
                            Log.e(TAG, "Ad Load Error Details:")
                            Log.e(TAG, "  Error Message: $message")
                            Log.e(TAG, "  AppId: $APP_ID")
                            Log.e(TAG, "  AdId: $REWARD_VIDEO_AD_ID")
                            Log.e(TAG, "  Package: ${activity.packageName}")
                            Log.e(TAG, "========================================")
                            // The caller receives the SDK message prefixed with "ManGo ad error:
                            // ", while the Toast shows it with a different prefix.
                            onAdFailed?.invoke(errorMsg)
                            activity.runOnUiThread {
                                Toast.makeText(activity, "广告加载失败: $message", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                )
            } catch (e: NoClassDefFoundError) {
                // 广告 SDK 加载过程中缺失适配器类（可能在适配器注册时发生）
                val errorMsg = "SDK适配器类缺失（可能在适配器注册时发生）: ${e.message}"
                // Both missing-class handlers report through onAdFailed and a long Toast, and
                // neither rethrows, so the app keeps running.
                Log.e(TAG, errorMsg, e)
                Log.e(TAG, "这通常是因为SDK尝试加载未包含的适配器依赖（如字节跳动、百度等），但不影响其他适配器")
                onAdFailed?.invoke(errorMsg)
                activity.runOnUiThread {
                    Toast.makeText(activity, "广告加载失败：SDK配置问题", Toast.LENGTH_LONG).show()
                }
            } catch (e: ClassNotFoundException) {
                // 广告 SDK 加载过程中缺失适配器类
                val errorMsg = "SDK适配器类找不到（可能在适配器注册时发生）: ${e.message}"
                Log.e(TAG, errorMsg, e)
                Log.e(TAG, "这通常是因为SDK尝试加载未包含的适配器依赖（如字节跳动、百度等），但不影响其他适配器")
                onAdFailed?.invoke(errorMsg)
                activity.runOnUiThread {
                    Toast.makeText(activity, "广告加载失败：SDK配置问题", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: NoClassDefFoundError) {
            // 捕获 NoClassDefFoundError（在正常流程中，如果之前的try-catch没捕获到）
            val errorMsg = "SDK适配器类缺失，可能缺少某些依赖: ${e.message}"
            // This handler only sees missing-class errors raised outside the inner try, such as in
            // the request logging above. Errors from the ad request call itself are already caught
            // by the inner handlers.
            Log.e(TAG, errorMsg, e)
            Log.e(TAG, "这通常是因为SDK尝试加载未包含的适配器依赖，但不影响核心功能")
            onAdFailed?.invoke(errorMsg)
            activity.runOnUiThread {
                Toast.makeText(activity, "广告SDK配置错误，请联系技术支持", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // 捕获其他异常
            val errorMsg = "Failed to load reward video ad: ${e.message}"
            // Any other exception from this method ends here with the generic failure Toast.
            Log.e(TAG, errorMsg, e)
            onAdFailed?.invoke(errorMsg)
            activity.runOnUiThread {
                Toast.makeText(activity, activity.getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * 检查激励视频广告是否可用
     */
    fun isRewardAdReady(): Boolean {
        // SDK 初始化完成即视为可用
        return isInitialized
    }
}
