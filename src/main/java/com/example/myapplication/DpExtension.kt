package com.example.myapplication

import android.content.res.Resources

// dp 转 px
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
