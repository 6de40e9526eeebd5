/*
 * Builds, entirely in code, a scrolling list of six tappable rows, each opening one activity
 * through a plain Intent. onCreateView picks colours from ThemeUtils.isDarkMode and creates the
 * root and scroll containers. It then calls createRow for every title and sets the row's click
 * listener before adding it. Nothing is kept in fields, and each onCreateView call builds a new
 * view tree.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * 经典主题的"更多"Fragment
 * The classic layout's way to the screens that the simple layout reaches through
 * SettingsMenuPopupWindow: settings, app details, tutorial, feedback, privacy policy and user
 * agreement. Built in code like ClassicToolsFragment.
 */
class ClassicMoreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // Sizes are given in dp and multiplied by density: 24 dp at density 2.0 is 48 px.
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(context)

        val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        // Dark mode gives white text on #181818; light mode gives blue text on white.
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")

        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        val scrollView = ScrollView(context)
        val itemsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (24 * density).toInt(), 0, 0)
        }

        // Same targets, in the same order, as SettingsMenuPopupWindow.
        val items = listOf(
            getString(R.string.app_settings) to SettingsActivity::class.java,
            getString(R.string.app_details) to InfoActivity::class.java,
            getString(R.string.tutorial) to HistoryActivity::class.java,
            getString(R.string.feedback) to FeedbackActivity::class.java,
            getString(R.string.privacy_policy) to PrivacyPolicyActivity::class.java,
            getString(R.string.user_agreement) to UserAgreementActivity::class.java
        )
        items.forEach { (title, targetClass) ->
            val row = createRow(title, density, textColor)
            // Each tap launches the target with an Intent that carries no extras.
            row.setOnClickListener { startActivity(Intent(context, targetClass)) }
            itemsLayout.addView(row)
        }

        scrollView.addView(itemsLayout)
        rootLayout.addView(scrollView)
        return rootLayout
    }

    private fun createRow(title: String, density: Float, textColor: Int): LinearLayout {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // 24 dp of padding at the sides and 12 dp above and below.
            setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            isClickable = true
            // The selector is set as the foreground so the press highlight draws over the
            // transparent background.
            foreground = context.getDrawable(android.R.drawable.list_selector_background)
            background = ColorDrawable(Color.TRANSPARENT)

            addView(TextView(context).apply {
                text = title
                setTextColor(textColor)
                textSize = 18f
                // Width 0 with weight 1 lets the title take the remaining width, which pushes the
                // ">" to the end of the row.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(context).apply {
                text = ">"
                setTextColor(textColor)
                textSize = 18f
            })
        }
    }
}
