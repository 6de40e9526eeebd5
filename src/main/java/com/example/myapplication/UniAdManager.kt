/*
 * Finds an ad SDK manager class at runtime by reflection, initializes it once, and shows a
 * simulated reward screen. initialize() tries fixed class names first, then adapter classes whose
 * static getter returns an object whose runtime class is used instead. Next it looks for a nested
 * InitConfig class, fills it through setters, and resolves a static init method through lookups
 * that grow looser step by step. After a successful init it applies the privacy config, first
 * through UniAdPrivacyConfig and then by reflection. Exceptions are logged and swallowed so the
 * app keeps running, and the isInitialized flag in this singleton records success.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.util.Log
import io.dcloud.ads.core.DCloudAdManager
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

/**
 * uni-ad SDK 广告管理器
 * 封装 uni-ad SDK 的初始化和广告调用
 */
object UniAdManager {
    /**
     * Single log tag shared by every Log call in this object, so all SDK lookup and init messages
     * can be filtered together.
     */
    private const val TAG = "UniAdManager"
    
    /**
     * Passed to setAppId on the config object and printed again in the configuration summary after
     * a successful init.
     */
    private const val APP_ID = "YOUR_UNI_APP_ID"
    // 使用媒体 ID (adId / mediaId)
    private const val MEDIA_ID = "YOUR_MEDIA_ID"
    // 激励视频广告位 ID (adpid)
    private const val REWARD_AD_ID = "YOUR_REWARD_AD_ID"
    
    /**
     * Guard for initialize(); it becomes true only after an init invocation returns without
     * throwing. A failed attempt leaves it false, so the next call runs the whole search again.
     */
    private var isInitialized = false
    /**
     * isRewardAdReady() needs this to be non-null as well as isInitialized being true.
     */
    private var rewardAdInstance: Any? = null
    private var rewardAdListener: Any? = null
    
