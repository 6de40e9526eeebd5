/*
 * Builds the first-launch privacy consent dialog in code: a rounded, bordered panel with a title,
 * a scrolling hint, a line of tappable policy links and agree and disagree buttons. Text and
 * border colours come from ThemeUtils.isDarkMode, while the links and the agree button keep one
 * accent colour in both themes. The two constructor callbacks are the only ways out: each button
 * dismisses first and then calls its callback, and the cancel listener sends a back-key cancel to
 * onCancelled. appendLink places each link as a ClickableSpan on one shared builder, which the
 * links TextView displays.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 首次启动的隐私协议对话框（SplashActivity 使用）
 * Agree runs onAgreed; disagree, or cancelling with the back key, runs onCancelled. A touch
 * outside does not close it. The two links open PrivacyPolicyActivity and UserAgreementActivity
 * and leave the dialog up.
 */
class PrivacyAgreementDialog(
    context: Context,
    private val onAgreed: () -> Unit,
    private val onCancelled: () -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dropping the title feature must happen before setContentView, which is called only at
        // the end of this method.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val density = context.resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(context)
        val backgroundColor = if (isDarkMode) Color.parseColor("#222222") else Color.WHITE
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
        val accentColor = Color.parseColor("#0A36FF")

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * density).toInt()
            setPadding(padding, padding, padding, padding)
            // The rounded, bordered drawable becomes the visible panel only because the window
            // background is made transparent further down.
            background = GradientDrawable().apply {
                setColor(backgroundColor)
                setStroke((2 * density).toInt(), textColor)
                cornerRadius = 18 * density
            }
        }

        root.addView(TextView(context).apply {
            text = context.getString(R.string.privacy_agreement_title)
            setTextColor(textColor)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        })

        val hint = TextView(context).apply {
            text = context.getString(R.string.privacy_agreement_hint)
            setTextColor(textColor)
            textSize = 15f
            setLineSpacing(4 * density, 1.0f)
        }
        root.addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = (12 * density).toInt()
            }
            addView(hint)
        })

        // "我已阅读并同意《隐私政策》《用户协议》", with both titles tappable.
        val links = SpannableStringBuilder(context.getString(R.string.i_have_read_and_agree))
        // Each call prefixes a space, so the result is the agree text, a space, the privacy policy
        // label, a space and the user agreement label.
        appendLink(links, context.getString(R.string.privacy_policy_link), accentColor, PrivacyPolicyActivity::class.java)
        appendLink(links, context.getString(R.string.user_agreement_link), accentColor, UserAgreementActivity::class.java)
        root.addView(TextView(context).apply {
            text = links
            setTextColor(textColor)
            textSize = 14f
            // LinkMovementMethod is what routes taps to the ClickableSpans; without it the spans
            // would be drawn but not respond, and the transparent highlight hides the tap flash.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
        })

        root.addView(TextView(context).apply {
            text = context.getString(R.string.agree_and_continue)
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
            background = GradientDrawable().apply {
                setColor(accentColor)
                cornerRadius = 24 * density
            }
            // Dismissing before the callback means the dialog is already gone when onAgreed
            // continues, for example by starting another screen.
            setOnClickListener {
                dismiss()
                onAgreed()
            }
        })
        root.addView(TextView(context).apply {
            text = context.getString(R.string.disagree)
            setTextColor(textColor)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, (12 * density).toInt(), 0, 0)
            // dismiss does not fire the cancel listener, so onCancelled runs exactly once on this
            // path.
            setOnClickListener {
                dismiss()
                onCancelled()
            }
        })

        setContentView(root)
        setCanceledOnTouchOutside(false)
        // Only a cancel, here the back key since outside touches are disabled above, reaches this
        // listener and reports a refusal.
        setOnCancelListener { onCancelled() }
        window?.apply {
            // A transparent window background leaves only the rounded GradientDrawable visible, so
            // its corners are not drawn over a square frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // With a wrapped height the weighted ScrollView shrinks when the text is taller than
            // the screen allows, so the buttons stay visible.
            setLayout((context.resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Appends a space and the label, then spans exactly the label's characters with a
     * ClickableSpan that starts target from the dialog's context; for a builder of length 3, the
     * space makes it 4, start is 4, and a two-character label gets the span 4 to 6.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next link, outside this
     * span.
     */
    private fun appendLink(builder: SpannableStringBuilder, label: String, color: Int, target: Class<*>) {
        builder.append(" ")
        val start = builder.length
        builder.append(label)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, target))
            }

            // Overriding the draw state applies the accent colour and removes the default link
            // underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
