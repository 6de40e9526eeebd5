/*
 * Builds the open-source statement screen entirely in code: a title bar with a tappable back
 * glyph, a divider, and a scrolling column of text views, all appended through the local addText
 * helper. Colours are chosen once from ThemeUtils.isDarkMode and reused for the status bar, text,
 * divider and links. The project entries come from a fixed list of Project records, each rendered
 * as five labelled lines, followed by the legal notice block and a closing hint.
 */
package com.example.myapplication

import android.os.Bundle
import android.text.util.Linkify
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 开源声明页面，代码构建，与 SettingsActivity 的标题栏一致。
 * Lists the open-source projects the app's converters rest on (FFmpeg for audio and video, Apache
 * POI for Office files, SheetJS for spreadsheets), each with its licence and addresses, then the
 * legal notice. Each field shows its localized open_source_* label, a colon and the value.
 */
class OpenSourceStatementActivity : BaseActivity() {

    /**
     * coreFunctionRes is a string resource id resolved with getString only at render time, so that
     * description follows the current locale while the name, licence and URLs are fixed text.
     */
    private data class Project(val name: String, val license: String, val licenseUrl: String, val officialUrl: String, val coreFunctionRes: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Multiplying dp values by density gives pixels, truncated by toInt; for example 16 dp at
         * density 2.75 becomes 44 px.
         */
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDarkMode) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        val textColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")

        window.statusBarColor = backgroundColor
        /**
         * Without the light-status-bar flag the system draws light icons on the dark bar; in light
         * mode the flag switches them to dark icons on white.
         */
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        val titleBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (24 * density).toInt(), 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        titleBar.addView(TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * density).toInt(), 0, (8 * density).toInt(), 0)
            setOnClickListener { finish() }
        })
        titleBar.addView(TextView(this).apply {
            text = getString(R.string.open_source_title)
            setTextColor(textColor)
            textSize = 28f
            setPadding((8 * density).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val divider = View(this).apply {
            setBackgroundColor(textColor)
            // The divider is 2 dp tall, inset 16 dp on both sides, and uses the text colour so it
            // follows the theme.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (2 * density).toInt()).apply {
                leftMargin = (16 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (32 * density).toInt())
        }
        /**
         * Appends one full-width TextView to content; topMargin is given in dp and scaled here, so
         * the default 8 becomes 8 * density px, and every line gets the same colour and 4 dp extra
         * line spacing.
         */
        fun addText(value: String, size: Float, bold: Boolean = false, topMargin: Int = 8) {
            content.addView(TextView(this).apply {
                text = value
                setTextColor(textColor)
                textSize = size
                if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
                setLineSpacing(4 * density, 1.0f)
                // Linkify scans the text already assigned, so it has to run after the text is set;
                // only lines containing web addresses, such as the licence and official URL lines,
                // gain links, and those links keep the text colour.
                Linkify.addLinks(this, Linkify.WEB_URLS)
                setLinkTextColor(textColor)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { this.topMargin = (topMargin * density).toInt() }
            })
        }

        /**
         * List order is display order; each entry shares the same five labelled lines.
         */
        val projects = listOf(
            Project("FFmpeg", "LGPL v2.1+", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html", "https://ffmpeg.org", R.string.ffmpeg_core_function),
            Project("Apache POI", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "https://poi.apache.org", R.string.apache_poi_core_function),
            Project("SheetJS", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "https://sheetjs.com", R.string.sheetjs_core_function)
        )

        addText(getString(R.string.open_source_intro), 16f)
        addText(getString(R.string.open_source_project_list), 20f, bold = true, topMargin = 24)
        /**
         * Per project the bold 18sp name line opens with a 16 dp gap, and the following four 16sp
         * lines sit only 4 dp apart so each project reads as one group.
         */
        projects.forEach { project ->
            addText("${getString(R.string.open_source_project_name)}: ${project.name}", 18f, bold = true, topMargin = 16)
            addText("${getString(R.string.open_source_license)}: ${project.license}", 16f, topMargin = 4)
            addText("${getString(R.string.open_source_license_url)}: ${project.licenseUrl}", 16f, topMargin = 4)
            addText("${getString(R.string.open_source_official_url)}: ${project.officialUrl}", 16f, topMargin = 4)
            addText("${getString(R.string.open_source_core_function)}: ${getString(project.coreFunctionRes)}", 16f, topMargin = 4)
        }
        addText(getString(R.string.open_source_legal_notice), 20f, bold = true, topMargin = 24)
        addText(getString(R.string.open_source_legal_notice_1), 16f)
        addText(getString(R.string.open_source_legal_notice_2), 16f)
        addText(getString(R.string.open_source_legal_notice_3), 16f)
        addText(getString(R.string.open_source_statement_hint), 14f, topMargin = 24)

        val scrollView = ScrollView(this).apply {
            // Zero height with weight 1 makes the scroll view take only the space left below the
            // title bar and divider, so long content scrolls instead of stretching the screen.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(content)
        }
        /**
         * The order of these addView calls is the top-to-bottom order on screen.
         */
        mainLayout.addView(titleBar)
        mainLayout.addView(divider)
        mainLayout.addView(scrollView)
        setContentView(mainLayout)
    }
}
