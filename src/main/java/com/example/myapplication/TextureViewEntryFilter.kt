package com.example.myapplication

import android.view.TextureView

/**
 * Used in [VideoPickerBottomSheet.VideoAdapter] onViewRecycled() to find the textureViews map entry
 * holding the given TextureView.
 */
internal class TextureViewEntryFilter(private val textureView: TextureView) :
    Function1<Map.Entry<Int, TextureView>, Boolean> {

    /**
     * Views compare by identity, so only the entry holding this exact instance matches.
     */
    override fun invoke(it: Map.Entry<Int, TextureView>): Boolean = it.value == textureView
}
