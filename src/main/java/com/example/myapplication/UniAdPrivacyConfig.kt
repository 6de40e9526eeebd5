/*
 * Hands a default-constructed DCloudAdManager.PrivacyConfig to the uni-ad SDK: create builds it,
 * setPrivacyConfig passes it on.
 */
package com.example.myapplication

import io.dcloud.ads.core.DCloudAdManager

/**
 * uni-ad SDK 隐私配置辅助类
 */
object UniAdPrivacyConfig {

    /**
     * 设置隐私保护配置
     */
    fun setPrivacyConfig() {
        DCloudAdManager.setPrivacyConfig(create())
    }

    /**
     * 创建隐私配置对象
     */
    fun create(): DCloudAdManager.PrivacyConfig = DCloudAdManager.PrivacyConfig()
}
