/*
 * Shows the feedback screen, built in code: a header with a text back arrow and bold title, an
 * inset divider, and a rounded bordered card holding a pencil image and the localized feedback
 * text. The text is searched for a fixed mail address; when it is found, that range gets a
 * clickable span and a color span. A tap on the address is passed to the view's long-click
 * handling, while the text stays selectable so the address can be copied. Every color comes from
 * the single isDark check at the start.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density

        val isDark = com.example.myapplication.ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        // In light mode text, border and divider all share one accent color and in dark mode all
        // are white; keeping three values lets each be changed on its own.
        val textColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val borderColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val dividerColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")

        window.statusBarColor = backgroundColor
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(backgroundColor)

        // 标题栏
        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.setBackgroundColor(backgroundColor)
        // Only top padding is set: 24dp pushes the header below the status bar, while the back
        // arrow's own 16dp left padding sets the side inset.
        header.setPadding(0, (24 * dp).toInt(), 0, 0)
        header.gravity = Gravity.CENTER_VERTICAL
        val backBtn = TextView(this)
        backBtn.text = "<"
        backBtn.setTextColor(textColor)
        backBtn.textSize = 32f
        backBtn.setPadding((16 * dp).toInt(), 0, (8 * dp).toInt(), 0)
        // The "<" glyph acts as the back button; tapping it finishes this activity.
        backBtn.setOnClickListener { finish() }
        val title = TextView(this)
        title.text = getString(R.string.feedback)
        title.setTextColor(textColor)
        title.textSize = 28f
        title.setPadding((8 * dp).toInt(), 0, 0, 0)
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        header.addView(backBtn)
        header.addView(title)
        root.addView(header)

        // 导航栏下分割线
        val divider = View(this)
        divider.setBackgroundColor(dividerColor)
        val dividerLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (2 * dp).toInt())
        // 16dp margins on both sides inset the 2dp line so it stops short of the screen edges.
        dividerLp.leftMargin = (16 * dp).toInt()
        dividerLp.rightMargin = (16 * dp).toInt()
        divider.layoutParams = dividerLp
        root.addView(divider)

        // 主体内容
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding((16 * dp).toInt(), (32 * dp).toInt(), (16 * dp).toInt(), 0)

        // 铅笔图标和说明卡片
        val iconLayout = android.widget.FrameLayout(this)
        val iconBg = android.graphics.drawable.GradientDrawable()
        iconBg.setColor(backgroundColor)
        iconBg.setStroke((2 * dp).toInt(), borderColor)
        iconBg.cornerRadius = 18 * dp
        iconLayout.background = iconBg
        // The 8dp padding keeps iv's opaque rectangular background inside the stroked border, so
        // its square corners do not paint over the 18dp rounded curve.
        iconLayout.setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())

        // 卡片内容布局
        val iv = LinearLayout(this)
        iv.orientation = LinearLayout.VERTICAL
        iv.setBackgroundColor(backgroundColor)
        iv.setPadding((18 * dp).toInt(), (18 * dp).toInt(), (18 * dp).toInt(), (18 * dp).toInt())

        val pencil = ImageView(this)
        pencil.setImageResource(R.drawable.ic_feedback_pencil)
        val pencilLp = LinearLayout.LayoutParams((64 * dp).toInt(), (64 * dp).toInt())
        // END gravity in the vertical card places the 64dp pencil at the trailing edge.
        pencilLp.gravity = Gravity.END
        pencilLp.topMargin = (4 * dp).toInt()
        pencil.layoutParams = pencilLp
        iv.addView(pencil)

        val mail = "feedback@mail.example"
        val fullText = getString(R.string.feedback_content)
        val spannable = android.text.SpannableString(fullText)
        // indexOf returns -1 when the localized string lacks this exact address, in which case no
        // spans are added and the text is shown plain.
        val mailIndex = fullText.indexOf(mail)
        if (mailIndex >= 0) {
            // The span covers mailIndex up to mailIndex + mail.length, e.g. an address of 21
            // characters found at 10 covers 10 until 31; EXCLUSIVE_EXCLUSIVE keeps the range from
            // growing when text is inserted at either end.
            spannable.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: View) {
                    // The tap is turned into a long click on the TextView, so on this selectable
                    // text it behaves like a long press.
                    widget.performLongClick()
                }
            }, mailIndex, mailIndex + mail.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The color span also paints the address range in textColor.
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(textColor),
                mailIndex, mailIndex + mail.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val mailText = TextView(this)
        mailText.text = spannable
        mailText.setTextColor(textColor)
        mailText.textSize = 18f
        mailText.setPadding(0, (8 * dp).toInt(), 0, 0)
        mailText.setTextIsSelectable(true)
        // setTextIsSelectable installs its own movement method, so LinkMovementMethod has to be
        // assigned after it; in the other order the ClickableSpan would receive no taps.
        mailText.movementMethod = android.text.method.LinkMovementMethod.getInstance()

        iv.addView(mailText)
        iconLayout.addView(iv)
        content.addView(iconLayout)
        root.addView(content)
        setContentView(root)
    }
}
