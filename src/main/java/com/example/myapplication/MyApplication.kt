package com.example.myapplication

import android.app.Application

/**
 * 应用入口：启动广告 SDK，并为测试广告页传递回调
 */
class MyApplication : Application() {

    /**
     * TestAdActivity.start stores the reward callback here; TestAdActivity reads it in onCreate.
     */
    var testAdCallback: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // 初始化 ManGo SDK（使用默认 APP_ID）
        ManGoAdManager.initialize(this)
    }
}
