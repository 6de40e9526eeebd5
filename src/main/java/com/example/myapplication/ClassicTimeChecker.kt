/*
 * Gates time-limited features on the classic-mode balance. hasTime asks ClassicTimeManager for the
 * remaining minutes, and that read also deducts and saves elapsed time. checkTimeAndShowDialog
 * either runs the caller's action at once or shows a themed dialog whose positive button opens
 * ClassicTimeAcquisitionActivity; the negative button only dismisses it.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * 时间检查工具类
 */
object ClassicTimeChecker {
    
    /**
     * 检查是否有时间
     * @param context 上下文
     * @return true 如果有时间，false 如果没有时间
     */
    fun hasTime(context: Context): Boolean {
        val remainingMinutes = ClassicTimeManager.getRemainingMinutes(context)
        // True only for a strictly positive balance, so an expired or never-set balance of 0
        // counts as no time.
        return remainingMinutes > 0
    }
    
    /**
     * 检查时间并显示提示对话框（如果没有时间）
     * @param context 上下文
     * @param onHasTime 有时间的回调
     * @return true 如果有时间，false 如果没有时间
     */
    fun checkTimeAndShowDialog(context: Context, onHasTime: () -> Unit): Boolean {
        // The callback runs synchronously before true is returned. When no time remains it is
        // never called, and the caller only gets false while the dialog is shown.
        if (hasTime(context)) {
            onHasTime()
            return true
        } else {
            showTimeRequiredDialog(context)
            return false
        }
    }
    
    /**
     * 显示时间不足提示对话框
     */
    private fun showTimeRequiredDialog(context: Context) {
        val isDarkMode = ThemeUtils.isDarkMode(context)
        val backgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#181818")
        } else {
            android.graphics.Color.WHITE
        }
        val primaryColor = android.graphics.Color.parseColor("#0A36FF")
        val textColor = if (isDarkMode) android.graphics.Color.WHITE else primaryColor
        
        // The same context both builds the dialog and starts the acquisition screen from the
        // positive button.
        val dialog = AlertDialog.Builder(context)
            .setMessage("请观看广告获得时间")
            .setPositiveButton("确定") { _, _ ->
                // 跳转到时间获取界面
                val intent = Intent(context, ClassicTimeAcquisitionActivity::class.java)
                context.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .create()
        
        // Styling runs in the show listener, once the dialog's window, message view and buttons
        // exist. The default window background is replaced by a rounded GradientDrawable with a 24
        // dp radius converted to pixels, for example 72 px at density 3.0. The message and both
        // buttons share one text color, which is white in dark mode.
        dialog.setOnShowListener {
            // 设置圆角背景（24dp）
            val cornerRadius = 24 * context.resources.displayMetrics.density
            dialog.window?.let { window ->
                val shape = android.graphics.drawable.GradientDrawable()
                shape.setColor(backgroundColor)
                shape.cornerRadius = cornerRadius
                window.setBackgroundDrawable(shape)
            }
            
            // 设置字体
            val messageView = dialog.findViewById<TextView>(android.R.id.message)
            messageView?.setTextColor(textColor)
            messageView?.textSize = 16f
            
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setTextColor(textColor)
            
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.setTextColor(textColor)
        }
        
        dialog.show()
    }
}
