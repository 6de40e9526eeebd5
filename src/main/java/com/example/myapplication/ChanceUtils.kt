/*
 * Shows a dialog offering to open ChanceAcquisitionActivity, as an Activity extension and as a
 * plain function taking the activity. Both compile to a static method with one Activity parameter,
 * so the JVM name keeps the second from clashing with the first.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AlertDialog

/**
 * 显示无机会弹窗
 */
fun Activity.showNoChanceDialog() {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.no_chance_dialog_title))
        .setMessage(getString(R.string.no_chance_dialog_message))
        .setPositiveButton(getString(R.string.go_to_get_chance)) { _, _ ->
            // 跳转到机会获取中心
            val intent = Intent(this, ChanceAcquisitionActivity::class.java)
            // The negative button has a null listener and only dismisses the dialog.
            startActivity(intent)
        }
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
}

/**
 * 显示无机会弹窗（以 Activity 为参数的调用形式）
 */
@JvmName("showNoChanceDialogFor")
fun showNoChanceDialog(activity: Activity) = activity.showNoChanceDialog()