    /**
     * 初始化 uni-ad SDK
     */
    fun initialize(context: Context) {
        // After a successful init, later calls do nothing, so callers may invoke this from several
        // entry points without initializing twice.
        if (isInitialized) {
            Log.d(TAG, "UniAd SDK already initialized")
            return
        }
        
        // 使用反射尝试初始化，如果类不存在则记录警告
        // 项目运行时不会因为找不到类而抛出错误，而是优雅地记录警告
        try {
            // 尝试多个可能的类名
            val possibleClassNames = listOf(
                "io.dcloud.ads.core.DCloudAdManager",
                "io.dcloud.ad.DCloudAdManager",
                "io.dcloud.uniad.DCloudAdManager",
                "com.dcloud.ad.DCloudAdManager",
                "com.dcloud.uniad.DCloudAdManager",
                // 可能的其他包名
                "io.dcloud.ad.manager.DCloudAdManager",
                "com.dcloud.ad.manager.DCloudAdManager",
                "io.dcloud.uniad.manager.DCloudAdManager",
                "com.dcloud.uniad.manager.DCloudAdManager"
            )
            
            // Stays null until a lookup succeeds. Every later method on it is invoked with a null
            // receiver, so the init and privacy methods found on it must be static.
            var sdkManagerClass: Class<*>? = null
            
            // 尝试找到 DCloudAdManager 类
            for (className in possibleClassNames) {
                try {
                    // Class.forName loads the class and runs its static initializers. A
                    // ClassNotFoundException only moves on to the next name, while other
                    // exceptions escape to the outer catch.
                    sdkManagerClass = Class.forName(className)
                    Log.d(TAG, "Found DCloudAdManager class: $className")
                    // The first name that loads wins, so the order of possibleClassNames sets the
                    // priority.
                    break
                } catch (e: ClassNotFoundException) {
                    // 继续尝试下一个类名
                    continue
                }
            }
            
            // 如果找不到 DCloudAdManager，尝试通过适配器或其他中间类
            if (sdkManagerClass == null) {
                // Only reached when none of the direct names loaded. Adapter classes are asked for
                // a manager object, and that object's class replaces the direct lookup.
                Log.d(TAG, "Attempting to find uni-ad classes through adapters...")
                
                // 尝试通过已知的适配器类来找到 uni-ad SDK
                try {
                    // 搜索可能的入口类
                    val adapterCandidates = listOf(
                        "com.fl.saas.s2s.sdk.UniAdAdapter",
                        "com.fl.saas.s2s.sdk.adapter.UniAdAdapter",
                        "com.fl.saas.s2s.sdk.manager.UniAdManager",
                        "com.octopus.ad.UniAdAdapter",
                        "com.octopus.ad.adapter.UniAdAdapter",
                        "com.octopus.ad.manager.UniAdManager",
                        // 可能的其他类名
                        "io.dcloud.uniad.native.UniAdNative",
                        "com.dcloud.uniad.native.UniAdNative",
                        "io.dcloud.uniad.core.UniAdCore",
                        "com.dcloud.uniad.core.UniAdCore",
                        "io.dcloud.uniad.UniAd",
                        "com.dcloud.uniad.UniAd",
                        "io.dcloud.uniad.AdManager",
                        "com.dcloud.uniad.AdManager",
                        "io.dcloud.uniad.adapter.AdapterFactory",
                        "com.dcloud.uniad.adapter.AdapterFactory",
                        "io.dcloud.uniad.factory.AdFactory",
                        "com.dcloud.uniad.factory.AdFactory"
                    )
                    
                    // Holds every adapter name that loaded, even when neither getter produced an
                    // object. It is only used to choose the warning below.
                    val foundAdapters = mutableListOf<String>()
                    for (adapterClassName in adapterCandidates) {
                        try {
                            val adapterClass = Class.forName(adapterClassName)
                            foundAdapters.add(adapterClassName)
                            Log.d(TAG, "Found potential adapter class: $adapterClassName")
                            
                            // 先尝试 getAdManager()，调用失败时再尝试 getInstance()
                            try {
                                // getMethod with no parameter types finds a public no-arg method,
                                // and invoke(null) works only if it is static. An instance method
                                // throws here, and control falls back to getInstance.
                                val result = adapterClass.getMethod("getAdManager").invoke(null)
                                // If getAdManager returns null, no exception is thrown, so
                                // getInstance is not tried for this adapter and the loop moves on
                                // to the next candidate.
                                if (result != null) {
                                    // Only the runtime class of the returned object is kept and
                                    // the object itself is dropped, so init is later looked up as
                                    // a static method on that class.
                                    sdkManagerClass = result.javaClass
                                    Log.d(TAG, "Found AdManager through adapter: $adapterClassName")
                                    break
                                }
                            } catch (e: Exception) {
                                // Reached only when getAdManager is missing, is not static, or
                                // throws.
                                try {
                                    val result = adapterClass.getMethod("getInstance").invoke(null)
                                    if (result != null) {
                                        sdkManagerClass = result.javaClass
                                        Log.d(TAG, "Found AdManager instance through adapter: $adapterClassName")
                                        break
                                    }
                                } catch (e2: Exception) {
                                    // 方法不存在或调用失败，继续尝试下一个
                                }
                            }
                        } catch (e: ClassNotFoundException) {
                            continue
                        }
                    }
                    
                    // The warning fires only when no candidate class loaded. If some loaded but
                    // none returned an object, the gate below handles it.
                    if (foundAdapters.isEmpty()) {
                        Log.w(TAG, "No adapter classes found. uniad-native-release.aar may not contain DCloudAdManager.")
                        Log.w(TAG, "Please check uni-ad SDK documentation or use Octopus/FanLian SDKs directly.")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to search adapter classes: ${e.message}")
                }
            }
            
            // Final gate. Returning here leaves isInitialized false, so ads stay unavailable and a
            // later call will search again.
            if (sdkManagerClass == null) {
                // The count reported covers only the direct names list, nine entries, and not the
                // adapter candidates.
                Log.w(TAG, "DCloudAdManager not found after trying ${possibleClassNames.size} possible class names.")
                Log.w(TAG, "All aar/jar files in libs/ have been loaded via fileTree.")
                Log.w(TAG, "Possible reasons:")
                Log.w(TAG, "  1. uni-ad SDK classes may be in a different package name")
                Log.w(TAG, "  2. uni-ad SDK may need to be downloaded separately from uni-app framework")
                Log.w(TAG, "  3. Check uni-ad SDK documentation: https://ask.dcloud.net.cn/article/40886")
                Log.w(TAG, "  4. uniad-native-release.aar may only be a core library, actual ad management may be in adapters")
                Log.w(TAG, "  5. May need to use Octopus/FanLian SDKs directly instead of through uni-ad unified interface")
                Log.w(TAG, "Application will continue to run, but ads will not be available until SDK is integrated.")
                return
            }
            
            // 尝试初始化 SDK（使用 InitConfig）
            try {
                // 尝试多个可能的 InitConfig 类名
                val possibleInitConfigClassNames = listOf(
                    "io.dcloud.ads.core.DCloudAdManager\$InitConfig",
                    "io.dcloud.ad.DCloudAdManager\$InitConfig",
                    "com.dcloud.ad.DCloudAdManager\$InitConfig"
                )
                
                // Whether this nested class is found picks the path. If it is missing, init is
                // called with plain arguments; if it is found, a config object is built and
                // passed.
                var initConfigClass: Class<*>? = null
                for (configClassName in possibleInitConfigClassNames) {
                    try {
                        initConfigClass = Class.forName(configClassName)
                        Log.d(TAG, "Found InitConfig class: $configClassName")
                        break
                    } catch (e: ClassNotFoundException) {
                        continue
                    }
                }
                
                // In the no-config path, init(Context, String) with MEDIA_ID is tried first and
                // init(Context) second. Both must be static because they are invoked with a null
                // receiver.
                if (initConfigClass == null) {
                    Log.w(TAG, "InitConfig class not found, trying alternative initialization methods")
                    // 尝试直接使用字符串参数初始化
                    try {
                        val initMethod = sdkManagerClass.getMethod("init", Context::class.java, String::class.java)
                        initMethod.invoke(null, context, MEDIA_ID)
                        Log.d(TAG, "DCloudAdManager initialized with media ID: $MEDIA_ID")
                        isInitialized = true
                    } catch (e: Exception) {
                        // 尝试其他初始化方法
                        try {
                            val initMethod = sdkManagerClass.getMethod("init", Context::class.java)
                            initMethod.invoke(null, context)
                            Log.d(TAG, "DCloudAdManager initialized")
                            isInitialized = true
                        } catch (e2: Exception) {
                            Log.w(TAG, "Failed to initialize DCloudAdManager with any method", e2)
                            // Returning here skips the privacy setup and leaves isInitialized
                            // false.
                            return
                        }
                    }
                } else {
                    // 创建配置对象
                    val config = initConfigClass.getConstructor().newInstance()
                    
                    // 尝试调用 setter 方法
                    try {
                        // Setter failures are only logged. Init still proceeds with whatever
                        // defaults the config object holds.
                        val setAppId = initConfigClass.getMethod("setAppId", String::class.java)
                        setAppId.invoke(config, APP_ID)
                        Log.d(TAG, "Set AppId: $APP_ID")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to call setAppId", e)
                    }
                    
                    try {
                        // setAdId is preferred, and setMediaId is tried only if setAdId fails.
                        // Both receive MEDIA_ID.
                        val setAdId = initConfigClass.getMethod("setAdId", String::class.java)
                        setAdId.invoke(config, MEDIA_ID)
                        Log.d(TAG, "Set AdId: $MEDIA_ID")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to call setAdId, trying setMediaId", e)
                        // 尝试其他可能的方法名
                        try {
                            val setMediaId = initConfigClass.getMethod("setMediaId", String::class.java)
                            setMediaId.invoke(config, MEDIA_ID)
                            Log.d(TAG, "Set MediaId: $MEDIA_ID")
                        } catch (e2: Exception) {
                            Log.w(TAG, "Failed to call setMediaId", e2)
                        }
                    }
                    
                    // 调用初始化方法（尝试多种可能的签名）
                    // 优先查找公开的 init 方法
                    var initMethod: Method? = null
                    // The exact public signature is tried first. Only when it and the declared
                    // lookup both fail does the diagnostic and loose-matching chain below run.
                    try {
                        initMethod = sdkManagerClass.getMethod("init", Context::class.java, initConfigClass)
                        Log.d(TAG, "Found init method via getMethod")
                    } catch (e: NoSuchMethodException) {
                        // 尝试获取 declared 方法
                        try {
                            // getDeclaredMethod also finds non-public methods, but only those
                            // declared on this class itself. isAccessible is set so that invoke is
                            // allowed.
                            initMethod = sdkManagerClass.getDeclaredMethod("init", Context::class.java, initConfigClass)
                            initMethod.isAccessible = true
                            Log.d(TAG, "Found init method via getDeclaredMethod")
                        } catch (e2: NoSuchMethodException) {
                            // 列出可用方法，便于排查
                            val declaredMethods = sdkManagerClass.declaredMethods
                            // These counts and the listings below are logged only for diagnosis.
                            // They help match the real method signatures when the expected init is
                            // absent.
                            val allMethods = sdkManagerClass.methods
                            Log.d(TAG, "Total declared methods: ${declaredMethods.size}")
                            Log.d(TAG, "Total methods (including inherited): ${allMethods.size}")
                            
                            // 查找所有包含 "init" 的方法（不区分大小写）
                            val initMethodCandidates = allMethods.filter { 
                                // The case-insensitive match also picks up names such as
                                // initialize or initSDK, which feed the candidate filter below.
                                it.name.contains("init", ignoreCase = true) 
                            }
                            
                            // 查找所有静态方法（可能是 init）
                            val staticMethods = allMethods.filter { 
                                Modifier.isStatic(it.modifiers) 
                            }
                            
                            Log.d(TAG, "Methods containing 'init': ${initMethodCandidates.size}")
                            initMethodCandidates.forEach { method ->
                                val params = method.parameterTypes.joinToString { it.simpleName }
                                val isStatic = Modifier.isStatic(method.modifiers)
                                Log.d(TAG, "  - ${if (isStatic) "static " else ""}${method.name}($params)")
                            }
                            
                            Log.d(TAG, "Static methods: ${staticMethods.size}")
                            // Only the first ten static methods are logged, which keeps the log
                            // short on large classes.
                            staticMethods.take(10).forEach { method ->
                                val params = method.parameterTypes.joinToString { it.simpleName }
                                Log.d(TAG, "  - static ${method.name}($params)")
                            }
                            
                            // 尝试查找其他可能的方法名
                            for (methodName in listOf("init", "initialize", "initSDK", "initAd")) {
                                try {
                                    initMethod = sdkManagerClass.getMethod(methodName, Context::class.java, initConfigClass)
                                    Log.d(TAG, "Found method via getMethod with name: $methodName")
                                    break
                                } catch (e3: NoSuchMethodException) {
                                    // 继续尝试下一个方法名
                                }
                            }
                            
                            // 查找包含 "init" 的方法，第一个参数是 Context，第二个参数与 initConfigClass 类型兼容
                            val candidates = initMethodCandidates.filter { method ->
                                val paramTypes = method.parameterTypes
                                // Assignability is accepted in either direction. For example, a
                                // parameter declared as Object matches, because
                                // Object.isAssignableFrom(initConfigClass) is true. Staticness is
                                // not checked here, so a chosen instance method fails at the
                                // null-receiver invoke.
                                paramTypes.size == 2 && 
                                paramTypes[0] == Context::class.java &&
                                (paramTypes[1] == initConfigClass || 
                                 paramTypes[1].isAssignableFrom(initConfigClass) ||
                                 initConfigClass.isAssignableFrom(paramTypes[1]))
                            }
                            // The first candidate wins, and it overwrites any method already found
                            // by the alternative-name loop.
                            if (candidates.isNotEmpty()) {
                                for (method in candidates) {
                                    method.isAccessible = true
                                    val paramTypes = method.parameterTypes
                                    Log.d(TAG, "Found matching init method: ${paramTypes.joinToString { it.simpleName }}")
                                    initMethod = method
                                    break
                                }
                            }
                            
                            // 如果还是找不到，尝试使用 config 实例的实际类型
                            if (initMethod == null && config != null) {
                                try {
                                    val configClass = config.javaClass
                                    initMethod = sdkManagerClass.getMethod("init", Context::class.java, configClass)
                                    Log.d(TAG, "Found init method using config instance type: ${configClass.name}")
                                } catch (e3: NoSuchMethodException) {
                                    try {
                                        val configClass = config.javaClass
                                        initMethod = sdkManagerClass.getDeclaredMethod("init", Context::class.java, configClass)
                                        initMethod?.isAccessible = true
                                        Log.d(TAG, "Found init method via getDeclaredMethod using config instance type")
                                    } catch (e4: NoSuchMethodException) {
                                        // 继续尝试其他方式
                                    }
                                }
                            }
                            
                            // 最后尝试：查找所有名为 "init" 的静态方法，但检查参数类型
                            if (initMethod == null) {
                                // Last resort: any public static method named init whose first
                                // parameter is Context. The second parameter is not checked, so a
                                // mismatch only shows up as an exception at invoke, which the
                                // catch below handles.
                                val allInitMethods = allMethods.filter { 
                                    it.name == "init" && 
                                    Modifier.isStatic(it.modifiers)
                                }
                                if (allInitMethods.isNotEmpty()) {
                                    // 选择参数类型匹配的方法
                                    for (method in allInitMethods) {
                                        val paramTypes = method.parameterTypes
                                        if (paramTypes.size == 2 && paramTypes[0] == Context::class.java) {
                                            try {
                                                method.isAccessible = true
                                                val paramTypes = method.parameterTypes
                                                Log.d(TAG, "Found potential init method: ${paramTypes.joinToString { it.name }}")
                                                initMethod = method
                                                break
                                            } catch (e3: Exception) {
                                                // 无法访问，继续尝试
                                                initMethod = method
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // This exception is caught by the surrounding catch, which logs it and returns
                    // without marking the SDK initialized.
                    if (initMethod == null) {
                        throw NoSuchMethodException("init method not found with signature: init(Context, InitConfig)")
                    }
                    
                    // Static call with a null receiver. An exception thrown inside the SDK arrives
                    // wrapped in InvocationTargetException and is handled by the catch below.
                    initMethod.invoke(null, context, config)
                    Log.d(TAG, "DCloudAdManager initialized with InitConfig")
                    
                    // Set only after invoke returns, so a throwing init leaves the flag false.
                    isInitialized = true
                    
                    // 输出 SDK 配置信息，用于后台配置对照
                    try {
                        // This configuration summary is only logged. Failing to read the package
                        // info does not undo the successful init.
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        val versionName = packageInfo.versionName ?: "unknown"
                        val versionCode = packageInfo.versionCode
                        Log.i(TAG, "========================================")
                        Log.i(TAG, "uni-ad SDK Configuration Summary:")
                        Log.i(TAG, "  AppId: $APP_ID")
                        Log.i(TAG, "  MediaId (AdId): $MEDIA_ID")
                        Log.i(TAG, "  Reward Ad ID (adpid): $REWARD_AD_ID")
                        Log.i(TAG, "  Application ID: ${context.packageName}")
                        Log.i(TAG, "  Version Name: $versionName")
                        Log.i(TAG, "  Version Code: $versionCode")
                        Log.i(TAG, "========================================")
                        Log.i(TAG, "Please verify in uni-ad backend:")
                        Log.i(TAG, "  1. AppId matches: $APP_ID")
                        Log.i(TAG, "  2. MediaId matches: $MEDIA_ID")
                        Log.i(TAG, "  3. Ad slot ID matches: $REWARD_AD_ID")
                        Log.i(TAG, "  4. Version filter matches: $versionName")
                        Log.i(TAG, "  5. Ad slot status is '运行中' (Running)")
                        Log.i(TAG, "========================================")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to get package info", e)
                    }
                }
            } catch (e: Exception) {
                // Returning here skips the privacy setup, because it is only applied after a
                // successful init.
                Log.w(TAG, "Failed to initialize DCloudAdManager", e)
                Log.w(TAG, "Application will continue to run, but ads will not be available.")
                return
            }
            
            // 配置隐私保护（仅在初始化成功后设置）
            try {
                // 尝试通过 Java 辅助类设置隐私配置
                UniAdPrivacyConfig.setPrivacyConfig()
                // If the helper throws, the reflective fallback below is tried with the same
                // manager class.
                Log.d(TAG, "Privacy config set via Java helper class")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set privacy config via Java helper, trying reflection", e)
                // 如果辅助类失败，尝试反射方式
                try {
                    setPrivacyConfig(sdkManagerClass, context)
                } catch (e2: Exception) {
                    Log.w(TAG, "Failed to set privacy config via reflection", e2)
                    // 隐私配置失败不影响 SDK 使用，只记录警告
                }
            }
        } catch (e: Exception) {
            // Outer safety net for any other exception from the lookup steps. isInitialized stays
            // false.
            Log.w(TAG, "Failed to initialize UniAd SDK", e)
            Log.w(TAG, "Application will continue to run, but ads will not be available.")
        }
    }
    
    /**
     * 设置隐私保护配置
     */
    private fun setPrivacyConfig(sdkManagerClass: Class<*>, context: Context) {
        // UniAdPrivacyConfig.create() must return an instance of the compile-time
        // DCloudAdManager.PrivacyConfig type. A different type throws ClassCastException, which
        // the outer catch logs.
        try {
            // 创建隐私配置对象
            val privacyConfig = UniAdPrivacyConfig.create() as DCloudAdManager.PrivacyConfig
            
            // 尝试使用类名字符串（因为 PrivacyConfig 可能是内部类）
            try {
                // Looks up a public setPrivacyConfig on the manager class that takes the nested
                // PrivacyConfig type, and invokes it statically.
                val privacyConfigClass = Class.forName("io.dcloud.ads.core.DCloudAdManager\$PrivacyConfig")
                val setPrivacyConfigMethod = sdkManagerClass.getMethod("setPrivacyConfig", privacyConfigClass)
                setPrivacyConfigMethod.invoke(null, privacyConfig)
                Log.d(TAG, "Privacy config set successfully via Java helper class")
            } catch (e: Exception) {
                Log.d(TAG, "Failed to set privacy config using PrivacyConfig class name, trying alternative method", e)
                // 如果失败，尝试反射查找方法
                val methods = sdkManagerClass.methods
                // Fallback: each public one-argument setPrivacyConfig is tried in turn. A
                // parameter type that does not fit throws, which is logged, and the first call
                // that succeeds returns.
                for (method in methods) {
                    if (method.name == "setPrivacyConfig" && method.parameterCount == 1) {
                        val paramType = method.parameterTypes[0]
                        try {
                            method.invoke(null, privacyConfig)
                            Log.d(TAG, "Privacy config set successfully (via reflection)")
                            return
                        } catch (e3: Exception) {
                            Log.d(TAG, "Method found but invocation failed, trying next method", e3)
                        }
                    }
                }
                // Reached only when no overload accepted the config. This is logged as a warning
                // and never rethrown.
                Log.w(TAG, "Failed to find or invoke setPrivacyConfig method")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set privacy config", e)
            // 不抛出异常，因为这不应该阻止 SDK 初始化
        }
    }
    
    /**
     * 显示激励视频广告（测试用：显示黑屏10秒倒计时）
     * 注释：暂时不加载真实广告，用黑屏倒计时模拟
     */
    fun showRewardAd(
        activity: Activity,
        onAdWatched: () -> Unit,
        onAdFailed: ((String) -> Unit)? = null
    ) {
        // The SDK is not used here, and initialization is not checked. The reward flow is
        // simulated by TestAdActivity.
        Log.d(TAG, "Showing test ad (black screen with 10 second countdown)")
        
        // onAdWatched is handed to TestAdActivity, which decides when to call it. onAdFailed fires
        // only if starting that activity throws.
        try {
            // 显示黑屏倒计时广告，10秒后回调
            TestAdActivity.start(activity, onAdWatched)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show test ad", e)
            onAdFailed?.invoke("Failed to show test ad: ${e.message}")
        }
    }
    
    /**
     * 创建激励视频广告监听器
     */
    private fun createRewardAdListener(
        adClass: Class<*>,
        onAdWatched: () -> Unit,
        onAdFailed: ((String) -> Unit)?
    ): Any {
        // 尝试多个可能的监听器类名
        var listenerIntf: Class<*>? = null
        // The first listener interface that loads is used. If none loads, a plain object is
        // returned instead of a proxy.
        for (className in listOf(
            "io.dcloud.ads.core.v2.reward.DCRewardAdListener",
            "io.dcloud.ad.RewardVideoAdListener",
            "io.dcloud.uniad.RewardVideoAdListener",
            "com.dcloud.ad.RewardVideoAdListener",
            "com.dcloud.uniad.RewardVideoAdListener"
        )) {
            try {
                listenerIntf = Class.forName(className)
                Log.d(TAG, "Found listener class: $className")
                break
            } catch (e: ClassNotFoundException) {
                continue
            }
        }
        
        // The dynamic proxy sends every interface call through the handler below, which chooses a
        // branch by method name alone, so different SDK naming styles land in the same branches.
        return if (listenerIntf != null) {
            // 使用动态代理实现监听器
            Proxy.newProxyInstance(
                listenerIntf.classLoader,
                arrayOf(listenerIntf)
            ) { _: Any, method: Method, args: Array<Any?>? ->
                when (method.name) {
                    "onAdLoaded", "onLoad" -> {
                        Log.d(TAG, "onAdLoaded called")
                    }
                    "onAdShow", "onShow" -> {
                        Log.d(TAG, "onAdShow called")
                    }
                    "onReward", "onRewardVerify", "onRewarded", "onAdReward" -> {
                        // 尝试获取广告提供商信息
                        var provider = "unknown"
                        // The first argument, if any, is treated as reward info. Its provider is
                        // read through a getString(String) method found by reflection.
                        val rewardInfo = if (args != null && args.isNotEmpty()) args[0] else null
                        if (rewardInfo != null) {
                            try {
                                // 尝试获取 provider 字段
                                val getStringMethod = rewardInfo.javaClass.getMethod("getString", String::class.java)
                                // A result that is null or not a String leaves provider as
                                // "unknown".
                                provider = getStringMethod.invoke(rewardInfo, "provider") as? String ?: "unknown"
                                Log.i(TAG, "Ad reward received from provider: $provider")
                            } catch (e: Exception) {
                                Log.d(TAG, "onReward called (provider info not available): ${e.message}")
                            }
                        } else {
                            Log.d(TAG, "onReward called")
                        }
                        
                        // 记录广告提供商信息到日志（便于开发者查看）
                        Log.i(TAG, "========================================")
                        Log.i(TAG, "Reward Ad Provider: $provider")
                        Log.i(TAG, "This indicates which ad source (穿山甲/优量汇/快手/etc.) is being used")
                        Log.i(TAG, "========================================")
                        
                        // The reward callback fires for any of the reward method names, even when
                        // reading the provider failed.
                        onAdWatched()
                    }
                    "onAdClose", "onClose" -> {
                        Log.d(TAG, "onAdClose called")
                    }
                    "onAdFailed", "onNoAd", "onError", "onLoadError" -> {
                        // Kotlin's toString on a nullable value returns "null" for a null first
                        // argument. A call with no arguments reports "Unknown error".
                        val errorMsg = if (args != null && args.isNotEmpty()) {
                            args[0].toString()
                        } else {
                            "Unknown error"
                        }
                        Log.e(TAG, "onError called: $errorMsg")
                        onAdFailed?.invoke(errorMsg)
                    }
                    else -> {
                        Log.d(TAG, "Unknown method called: ${method.name}")
                    }
                }
                // The handler returns null for every method, so every listener method is treated
                // as returning nothing.
                null
            }
        } else {
            // 如果找不到监听器接口，返回一个普通的回调对象
            object {
                /**
                 * This fallback object implements no SDK interface, so its methods can only be
                 * reached by reflection. onReward and onError forward to the same callbacks as the
                 * proxy.
                 */
                fun onAdLoaded() { Log.d(TAG, "onAdLoaded called") }
                fun onAdShow() { Log.d(TAG, "onAdShow called") }
                fun onReward() {
                    Log.d(TAG, "onReward called")
                    onAdWatched()
                }
                fun onAdClose() { Log.d(TAG, "onAdClose called") }
                fun onError(error: String) {
                    Log.e(TAG, "onError called: $error")
                    onAdFailed?.invoke(error)
                }
            }
        }
    }
    
    /**
     * 检查广告是否已准备好
     */
    fun isRewardAdReady(): Boolean {
        // Both conditions are needed: a successful initialize() sets only the flag, and a reward
        // ad instance must also be present.
        return isInitialized && rewardAdInstance != null
    }
}
