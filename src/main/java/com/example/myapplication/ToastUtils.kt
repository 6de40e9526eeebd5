/*
 * Shows a toast with a custom text-only layout. The view is inflated without a parent, its
 * toast_text view gets the message, and the toast is built on the application context.
 */
package com.example.myapplication

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

object ToastUtils {
    fun showTextOnlyToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.toast_text_only, null)
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.text = text
        
        val toast = Toast(context.applicationContext)
        toast.view = layout
        toast.duration = duration
        toast.show()
    }
}
