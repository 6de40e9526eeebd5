/*
 * Builds a language picker screen in code, with no XML layout: a title bar with a back arrow, a
 * divider, a large box naming the active language, and three tappable options below it. The chosen
 * language tag lives in a private preferences file. onCreate reads the tag into currentLanguage,
 * builds the views, then calls updateUI to fill in the texts. Confirming a new option saves the
 * tag, applies it as the app locale through AppCompatDelegate and recreates the activity, so the
 * next onCreate reads the saved tag and redraws the screen.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class LanguageSettingsActivity : AppCompatActivity() {

    /**
     * The three tags are language tags passed to LocaleListCompat.forLanguageTags, and they are
     * also the values stored under KEY_LANGUAGE and matched in updateUI, so renaming one changes
     * what already-saved preferences match.
     */
    companion object {
        const val LANG_ZH_CN = "zh-Hans"
        const val LANG_ZH_TW = "zh-Hant"
        const val LANG_EN = "en"
        const val PREFS_NAME = "language_prefs"
        const val KEY_LANGUAGE = "language"
    }

    /**
     * Holds the tag read in onCreate or the one just confirmed in the dialog;
     * showConfirmationDialog compares against it to skip the active language.
     */
    private lateinit var currentLanguage: String
    private lateinit var mainBtn: TextView
    private lateinit var option1: TextView
    private lateinit var option2: TextView
    private lateinit var option3: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Density scales dp values to pixels: at 2.0 the 24 dp top padding becomes 48 px, and
        // toInt truncates, so 2 dp at 1.75 gives 3 px.
        val dpi = resources.displayMetrics.density

        // 读取当前语言
        val sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to LANG_ZH_CN; the elvis fallback only covers the nullable
        // return type of getString.
        currentLanguage = sharedPrefs.getString(KEY_LANGUAGE, LANG_ZH_CN) ?: LANG_ZH_CN

        // ====== 根据深色模式动态初始化颜色 ======
        val isDark = ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        val mainBtnColor = if (isDark) Color.parseColor("#222222") else Color.WHITE
        val mainBtnBorderColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        val textColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        val dividerColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")

        // 创建主容器
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }

        // ====== 标题栏 ======
        val titleBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(backgroundColor)
            setPadding(0, (24 * dpi).toInt(), 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }

        val backButton = TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * dpi).toInt(), 0, (8 * dpi).toInt(), 0)
            setOnClickListener { finish() }
        }

        val titleText = TextView(this).apply {
            text = getString(R.string.settings_language_title)
            setTextColor(textColor)
            textSize = 28f
            setPadding((8 * dpi).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        titleBar.addView(backButton)
        titleBar.addView(titleText)
        rootLayout.addView(titleBar)

        // 分隔线
        val divider = View(this).apply {
            setBackgroundColor(dividerColor)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (2 * dpi).toInt()
            ).apply {
                leftMargin = (16 * dpi).toInt()
                rightMargin = (16 * dpi).toInt()
            }
        }
        rootLayout.addView(divider)

        // ====== 主按钮（显示当前语言） ======
        mainBtn = TextView(this).apply {
            setTextColor(textColor)
            textSize = 40f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, (16 * dpi).toInt(), 0, (16 * dpi).toInt())
            background = GradientDrawable().apply {
                setColor(mainBtnColor)
                setStroke((2 * dpi).toInt(), mainBtnBorderColor)
                cornerRadius = 18 * dpi
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins((16 * dpi).toInt(), (32 * dpi).toInt(), (16 * dpi).toInt(), (32 * dpi).toInt())
            }
        }
        rootLayout.addView(mainBtn)

        // ====== 三个选项（始终显示） ======
        val optionsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // The options are created blank here; listeners are attached after setContentView and
        // their texts come from updateUI.
        option1 = createOptionTextView(textColor)
        option2 = createOptionTextView(textColor)
        option3 = createOptionTextView(textColor)

        optionsLayout.addView(option1)
        optionsLayout.addView(option2)
        optionsLayout.addView(option3)

        rootLayout.addView(optionsLayout)
        setContentView(rootLayout)

        // 状态栏设置
        window.statusBarColor = backgroundColor
        // The light-status-bar flag gives dark icons on the light palette; clearing the flags to 0
        // in dark mode keeps light icons on the dark bar.
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // ====== 绑定点击事件 ======
        option1.setOnClickListener { showConfirmationDialog(getString(R.string.language_zh_cn), LANG_ZH_CN) }
        option2.setOnClickListener { showConfirmationDialog(getString(R.string.language_zh_tw), LANG_ZH_TW) }
        option3.setOnClickListener { showConfirmationDialog(getString(R.string.language_en), LANG_EN) }

        // UI初始化
        updateUI()
    }

    /**
     * Reads density again because the dpi in onCreate is a local; full width plus center gravity
     * centers each label in the column.
     */
    private fun createOptionTextView(textColor: Int): TextView {
        val dpi = resources.displayMetrics.density
        return TextView(this).apply {
            setTextColor(textColor)
            textSize = 32f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, (8 * dpi).toInt(), 0, (8 * dpi).toInt())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * All three labels are reset first so that only one carries the check mark. For example, with
     * currentLanguage equal to LANG_EN, option3 reads the English name followed by ✓ and mainBtn
     * shows that same name.
     */
    private fun updateUI() {
        // 重置选项文本
        option1.text = getString(R.string.language_zh_cn)
        option2.text = getString(R.string.language_zh_tw)
        option3.text = getString(R.string.language_en)
        when (currentLanguage) {
            LANG_ZH_CN -> {
                mainBtn.text = getString(R.string.language_zh_cn)
                option1.text = "${getString(R.string.language_zh_cn)} ✓"
            }
            LANG_ZH_TW -> {
                mainBtn.text = getString(R.string.language_zh_tw)
                option2.text = "${getString(R.string.language_zh_tw)} ✓"
            }
            LANG_EN -> {
                mainBtn.text = getString(R.string.language_en)
                option3.text = "${getString(R.string.language_en)} ✓"
            }
        }
    }

    private fun showConfirmationDialog(langName: String, langCode: String) {
        // Choosing the already active language returns before any dialog appears, so nothing is
        // saved or recreated.
        if (langCode == currentLanguage) return
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.change_language_dialog_message, langName))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                currentLanguage = langCode
                // The tag is written before recreate so the rebuilt activity's onCreate reads the
                // new value; apply updates the in-memory preferences at once and writes to disk in
                // the background.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_LANGUAGE, langCode).apply()
                // setApplicationLocales switches the locale used for resources, so the recreated
                // screen loads its strings in the new language.
                val localeList = LocaleListCompat.forLanguageTags(langCode)
                AppCompatDelegate.setApplicationLocales(localeList)
                recreate()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
