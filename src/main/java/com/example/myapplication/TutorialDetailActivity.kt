/*
 * Shows one tutorial from HistoryActivity's menu, built in code like HistoryActivity: a top bar
 * with the "title" extra, the tutorial_content text, then the steps of the tutorial named by the
 * "key" extra. A tutorial with sub-topics shows one section per sub-topic with its heading; each
 * section shows the drawables tutorial_<section>_1, _2, ... in order, found by name. A section
 * that is split into methods (tutorial_<section>_m1_1, ...) shows each method under method_one or
 * method_two. With the "highlightKey" extra the page scrolls to that sub-topic and flashes it.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TutorialDetailActivity : AppCompatActivity() {

    /** Sub-topics per tutorial key, with the heading of each; keys not listed have one section. */
    private val sections = mapOf(
        "basic" to listOf(
            "basic_appearance" to R.string.tutorial_basic_appearance,
            "basic_language" to R.string.tutorial_basic_language,
            "basic_clear_cache" to R.string.tutorial_basic_clear_cache,
            "basic_feedback" to R.string.tutorial_basic_feedback,
            "basic_more" to R.string.tutorial_basic_more,
            "basic_viewer" to R.string.tutorial_basic_viewer
        ),
        "compress" to listOf(
            "compress_single" to R.string.tutorial_compress_single,
            "compress_multi" to R.string.tutorial_compress_multi
        ),
        "convert" to listOf(
            "convert_open" to R.string.tutorial_convert_open,
            "convert_single" to R.string.tutorial_convert_single,
            "convert_multi" to R.string.tutorial_convert_multi
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key becomes an empty string, which has no entry in sections, so the page tries
        // drawables named tutorial__1 and shows only the intro text if none exist.
        val key = intent.getStringExtra("key") ?: ""
        val title = intent.getStringExtra("title") ?: getString(R.string.tutorial)
        // A null highlightKey never equals a section key, so no section is scrolled to or flashed.
        val highlightKey = intent.getStringExtra("highlightKey")

        val dp = resources.displayMetrics.density
        val isDark = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
        }
        val topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (24 * dp).toInt(), 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        topBar.addView(TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * dp).toInt(), 0, (8 * dp).toInt(), 0)
            setOnClickListener { finish() }
        })
        topBar.addView(TextView(this).apply {
            text = title
            setTextColor(textColor)
            textSize = 28f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding((8 * dp).toInt(), 0, 0, 0)
        })
        root.addView(topBar)
        root.addView(View(this).apply {
            setBackgroundColor(textColor)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (2 * dp).toInt()).apply {
                leftMargin = (16 * dp).toInt()
                rightMargin = (16 * dp).toInt()
            }
        })

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (24 * dp).toInt())
        }
        // Unlike the content-only version elsewhere, this helper takes a parent so headings can go
        // inside their own section container.
        fun addText(value: String, size: Float, bold: Boolean, parent: LinearLayout = content) {
            parent.addView(TextView(this).apply {
                text = value
                setTextColor(textColor)
                textSize = size
                if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, (12 * dp).toInt(), 0, (8 * dp).toInt())
            })
        }
        addText(getString(R.string.tutorial_content), 16f, false)

        var highlightView: View? = null
        // A key found in sections gets one container per sub-topic; any other key is treated as a
        // single section named by the key itself.
        val subSections = sections[key]
        if (subSections == null) {
            addImages(content, key, dp, textColor)
        } else {
            subSections.forEach { (sectionKey, headingRes) ->
                val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                // The heading is placed inside the section, so the scroll and the flash cover the
                // heading together with its images.
                addText(getString(headingRes), 20f, true, section)
                addImages(section, sectionKey, dp, textColor)
                content.addView(section)
                if (sectionKey == highlightKey) highlightView = section
            }
        }

        val scrollView = ScrollView(this).apply {
            // Zero height with weight 1 gives the scroll view the space left below the top bar and
            // divider.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(content)
        }
        root.addView(scrollView)
        setContentView(root)

        this.window.statusBarColor = bgColor
        this.window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 滚动到搜索命中的小节并闪烁两次，与 HistoryActivity 的高亮一致
        highlightView?.let { target ->
            scrollView.post { scrollView.smoothScrollTo(0, target.top) }
            // The smoothScrollTo posted above runs after layout, when target.top, its offset
            // inside content, the scroll view's direct child, is known. The flash colour depends
            // on the theme.
            val flashColor = if (isDark) Color.parseColor("#FFFF00") else Color.parseColor("#FFD700")
            // flashCount is shared by the nested callbacks: starting at 200 ms, the section is
            // highlighted until 500 ms, plain until 800 ms, highlighted until 1100 ms, then left
            // at bgColor once the count reaches 2.
            var flashCount = 0
            fun flash() {
                target.setBackgroundColor(flashColor)
                target.postDelayed({
                    target.setBackgroundColor(bgColor)
                    flashCount++
                    if (flashCount < 2) target.postDelayed({ flash() }, 300)
                }, 300)
            }
            target.postDelayed({ flash() }, 200)
        }
    }

    /**
     * Adds the step images of one section. The drawables are looked up by name; the "basic_"
     * prefix is optional in the names (tutorial_appearance_1 belongs to basic_appearance).
     */
    private fun addImages(parent: LinearLayout, sectionKey: String, dp: Float, textColor: Int) {
        // Candidates are tried in order and the first with a _1 or _m1_1 drawable wins; for keys
        // without the basic_ prefix both candidates are the same name, and if neither exists
        // nothing is added.
        val base = listOf("tutorial_$sectionKey", "tutorial_${sectionKey.removePrefix("basic_")}")
            .firstOrNull { drawableId("${it}_1") != 0 || drawableId("${it}_m1_1") != 0 }
            ?: return
        // A plain numbered set takes precedence, so if both _1 and _m1_1 exist only the numbered
        // images are shown.
        if (drawableId("${base}_1") != 0) {
            addNumberedImages(parent, base, dp)
            return
        }
        // Only methods m1 and m2 are checked; a method whose _1 drawable is missing gets neither
        // its label nor any images.
        listOf(R.string.method_one, R.string.method_two).forEachIndexed { index, labelRes ->
            val methodBase = "${base}_m${index + 1}"
            if (drawableId("${methodBase}_1") != 0) {
                parent.addView(TextView(this).apply {
                    text = getString(labelRes)
                    setTextColor(textColor)
                    textSize = 18f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
                })
                addNumberedImages(parent, methodBase, dp)
            }
        }
    }

    /**
     * Counts up from 1 and stops at the first missing number, so with _1, _2 and _4 present only
     * _1 and _2 are shown.
     */
    private fun addNumberedImages(parent: LinearLayout, base: String, dp: Float) {
        var n = 1
        while (true) {
            val resId = drawableId("${base}_$n")
            if (resId == 0) break
            parent.addView(ImageView(this).apply {
                setImageResource(resId)
                // Full width with wrapped height and adjustViewBounds keeps each step image at its
                // own aspect ratio.
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (12 * dp).toInt() }
            })
            n++
        }
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and every caller treats 0 as absent.
     */
    private fun drawableId(name: String): Int = resources.getIdentifier(name, "drawable", packageName)
}
