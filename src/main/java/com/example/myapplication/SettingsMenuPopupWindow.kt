/*
 * Builds and shows, from its constructor alone, a dropdown menu anchored to a given view. Each of
 * its six items opens a different activity and then dismisses the popup. Item labels are set from
 * string resources in code rather than in the layout. The popup is focusable, so it takes input
 * while it is open.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat

class SettingsMenuPopupWindow(context: Context, anchor: View) : PopupWindow(context) {
    
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.menu_settings_popup, null)
        contentView = view
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        isFocusable = true
        // The transparent drawable lets the inflated layout's own background show through.
        setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.color.transparent))
        elevation = 16f
        
        // 通过post延迟显示弹窗，右对齐到anchor下方
        view.post {
            // An x offset of anchor.width minus the menu's measured width lines up the two right
            // edges. With a 200px anchor and a 500px menu, the menu starts 300px left of the
            // anchor's left edge. A y offset of 0 places it directly below the anchor.
            showAsDropDown(anchor, anchor.width - view.measuredWidth, 0)
        }
        
        // 动态更新菜单项文本
        val tvSettings = view.findViewById<TextView>(R.id.tv_settings)
        val tvInfo = view.findViewById<TextView>(R.id.tv_info)
        val tvHistory = view.findViewById<TextView>(R.id.tv_history)
        val tvFeedback = view.findViewById<TextView>(R.id.tv_feedback)
        val tvPrivacy = view.findViewById<TextView>(R.id.tv_privacy)
        val tvUserAgreement = view.findViewById<TextView>(R.id.tv_user_agreement)
        
        tvSettings.text = context.getString(R.string.app_settings)
        tvInfo.text = context.getString(R.string.app_details)
        tvHistory.text = context.getString(R.string.tutorial)
        tvFeedback.text = context.getString(R.string.feedback)
        tvPrivacy.text = context.getString(R.string.privacy_policy)
        tvUserAgreement.text = context.getString(R.string.user_agreement)
        
        // Each item starts its activity through the context passed in, then dismisses the popup.
        tvSettings.setOnClickListener {
            context.startActivity(Intent(context, SettingsActivity::class.java))
            dismiss()
        }
        tvInfo.setOnClickListener {
            context.startActivity(Intent(context, InfoActivity::class.java))
            dismiss()
        }
        tvHistory.setOnClickListener {
            context.startActivity(Intent(context, HistoryActivity::class.java))
            dismiss()
        }
        tvFeedback.setOnClickListener {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
            dismiss()
        }
        tvPrivacy.setOnClickListener {
            context.startActivity(Intent(context, PrivacyPolicyActivity::class.java))
            dismiss()
        }
        tvUserAgreement.setOnClickListener {
            context.startActivity(Intent(context, UserAgreementActivity::class.java))
            dismiss()
        }
    }
}
