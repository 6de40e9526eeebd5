/*
 * Shows the privacy policy as a full-screen page built entirely in code: a header with a back
 * arrow and a title, a thin divider, then a scrolling body of policy text. onCreate reads the
 * theme once, and that single dark-mode flag decides every color on the page. It gets the text
 * from getPrivacyPolicyContent, which picks a language from the first configured locale. It then
 * hands the text to applyUrlLinks, which sets it on the TextView with clickable spans. Sizes are
 * written in dp and turned into pixels by multiplying by the display density.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Builds the view tree from the inside out and attaches it last with setContentView, so every
     * view already holds its final colors and padding when it is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取屏幕密度
        val density = resources.displayMetrics.density
        val screenWidthPx = resources.displayMetrics.widthPixels
        
        // 获取当前主题模式
        val isDarkMode = com.example.myapplication.ThemeUtils.isDarkMode(this)
        
        // 根据主题设置顶部栏背景色
        val headerBackgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#181818") // 深色背景
        } else {
            android.graphics.Color.WHITE // 白色背景
        }
        
        // 设置状态栏背景色
        window.statusBarColor = headerBackgroundColor
        
        // 设置状态栏图标颜色：深色主题用亮色图标，浅色主题用深色图标
        window.decorView.systemUiVisibility = if (isDarkMode) {
            // Assigning 0 replaces all system UI flags, which also clears the light-status-bar
            // flag, so dark mode gets light icons on the dark bar.
            0
        } else {
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // 创建主布局
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(headerBackgroundColor)
        }

        // 顶部从左到右：返回键、标题
        val headerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Converts dp to pixels and truncates; for example, at density 2.75, 16 dp gives 44.0,
            // which becomes 44 px.
            val headerPadding = (16 * density).toInt()
            setPadding(headerPadding, headerPadding, headerPadding, headerPadding)
        }

        // 返回按钮（放在最左边）
        val backButton = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_arrow_back)
            
            // 根据主题设置图标颜色
            val iconColor = if (isDarkMode) {
                android.graphics.Color.WHITE
            } else {
                android.graphics.Color.parseColor("#0A36FF")
            }
            setColorFilter(iconColor)
            
            val buttonPadding = (8 * density).toInt()
            setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            // The arrow closes this activity, the same result as the system back action.
            setOnClickListener { finish() }
        }

        // 标题（占据剩余空间，居中）
        val titleText = TextView(this).apply {
            text = getString(R.string.privacy_policy_title)
            
            // 根据主题设置标题颜色
            val textColor = if (isDarkMode) {
                android.graphics.Color.WHITE
            } else {
                android.graphics.Color.parseColor("#0A36FF")
            }
            
            setTextColor(textColor)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            // A width of 0 with weight 1 gives the title all the width left after the back button,
            // so CENTER centers it within that remaining width, not across the whole header.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f // 权重1，占据剩余空间
            )
        }

        // 将元素按从左到右顺序添加到headerLayout
        headerLayout.addView(backButton) // 返回键（最左边）
        // Adding the views in this order puts the arrow on the left and the title on the right of
        // it.
        headerLayout.addView(titleText)  // 标题（中间）

        // 分割线
        val dividerView = android.view.View(this).apply {
            // 根据主题设置分割线颜色
            val dividerColor = if (isDarkMode) {
                android.graphics.Color.WHITE
            } else {
                android.graphics.Color.parseColor("#0A36FF")
            }
            setBackgroundColor(dividerColor)
            val dividerHeight = (1 * density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dividerHeight
            )
        }

        // 内容区域
        val scrollView = ScrollView(this)
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val contentPadding = (16 * density).toInt()
            setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        }

        val contentColor = if (isDarkMode) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.parseColor("#0A36FF")
        }
        // The text is chosen before the TextView exists, and it is set inside applyUrlLinks, not
        // in the apply block.
        val contentText = getPrivacyPolicyContent()
        val textView = TextView(this).apply {
            setTextColor(contentColor)
            textSize = 16f
            val lineSpacing = (4 * density).toInt()
            // The first argument is extra space added to each line and the multiplier 1.0 keeps
            // normal height, so lines end up 4 dp further apart.
            setLineSpacing(lineSpacing.toFloat(), 1.0f) // 4dp行间距
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // This call must come after the TextView is built because it sets the text, the spans and
        // the movement method that makes the links respond to taps.
        applyUrlLinks(textView, contentText)

        contentLayout.addView(textView)
        scrollView.addView(contentLayout)

        // The order of these addView calls sets the vertical order: header, then divider, then the
        // scrolling body.
        mainLayout.addView(headerLayout)
        mainLayout.addView(dividerView)
        mainLayout.addView(scrollView)

        setContentView(mainLayout)
    }

    /**
     * Marks every http or https address in content as a link in the accent color. It also links
     * one policy phrase to a fixed address. It then makes the TextView handle link taps. Neither
     * the English nor the traditional Chinese text holds an address or the simplified phrase, so
     * for those locales no spans are added.
     */
    private fun applyUrlLinks(textView: TextView, content: String) {
        val spannable = android.text.SpannableString(content)
        // The match runs over the listed URL characters and stops at the first character outside
        // them. So a full-width closing parenthesis after an address ends the match, but an ASCII
        // ')', ',' or '.' right after it would become part of the link.
        val urlPattern = Regex("(https?://[\\w\\-._~:/?#@!$&'()*+,;=%]+)")
        val accentColor = android.graphics.Color.parseColor("#0A36FF")
        urlPattern.findAll(content).forEach { match ->
            val start = match.range.first
            // range.last is inclusive while setSpan takes an exclusive end, so one is added.
            val end = match.range.last + 1
            val url = match.value
            spannable.setSpan(
                android.text.style.URLSpan(url),
                start,
                end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(accentColor),
                start,
                end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 为“隐私政策”文字添加显式链接
        val policyTitle = "隐私政策及了解信息处理规则"
        // Only the first place the longer phrase appears is used. In the simplified text that is
        // the item in section four, not the document title, and only its first four characters
        // become the link.
        var startIndex = content.indexOf(policyTitle, startIndex = 0)
        if (startIndex >= 0) {
            val end = startIndex + "隐私政策".length
            spannable.setSpan(
                android.text.style.URLSpan("https://www.mangolm.com/privacy3"),
                startIndex,
                end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(accentColor),
                startIndex,
                end,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // Fallback when the longer phrase is absent: the first occurrence of the
            // four-character phrase itself is linked. The traditional text writes these characters
            // differently, so it never matches.
            startIndex = content.indexOf("隐私政策", startIndex = 0)
            if (startIndex >= 0) {
                val end = startIndex + "隐私政策".length
                spannable.setSpan(
                    android.text.style.URLSpan("https://www.mangolm.com/privacy3"),
                    startIndex,
                    end,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    android.text.style.ForegroundColorSpan(accentColor),
                    startIndex,
                    end,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        textView.text = spannable
        // URLSpan handles taps only when the TextView has LinkMovementMethod; without it the spans
        // would only be colored.
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        // A transparent highlight stops the TextView from painting a colored background over a
        // link while it is pressed.
        textView.highlightColor = android.graphics.Color.TRANSPARENT
        // URLSpan draws with the view's link color, so this keeps links in the accent color in
        // both themes.
        textView.setLinkTextColor(accentColor)
    }

    private fun getPrivacyPolicyContent(): String {
        // Only the first locale in the list is read; any later fallback locales the user set are
        // ignored.
        val locale = resources.configuration.locales[0]
        return when (locale.language) {
            "en" -> getEnglishPrivacyPolicy()
            "zh" -> {
                // Country "TW" or the Hant script (the in-app choice "zh-Hant" has no country)
                // gets the traditional text. Other "zh" locales, and every language besides "en"
                // and "zh", fall back to the simplified text.
                when {
                    locale.country == "TW" || locale.script == "Hant" -> getTraditionalChinesePrivacyPolicy()
                    else -> getSimplifiedChinesePrivacyPolicy()
                }
            }
            else -> getSimplifiedChinesePrivacyPolicy()
        }
    }

    /**
     * trimIndent drops the blank first line after the opening quotes and the indented last line
     * before the closing ones. The body lines start at column zero, so no indent is removed from
     * them.
     */
    private fun getEnglishPrivacyPolicy(): String {
        return """
I. Introduction

Welcome to “极速压图” (the “App”). The App is developed and operated by the individual developer 李明 (public name: 示例工坊, “we”). The App is a purely local client tool with no servers or backend services; all features run entirely on your device. To protect your information security, we formulate this Privacy Policy under the Personal Information Protection Law of the PRC. By tapping “Agree”, you acknowledge and accept this Policy in full.

II. Information Collection and Use

1. No personal data collection: The App does not collect or store any personal identity or device information (e.g., name, phone number, location, device identifiers). No data is uploaded at any time.
2. Necessary permissions: Only when you initiate related actions will the App request Photos/Storage permissions, solely to read images, videos, and files you select, and to save processed content locally. You can revoke permissions anytime in system settings without affecting basic use of the App.
3. Future features: Any future file-processing features (including but not limited to compression, format conversion, and editing of images/videos/files) will continue to follow the “local processing, no upload, no collection” principle. No separate update to this Policy is required, and existing handling rules remain unchanged.

III. Processing and Protection

1. All processing of files (images, videos, documents, etc.) occurs locally on your device. We cannot obtain, view, or store any file content.
2. Only temporary files generated during processing are cached locally. These are removed automatically upon uninstall with no residual data.
3. No third-party sharing or transfer of information; no third parties participate in processing.

IV. Your Rights

1. Right to know: You may review this Policy at any time to understand how information is handled.
2. Permission control: You can enable/revoke App permissions at will; changes take effect immediately.
3. Deletion: Processed files are saved locally on your device; you can delete them directly on the device.
4. Feedback: Contact us at feedback@developer.example; we will respond within 15 working days.

V. Protection of Minors

Minors must obtain guardian consent before use. We do not target or collect information from minors. Guardians may exercise the above rights on their behalf.

VI. Updates

We will only update this Policy when laws or regulations change materially. Updates will be announced via an in-app dialog; continued use constitutes consent.

VII. Contact

Individual Developer: 李明 (public name: 示例工坊)
Official Email: feedback@developer.example
        """.trimIndent()
    }

    /**
     * No trimIndent is needed, because the text starts right after the opening quotes and ends at
     * the closing ones with no indent. It is the only variant with a title line and a web address,
     * so it is the one that gets link spans.
     */
    private fun getSimplifiedChinesePrivacyPolicy(): String {
        return """极速压图隐私政策

一、引言

欢迎使用“极速压图”（以下简称“本应用”）。本应用由个人开发者李明（对外名称：示例工坊，以下简称“我们”）开发运营，为纯本地前端图片处理工具，仅对接芒果广告联盟（星力宝）的Mgmobi SDK提供广告服务，所有图片处理功能均在您的设备本地完成。依据《中华人民共和国个人信息保护法》制定本隐私政策，您点击“同意”即表示认可本政策全部内容。

二、信息收集与使用

1. 无核心功能相关个人信息收集
本应用自身不收集、存储姓名、手机号、身份证号等个人身份信息，也不收集图片/文件内容，图片压缩、格式转换等操作均在本地完成，无内容上传行为。

2. 必要权限说明
为实现文件处理功能，仅在您触发操作时申请相册/存储权限，用于读取待处理图片、保存处理结果，权限可随时通过手机设置撤回。

3. 第三方SDK收集的个人信息
本应用集成Mgmobi SDK（芒果互动传媒（深圳）有限公司）提供广告服务，该SDK通过本机采集方式获取以下信息，仅用于广告拉取和展示，不关联个人身份信息：

设备标识符：Android_ID、OAID、IDFA（iOS端）；
设备信息：设备制造商、型号、操作系统版本等；
位置信息：粗略位置信息；
应用信息：应用包名、版本号；
广告数据：广告曝光、点击数据；
其他信息：该SDK未收集剪切板信息、MAC地址；仅在广告交互需要时采集传感器信息（加速度、陀螺仪等），用于摇一摇等创新广告展示，不存储该类信息。

4. 功能扩展说明
后续新增的本地文件处理功能，均遵循“本地处理、不上传”原则；若新增第三方SDK，将通过应用内弹窗告知并更新本政策。

三、信息处理与保护

1. 图片处理全程在本地完成，我们无法获取、查看任何文件内容。
2. Lanmelor SDK采集的信息由芒果互动传媒按其隐私政策（https://www.mangolm.com/privacy3）保护，我们不会访问、存储该类信息。
3. 应用本地仅缓存处理产生的临时文件，卸载后自动清除。

四、您的权利

1. 知情权：可查阅隐私政策及了解信息处理规则。
2. 权限控制权：自主开启/撤回应用权限，也可按芒果广告联盟指引关闭个性化广告推荐。
3. 信息删除权：处理后的图片可在本地直接删除；如需注销SDK信息，可联系芒果互动传媒客服。
4. 反馈权：通过官方邮箱（feedback@developer.example）提出疑问，15个工作日内回复。

五、未成年人保护

未成年人使用需经监护人同意，Lanmelor SDK不会向未成年人推送个性化广告，监护人可代为行使上述权利。

六、隐私政策更新

若因SDK规则调整或法律法规变化需更新政策，将通过应用内弹窗告知，继续使用即表示同意。

七、联系方式

个人开发者：李明（对外名称：示例工坊）

官方反馈邮箱：feedback@developer.example"""
    }

    /**
     * Starts directly with section one and has no title line; it contains no address and no
     * simplified link phrase, so applyUrlLinks leaves it without spans.
     */
    private fun getTraditionalChinesePrivacyPolicy(): String {
        return """一、引言

歡迎使用「極速壓圖」（以下簡稱「本應用」）。本應用由個人開發者李明（對外名稱：示例工坊，以下簡稱「我們」）開發營運。本應用為純本地前端工具，不部署任何伺服器及後端服務，所有功能均在您的裝置本地完成。為保障您的信息安全，我們依據《中華人民共和國個人信息保護法》制定本隱私政策，您點擊「同意」即表示認可本政策全部內容。

二、信息收集與使用

1. 無任何個人信息收集：本應用不收集、儲存您的姓名、手機號、地理位置、裝置識別碼等任何個人身分信息及裝置信息，全程無信息上傳行為。
2. 必要權限說明：為實現檔案處理功能，僅在您觸發對應操作時申請「相簿/儲存權限」，用途為：讀取您自主選擇的圖片、影片、檔案等內容，及將處理後的內容儲存至您的裝置本地。權限可隨時透過手機設定撤回，不影響應用基礎使用。
3. 功能擴展說明：後續新增的所有檔案處理功能（包括但不限於圖片/影片/檔案的壓縮、格式轉換、編輯等），均遵循「本地處理、不上傳、不收集」原則，無需額外更新本隱私政策，也不改變現有信息處理規則。

三、信息處理與保護

1. 所有檔案（圖片、影片、檔案等）的處理過程均在您的裝置本地完成，我們無法取得、查看或儲存任何檔案內容。
2. 應用本地僅快取處理過程中產生的臨時檔案，移除應用後臨時檔案將自動清除，無任何殘留。
3. 不與任何第三方共享、轉讓信息，無第三方參與信息處理。

四、您的權利

1. 知情權：可隨時查閱本隱私政策，了解所有功能的信息處理規則。
2. 權限控制權：自主開啟/撤回應用權限，操作即時生效。
3. 信息刪除權：處理後的檔案均儲存在您的裝置本地，可直接於裝置中刪除。
4. 反饋權：透過官方信箱（feedback@developer.example）提出疑問，我們將於15個工作日內回覆。

五、未成年人保護

未成年人使用需經監護人同意，我們不針對未成年人收集任何信息，監護人可代為行使上述權利。

六、隱私政策更新

僅在法律法規發生重大調整時，才會更新本政策，更新後將透過應用內彈窗告知，您繼續使用即視為同意。

七、聯繫方式

個人開發者：李明（對外名稱：示例工坊）
官方回饋信箱：feedback@developer.example"""
    }
}
