/*
 * Shows the device's videos in a three-column grid inside a bottom sheet, with a name search, an
 * "add" tile that opens the system picker, and a long-press full-screen preview that plays videos
 * in a pager. When read permission is granted, onCreateView runs one of three MediaStore loaders,
 * each of which stores its result in allVideos and pushes it to VideoAdapter; the search box and
 * gallery picks rebuild the adapter's list from allVideos. A tap in the grid hands the Uri to
 * onVideoSelected and closes the sheet, while the preview's select button posts a fragment result
 * instead. Each preview dialog keeps its own maps of players, texture views and prepared flags,
 * plus Ref boxes for the playing index and progress runnable, and passes them to the stateless
 * companion helpers, which all run on the main looper.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.jvm.internal.Ref

/**
 * onVideoSelected runs for a plain tap on a grid video, just before the sheet dismisses itself;
 * its default is a no-op, so a caller that omits it gets only the dismissal.
 */
class VideoPickerBottomSheet(
    private val onVideoSelected: (Uri) -> Unit = {},
    private val onVideosSelected: ((List<Uri>) -> Unit)? = null
) : BottomSheetDialogFragment() {
    // Only an explicit MODE_NIGHT_YES default selects the dark style; every other mode,
    // follow-system included, gets the light CustomBottomSheetDialog style, because the device's
    // current configuration is never consulted.
    override fun getTheme(): Int {
        // 检查当前主题设置
        val currentNightMode = AppCompatDelegate.getDefaultNightMode()
        return if (currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            // 深色模式：使用深色主题
            R.style.CustomBottomSheetDialog_Dark
        } else {
            // 浅色模式：使用自定义的BottomSheetDialog主题
            R.style.CustomBottomSheetDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's callback stayed with the
        // old screen, so the sheet closes rather than take a pick that goes nowhere.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme here routes the getTheme choice into the dialog itself, so the light or
        // dark style applies to the sheet window.
        val dialog = BottomSheetDialog(requireContext(), theme)
        // 设置BottomSheet背景为透明，让自定义背景显示
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }
    // Created in onCreateView before any loader or listener can touch it; onStart and the search
    // watcher read itemCount from it, so it must be set before either runs.
    private lateinit var adapter: VideoAdapter
    // Unfiltered master list: the loaders and addVideoFromSystemGallery replace it, and the search
    // filter always works from it rather than from what the adapter currently shows.
    private var allVideos: List<VideoItem> = emptyList()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.image_picker_bottom_sheet, container, false)
        val rvImages = view.findViewById<RecyclerView>(R.id.rv_images)
        val etSearch = view.findViewById<EditText>(R.id.et_search)
        val btnClose = view.findViewById<ImageButton>(R.id.btn_close)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvEmpty = view.findViewById<TextView>(R.id.tv_empty)
        tvTitle.setText(R.string.video_picker_all_videos)
        etSearch.hint = getString(R.string.video_picker_search_hint)
        // Three columns; each cell is later forced square by a post in bindAddButton or bindVideo.
        rvImages.layoutManager = GridLayoutManager(context, 3)
        // Grid tap path: report the Uri to the caller first, then close; the preview dialog's
        // select button uses the fragment-result path instead.
        adapter = VideoAdapter(emptyList(), { uri ->
            onVideoSelected(uri)
            dismiss()
        }, this@VideoPickerBottomSheet)
        rvImages.adapter = adapter
        btnClose.setOnClickListener { dismiss() }
        val cardView = view.findViewById<CardView>(R.id.card_view)
        // API 33 and later split media access, so videos need READ_MEDIA_VIDEO there; older
        // releases fall back to READ_EXTERNAL_STORAGE.
        val hasPermission = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        if (hasPermission) {
            // The watcher is attached only when permission is granted, since without it the sheet
            // closes straight away and there is nothing to filter.
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // A blank or whitespace-only query restores the full list; otherwise the match
                    // is a case-insensitive substring on displayName, e.g. "clip" matches
                    // "MyClip.mp4".
                    val query = s?.toString()?.trim().orEmpty()
                    if (query.isEmpty()) {
                        adapter.updateData(allVideos)
                    } else {
                        val filtered = allVideos.filter { it.displayName.contains(query, ignoreCase = true) }
                        adapter.updateData(filtered)
                    }
                    // itemCount includes the add tile at position 0, so a count of 1 means no
                    // video matched; the empty label then shows and the card grows to keep the
                    // sheet tall.
                    tvEmpty.visibility = if (adapter.itemCount == 1) View.VISIBLE else View.GONE
                    if (adapter.itemCount == 1) {
                        // Minimum height is 80% of the screen, e.g. a 2400 px tall display gives
                        // 1920 px; a non-empty result resets it to 0 so the card wraps its
                        // content.
                        val screenHeight = resources.displayMetrics.heightPixels
                        cardView.minimumHeight = (screenHeight * 0.8).toInt()
                    } else {
                        cardView.minimumHeight = 0
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // loadVideos queries synchronously on this thread, so this callback has already run
            // and filled the adapter before onCreateView returns and before onStart sizes the
            // sheet.
            loadVideos { videos ->
                adapter.updateData(videos)
                tvEmpty.visibility = if (videos.isEmpty()) View.VISIBLE else View.GONE
                if (videos.isEmpty()) {
                    val screenHeight = resources.displayMetrics.heightPixels
                    cardView.minimumHeight = (screenHeight * 0.8).toInt()
                } else {
                    cardView.minimumHeight = 0
                }
            }
        } else {
            // Without permission the sheet asks for it and dismisses at once; the user reopens the
            // sheet after granting, which then takes the loading branch.
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_MEDIA_VIDEO), 1001)
            } else {
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1001)
            }
            dismiss()
        }
        return view
    }
    // Sizes the sheet container once the dialog exists: an empty list pins it to 80% of screen
    // height, otherwise it wraps content; returning early covers a missing dialog or container.
    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        // Relies on adapter being initialised in onCreateView and already loaded, as the
        // synchronous loader guarantees; 1 again means only the add tile.
        if (adapter.itemCount == 1) {
            val screenHeight = resources.displayMetrics.heightPixels
            val targetHeight = (screenHeight * 0.8).toInt()
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = targetHeight
            bottomSheet.layoutParams = layoutParams
            bottomSheet.requestLayout()
        } else {
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            bottomSheet.layoutParams = layoutParams
            bottomSheet.requestLayout()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }
    // 处理从系统相册选择的视频
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1001 is the same one the add tile passes to startActivityForResult, so picks from
        // the system gallery arrive here; a cancelled pick or one without data is ignored.
        if (requestCode == 1001 && resultCode == AppCompatActivity.RESULT_OK && data != null) {
            val videoUri = data.data
            if (videoUri != null) {
                addVideoFromSystemGallery(videoUri)
            }
        }
    }
    // Builds a VideoItem for a single picked Uri by reading its display name through the content
    // resolver, then puts it first in both allVideos and the grid so search also finds it.
    private fun addVideoFromSystemGallery(uri: Uri) {
        try {
            // Querying with a null projection returns every column the provider exposes, so
            // DISPLAY_NAME may be absent; getColumnIndex then returns -1 and the fallback name is
            // used.
            val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even when reading throws; a null cursor or an empty result
            // adds nothing and shows no toast.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME)
                    val displayName = if (nameIndex >= 0) {
                        it.getString(nameIndex) ?: "未知视频"
                    } else {
                        "未知视频"
                    }
                    val newVideo = VideoItem(uri, displayName)
                    // The new item goes in front of the existing list, so a pick shows right after
                    // the add tile, at grid position 1.
                    val updatedList = mutableListOf<VideoItem>().apply {
                        add(newVideo)
                        addAll(allVideos)
                    }
                    allVideos = updatedList
                    // Any active search text is not reapplied, so the grid shows the full updated
                    // list until the query changes again.
                    adapter.updateData(updatedList)
                    ToastUtils.showTextOnlyToast(requireContext(), "已添加视频到选择器")
                }
            }
        } catch (_: Exception) {
            // Any failure in the query or the UI update ends here with a generic toast, leaving
            // allVideos as it was before.
            ToastUtils.showTextOnlyToast(requireContext(), "添加视频失败")
        }
    }
    // Grid and preview row: the content Uri used for playback and thumbnails, plus the name shown,
    // searched and used in the preview info line.
    data class VideoItem(val uri: Uri, val displayName: String)
    // 按添加日期降序加载视频，根据设备厂商选择加载方式
    private fun loadVideos(callback: (List<VideoItem>) -> Unit) {
        /**
         * One shared list is filled by whichever loader runs; it is stored in allVideos and handed
         * to the callback, so both refer to the same list.
         */
        val videos = mutableListOf<VideoItem>()
        val isOPPO = isOPPODevice()
        /**
         * From Android Q on the projection leaves out the DATA file path column; older releases
         * also request it, but none of the loaders reads it.
         */
        val projection = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            arrayOf(
                android.provider.MediaStore.Video.Media._ID,
                android.provider.MediaStore.Video.Media.MIME_TYPE,
                android.provider.MediaStore.Video.Media.DISPLAY_NAME,
                android.provider.MediaStore.Video.Media.SIZE
            )
        } else {
            arrayOf(
                android.provider.MediaStore.Video.Media._ID,
                android.provider.MediaStore.Video.Media.MIME_TYPE,
                android.provider.MediaStore.Video.Media.DISPLAY_NAME,
                android.provider.MediaStore.Video.Media.SIZE,
                android.provider.MediaStore.Video.Media.DATA
            )
        }
        /**
         * DATE_ADDED DESC puts the newest videos first in the grid and the preview pager.
         */
        val sortOrder = android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC"
        val uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        /**
         * The manufacturer checks run in order, so a device that matches both OPPO and Honor rules
         * takes the OPPO loader; anything else uses the standard one.
         */
        when {
            isOPPO -> loadVideosForOPPO(uri, projection, sortOrder, videos, callback)
            isHonorDevice() -> loadVideosForHonor(uri, projection, sortOrder, videos, callback)
            else -> loadVideosStandard(uri, projection, sortOrder, videos, callback)
        }
    }
    // Lowercases four Build strings and returns true if any of them contains one of the listed
    // substrings; the match is plain substring search, not an exact brand comparison.
    private fun isOPPODevice(): Boolean {
        val manufacturer = android.os.Build.MANUFACTURER.lowercase()
        val brand = android.os.Build.BRAND.lowercase()
        val model = android.os.Build.MODEL.lowercase()
        val product = android.os.Build.PRODUCT.lowercase()
        return manufacturer.contains("oppo") ||
                brand.contains("oppo") ||
                model.contains("oppo") ||
                model.contains("find") ||
                model.contains("reno") ||
                model.contains("a") ||
                product.contains("oppo")
    }
    // Same substring approach as isOPPODevice, using Honor-related tokens across manufacturer,
    // brand, model and product; it is only consulted when the OPPO check is false.
    private fun isHonorDevice(): Boolean {
        val manufacturer = android.os.Build.MANUFACTURER.lowercase()
        val brand = android.os.Build.BRAND.lowercase()
        val model = android.os.Build.MODEL.lowercase()
        val product = android.os.Build.PRODUCT.lowercase()
        return manufacturer.contains("honor") ||
                brand.contains("honor") ||
                model.contains("honor") ||
                model.contains("x50") ||
                model.contains("play") ||
                model.contains("magic") ||
                product.contains("honor") ||
                product.contains("x50")
    }
    // Reads every video row, keeps those whose lowercased MIME type is in the supported set, and
    // builds each Uri from the collection Uri plus the row id; any exception discards partial
    // results and retries with the standard loader.
    private fun loadVideosForOPPO(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        videos: MutableList<VideoItem>,
        callback: (List<VideoItem>) -> Unit
    ) {
        try {
            val cursor: Cursor? = requireContext().contentResolver.query(uri, projection, null, null, sortOrder)
            // Eight accepted MIME types; rows with other or null types never reach the grid.
            val supportedFormats = setOf("video/mp4", "video/avi", "video/x-matroska", "video/3gpp", "video/quicktime", "video/x-ms-wmv", "video/x-flv", "video/webm")
            cursor?.use {
                // getColumnIndexOrThrow throws if a column is missing, which sends this loader
                // into its catch and on to the standard loader.
                val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media._ID)
                val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.MIME_TYPE)
                val nameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE)
                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(mimeTypeColumn)
                    val displayName = it.getString(nameColumn) ?: ""
                    val size = it.getLong(sizeColumn)
                    // This loader only checks the MIME type and keeps zero-size rows; the Honor
                    // and standard loaders also require size > 0.
                    if (mimeType != null && supportedFormats.contains(mimeType.lowercase())) {
                        // Appending the numeric id gives the item's content Uri, e.g. id 42
                        // becomes EXTERNAL_CONTENT_URI with "/42" appended.
                        val contentUri = Uri.withAppendedPath(uri, id.toString())
                        videos.add(VideoItem(contentUri, displayName))
                    }
                }
            }
        } catch (_: Exception) {
            // Rows collected before the failure are cleared so the fallback does not produce
            // duplicates; returning afterwards keeps this loader from calling the callback a
            // second time.
            videos.clear()
            loadVideosStandard(uri, projection, sortOrder, videos, callback)
            return
        }
        // Reached only on success; the callback then refreshes the grid and the empty-state sizing
        // in onCreateView.
        allVideos = videos
        callback(videos)
    }
    // Identical to the OPPO loader except that rows must also report size > 0 to be kept; on any
    // exception it clears the list and falls back to the standard loader.
    private fun loadVideosForHonor(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        videos: MutableList<VideoItem>,
        callback: (List<VideoItem>) -> Unit
    ) {
        try {
            val cursor: Cursor? = requireContext().contentResolver.query(uri, projection, null, null, sortOrder)
            val supportedFormats = setOf("video/mp4", "video/avi", "video/x-matroska", "video/3gpp", "video/quicktime", "video/x-ms-wmv", "video/x-flv", "video/webm")
            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media._ID)
                val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.MIME_TYPE)
                val nameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE)
                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(mimeTypeColumn)
                    val displayName = it.getString(nameColumn) ?: ""
                    val size = it.getLong(sizeColumn)
                    if (mimeType != null && supportedFormats.contains(mimeType.lowercase()) && size > 0) {
                        val contentUri = Uri.withAppendedPath(uri, id.toString())
                        videos.add(VideoItem(contentUri, displayName))
                    }
                }
            }
        } catch (_: Exception) {
            videos.clear()
            loadVideosStandard(uri, projection, sortOrder, videos, callback)
            return
        }
        allVideos = videos
        callback(videos)
    }
    // The fallback and default loader: same MIME and size > 0 filter, but with no catch of its
    // own, so a query or column failure here propagates to the caller.
    private fun loadVideosStandard(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        videos: MutableList<VideoItem>,
        callback: (List<VideoItem>) -> Unit
    ) {
        // A null cursor skips the loop and still delivers an empty list, which shows the empty
        // label and enlarges the card.
        val cursor: Cursor? = requireContext().contentResolver.query(uri, projection, null, null, sortOrder)
        val supportedFormats = setOf("video/mp4", "video/avi", "video/x-matroska", "video/3gpp", "video/quicktime", "video/x-ms-wmv", "video/x-flv", "video/webm")
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media._ID)
            val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.MIME_TYPE)
            val nameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE)
            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val mimeType = it.getString(mimeTypeColumn)
                val displayName = it.getString(nameColumn) ?: ""
                val size = it.getLong(sizeColumn)
                if (mimeType != null && supportedFormats.contains(mimeType.lowercase()) && size > 0) {
                    val contentUri = Uri.withAppendedPath(uri, id.toString())
                    videos.add(VideoItem(contentUri, displayName))
                }
            }
        }
        // The list is stored before the callback so the search watcher filters the loaded data
        // rather than the initial empty list.
        allVideos = videos
        callback(videos)
    }
    // Grid adapter whose position 0 is always the add tile, with videos shifted by one; it also
    // owns the long-press preview dialog and reaches the fragment to start the gallery picker and
    // post results.
    class VideoAdapter(
        private var data: List<VideoItem>,
        private val onClick: (Uri) -> Unit,
        private val fragment: VideoPickerBottomSheet
    ) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
        
        /**
         * Helpers take all preview state as parameters instead of holding it, so each preview
         * dialog's maps and Ref boxes stay separate and are dropped with that dialog.
         */
        companion object {
            /**
             * Position 0 maps to VIEW_TYPE_ADD_BUTTON and every other position to VIEW_TYPE_VIDEO.
             */
            private const val VIEW_TYPE_ADD_BUTTON = 0
            private const val VIEW_TYPE_VIDEO = 1
            /**
             * Removes the pending progress runnable from the handler and clears the box; calling
             * it with nothing scheduled does nothing.
             */
            private fun stopProgressUpdate(progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler) {
                progressUpdateRunnable.element?.let {
                    progressHandler.removeCallbacks(it)
                    progressUpdateRunnable.element = null
                }
            }
            /**
             * Cancels any earlier loop first so only one runnable is ever scheduled, then posts
             * one that updates the bar and reposts itself every 50 ms until stopProgressUpdate
             * removes it.
             */
            private fun startProgressUpdate(progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler, mediaPlayers: Map<Int, MediaPlayer>, currentPlayingPosition: Ref.IntRef, progressContainer: FrameLayout, progressBarFg: View, progressDot: View) {
                stopProgressUpdate(progressUpdateRunnable, progressHandler)
                progressUpdateRunnable.element = object : Runnable {
                    override fun run() {
                        updateProgress(mediaPlayers, currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                        progressHandler.postDelayed(this, 50) // 每50ms更新一次
                    }
                }
                progressHandler.post(progressUpdateRunnable.element!!)
            }
            /**
             * Reads the player at the index in currentPlayingPosition and, only while it plays,
             * scales position/duration to the container width; a zero duration or zero width
             * leaves the bar untouched.
             */
            private fun updateProgress(mediaPlayers: Map<Int, MediaPlayer>, currentPlayingPosition: Ref.IntRef, progressContainer: FrameLayout, progressBarFg: View, progressDot: View) {
                val player = mediaPlayers[currentPlayingPosition.element]
                if (player != null && player.isPlaying && currentPlayingPosition.element >= 0) {
                    try {
                        val duration = player.duration.toFloat()
                        val currentPosition = player.currentPosition.toFloat()
                        if (duration > 0) {
                            val progress = currentPosition / duration // 0.0 to 1.0
                            val containerWidth = progressContainer.width.toFloat()
                            if (containerWidth > 0) {
                                // Example: duration 10000 ms, position 2500 ms, container 400 px
                                // gives progress 0.25 and a 100 px foreground width.
                                val progressWidth = (progress * containerWidth).coerceIn(0f, containerWidth)
                                val dotSize = 8f
                                val dotPosition = progressWidth.coerceIn(0f, containerWidth)
                                val fgParams = progressBarFg.layoutParams as android.widget.FrameLayout.LayoutParams
                                fgParams.width = progressWidth.toInt()
                                progressBarFg.layoutParams = fgParams
                                val dotParams = progressDot.layoutParams as android.widget.FrameLayout.LayoutParams
                                // The 8 px dot is centred on the bar's end, so the 100 px example
                                // gives a 96 px left margin; near the start the margin is clamped
                                // to 0.
                                dotParams.leftMargin = (dotPosition - dotSize / 2).toInt().coerceAtLeast(0)
                                progressDot.layoutParams = dotParams
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error updating progress", e)
                    }
                }
            }
            private fun updateSelectedCount(view: TextView, selectedSet: Set<Int>) {
                // Shows how many preview items are selected out of a fixed limit of one, e.g.
                // "1/1" or "0/1".
                view.text = "${selectedSet.size}/1"
            }
            /**
             * Stops the progress loop and pauses, but does not release, the player at the current
             * index, then resets the index to -1 so later progress ticks find nothing to update.
             */
            fun stopCurrentVideo(currentPlayingPosition: Ref.IntRef, mediaPlayers: Map<Int, MediaPlayer>, progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler) {
                stopProgressUpdate(progressUpdateRunnable, progressHandler)
                if (currentPlayingPosition.element >= 0) {
                    mediaPlayers[currentPlayingPosition.element]?.pause()
                    currentPlayingPosition.element = -1
                }
            }
            /**
             * Stops and releases the player kept for one page, then drops its map entries even if
             * release failed, so setupVideoView can install a new player under the same key.
             */
            private fun releaseMediaPlayer(mediaPlayers: MutableMap<Int, MediaPlayer>, mediaPlayerPrepared: MutableMap<Int, Boolean>, position: Int) {
                mediaPlayers[position]?.let { it ->
                    try {
                        // stop can throw when the player was never prepared, so it is wrapped on
                        // its own to let release still run.
                        runCatching { it.stop() }
                        it.release()
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error releasing media player at position $position", e)
                    }
                }
                mediaPlayers.remove(position)
                mediaPlayerPrepared.remove(position)
            }
            /**
             * Switches playback to one page: stops whatever was playing, records the new index,
             * then starts the page's player from 0 with a reset progress bar, provided it is
             * prepared and its TextureView is visible.
             */
            private fun playVideoAtPosition(currentPlayingPosition: Ref.IntRef, mediaPlayers: MutableMap<Int, MediaPlayer>, allItems: List<VideoItem>, mediaPlayerPrepared: Map<Int, Boolean>, textureViews: Map<Int, TextureView>, progressBarFg: View, progressDot: View, progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler, progressContainer: FrameLayout, position: Int) {
                stopCurrentVideo(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                // The index is recorded before the readiness checks, so an early return still
                // leaves this page marked as the current one.
                currentPlayingPosition.element = position
                val player = mediaPlayers[position]
                if (player != null && position >= 0 && position < allItems.size) {
                    try {
                        Log.d("VideoPickerBottomSheet", "Attempting to play video at position $position")
                        if (mediaPlayerPrepared[position] != true) {
                            Log.d("VideoPickerBottomSheet", "MediaPlayer not prepared yet at position $position, waiting...")
                            return
                        }
                        val textureView = textureViews[position]
                        if (textureView == null || textureView.visibility != View.VISIBLE) {
                            Log.d("VideoPickerBottomSheet", "TextureView not ready yet at position $position, waiting...")
                            return
                        }
                        if (player.isPlaying) {
                            player.pause()
                        }
                        player.seekTo(0)
                        player.start()
                        Log.d("VideoPickerBottomSheet", "Video started at position $position")
                        val fgParams = progressBarFg.layoutParams as android.widget.FrameLayout.LayoutParams
                        fgParams.width = 0
                        progressBarFg.layoutParams = fgParams
                        val dotParams = progressDot.layoutParams as android.widget.FrameLayout.LayoutParams
                        // -4 is half the 8 px dot width, so the dot starts centred on the bar's
                        // left edge.
                        dotParams.leftMargin = -4
                        progressDot.layoutParams = dotParams
                        startProgressUpdate(progressUpdateRunnable, progressHandler, mediaPlayers, currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error playing video at position $position", e)
                    }
                }
            }
            /**
             * Starts a page's player only when the page is prepared, has a surface texture with a
             * non-zero size, is visible and is the pager's current item; a zero size is the only
             * failed check that schedules a retry.
             */
            fun tryPlayVideo(mediaPlayers: Map<Int, MediaPlayer>, textureViews: Map<Int, TextureView>, mediaPlayerPrepared: Map<Int, Boolean>, pager: ViewPager2, progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler, currentPlayingPosition: Ref.IntRef, progressContainer: FrameLayout, progressBarFg: View, progressDot: View, position: Int) {
                val player = mediaPlayers[position]
                val textureView = textureViews[position]
                if (player != null && textureView != null) {
                    // 确保MediaPlayer已准备好
                    if (mediaPlayerPrepared[position] != true) {
                        Log.d("VideoPickerBottomSheet", "MediaPlayer not prepared at position $position")
                        return
                    }
                    if (textureView.surfaceTexture == null) {
                        Log.d("VideoPickerBottomSheet", "SurfaceTexture is null at position $position")
                        return
                    }
                    // 检查TextureView是否有有效尺寸
                    val textureWidth = textureView.width
                    val textureHeight = textureView.height
                    // A texture not yet laid out has no size, so this check reposts itself after
                    // 100 ms and repeats until the view has a size; the other failed checks just
                    // log and return.
                    if (textureWidth == 0 || textureHeight == 0) {
                        Log.d("VideoPickerBottomSheet", "TextureView size is 0 at position $position (${textureWidth}x${textureHeight}), waiting...")
                        textureView.postDelayed({
                            tryPlayVideo(mediaPlayers, textureViews, mediaPlayerPrepared, pager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, position)
                        }, 100)
                        return
                    }
                    // 确保TextureView可见
                    if (textureView.visibility != View.VISIBLE) {
                        Log.d("VideoPickerBottomSheet", "TextureView not visible at position $position")
                        return
                    }
                    // 确保页面是当前页面
                    if (pager.currentItem != position) {
                        Log.d("VideoPickerBottomSheet", "Not the current page: currentItem=${pager.currentItem}, target=$position")
                        return
                    }
                    // Reached only after all checks pass and only for the page the pager shows, so
                    // scrolled-away pages stay paused.
                    try {
                        if (player.isPlaying) {
                            player.pause()
                        }
                        // Seeking to 0 restarts the clip every time the page is played, instead of
                        // resuming where it stopped.
                        player.seekTo(0)
                        player.start()
                        startProgressUpdate(progressUpdateRunnable, progressHandler, mediaPlayers, currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                        Log.d("VideoPickerBottomSheet", "Video started successfully at position $position")
                        // The spinner, placeholder and texture share a FrameLayout parent and are
                        // found by tag; a parent of another type skips these visibility changes.
                        val parent = textureView.parent as? FrameLayout
                        parent?.let { p ->
                            p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                            p.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                            textureView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error starting video at position $position", e)
                        // When start throws, the texture is hidden and the static placeholder
                        // shown, so the page never stays on a blank surface.
                        val parent = textureView.parent as? FrameLayout
                        parent?.let { p ->
                            p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                            p.findViewWithTag<ImageView>("placeholder")?.visibility = View.VISIBLE
                            textureView.visibility = View.GONE
                            Log.d("VideoPickerBottomSheet", "Showing placeholder due to playback error at position $position")
                        }
                    }
                } else {
                    Log.d("VideoPickerBottomSheet", "MediaPlayer or TextureView is null at position $position")
                }
            }
            /**
             * Creates a fresh MediaPlayer for one page: shows the spinner, releases any older
             * player for that index, registers the new one, and prepares it asynchronously;
             * attaching the surface and starting playback happen in the prepared listener.
             */
            fun setupVideoView(mediaPlayers: MutableMap<Int, MediaPlayer>, mediaPlayerPrepared: MutableMap<Int, Boolean>, context: Context, textureViews: Map<Int, TextureView>, pager: ViewPager2, progressUpdateRunnable: Ref.ObjectRef<Runnable?>, progressHandler: Handler, currentPlayingPosition: Ref.IntRef, progressContainer: FrameLayout, progressBarFg: View, progressDot: View, textureView: TextureView, videoUri: Uri, position: Int) {
                try {
                    val parent = textureView.parent as? FrameLayout
                    parent?.let { p ->
                        p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.VISIBLE
                        p.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                        textureView.visibility = View.GONE
                    }
                    // 释放旧的MediaPlayer
                    releaseMediaPlayer(mediaPlayers, mediaPlayerPrepared, position)
                    // 创建新的MediaPlayer
                    val mediaPlayer = MediaPlayer().also { mediaPlayers[position] = it }.apply {
                        setDataSource(context, videoUri)
                        // Runs once the data source is ready: loops the clip, marks the page
                        // prepared, attaches the texture's surface, then asks tryPlayVideo to
                        // start it, which only succeeds if this page is current.
                        setOnPreparedListener {
                            Log.d("VideoPickerBottomSheet", "Video prepared at position $position, size=${it.videoWidth}x${it.videoHeight}")
                            it.isLooping = true
                            mediaPlayerPrepared[position] = true
                            val surfaceTexture = textureView.surfaceTexture
                            if (surfaceTexture != null) {
                                try {
                                    val textureWidth = textureView.width
                                    val textureHeight = textureView.height
                                    if (textureWidth > 0 && textureHeight > 0) {
                                        // The local Surface wrapper is released in finally whether
                                        // or not setSurface throws; the surface object is created
                                        // and released on each attach.
                                        val surface = Surface(surfaceTexture)
                                        try {
                                            it.setSurface(surface)
                                        } finally {
                                            surface.release()
                                        }
                                        Log.d("VideoPickerBottomSheet", "Surface set after preparation at position $position (${textureWidth}x${textureHeight})")
                                        val parent = textureView.parent as? FrameLayout
                                        parent?.let { p ->
                                            p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                                            p.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                                            textureView.visibility = View.VISIBLE
                                        }
                                        // The 50 ms delay gives the now-visible texture a chance
                                        // to lay out before tryPlayVideo checks its size and
                                        // current page.
                                        textureView.postDelayed({
                                            tryPlayVideo(mediaPlayers, textureViews, mediaPlayerPrepared, pager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, position)
                                        }, 50)
                                    } else {
                                        Log.d("VideoPickerBottomSheet", "TextureView actual size is 0 at position $position, waiting for layout")
                                        // Waits for exactly one more posted pass; if the texture
                                        // still has no size or surface then, this path only logs
                                        // and does not try again.
                                        textureView.post {
                                            val finalWidth = textureView.width
                                            val finalHeight = textureView.height
                                            if (finalWidth > 0 && finalHeight > 0 && textureView.surfaceTexture != null) {
                                                try {
                                                    val surface = Surface(textureView.surfaceTexture!!)
                                                    try {
                                                        it.setSurface(surface)
                                                    } finally {
                                                        surface.release()
                                                    }
                                                    Log.d("VideoPickerBottomSheet", "Surface set after layout in prepared listener at position $position (${finalWidth}x${finalHeight})")
                                                    val parent = textureView.parent as? FrameLayout
                                                    parent?.let { p ->
                                                        p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                                                        p.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                                                        textureView.visibility = View.VISIBLE
                                                    }
                                                    textureView.postDelayed({
                                                        tryPlayVideo(mediaPlayers, textureViews, mediaPlayerPrepared, pager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, position)
                                                    }, 50)
                                                } catch (e: Exception) {
                                                    Log.e("VideoPickerBottomSheet", "Error setting surface after layout in prepared listener", e)
                                                }
                                            } else {
                                                Log.d("VideoPickerBottomSheet", "Still waiting for valid size at position $position")
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("VideoPickerBottomSheet", "Error setting surface after preparation", e)
                                }
                            } else {
                                // With no surface texture yet this listener only logs; the page
                                // stays marked prepared, so a later tryPlayVideo call can still
                                // start it.
                                Log.d("VideoPickerBottomSheet", "SurfaceTexture not available yet at position $position, will set when available")
                            }
                        }
                        // On a player error the page is marked not prepared, so the play helpers
                        // skip it, and the placeholder replaces the spinner and texture.
                        setOnErrorListener { _, what, extra ->
                            Log.e("VideoPickerBottomSheet", "Video error at position $position: what=$what, extra=$extra")
                            mediaPlayerPrepared[position] = false
                            textureViews[position]?.let { tv ->
                                val parent = tv.parent as? FrameLayout
                                parent?.let { p ->
                                    p.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                                    tv.visibility = View.GONE
                                    p.findViewWithTag<ImageView>("placeholder")?.visibility = View.VISIBLE
                                    Log.d("VideoPickerBottomSheet", "Showing placeholder due to MediaPlayer error at position $position")
                                }
                            }
                            // Returning false marks the error as unhandled, which per the
                            // MediaPlayer contract makes the completion listener fire afterwards.
                            false
                        }
                        setOnCompletionListener {
                            Log.d("VideoPickerBottomSheet", "Video completed at position $position")
                        }
                        // Preparation runs asynchronously; any exception from setDataSource or
                        // prepareAsync is caught below and only logged, leaving the spinner
                        // visible.
                        prepareAsync()
                    }
                    mediaPlayers[position] = mediaPlayer
                    Log.d("VideoPickerBottomSheet", "Setting video URI at position $position: $videoUri")
                } catch (e: Exception) {
                    Log.e("VideoPickerBottomSheet", "Error setting up video view at position $position", e)
                }
            }
            /**
             * Fills the preview info line with the item's name and a size read from the provider;
             * position must be a valid index, since allItems[position] is accessed without a
             * check.
             */
            fun updateInfo(
                allItems: List<VideoItem>,
                context: Context,
                infoView: TextView,
                position: Int
            ) {
                val videoItem = allItems[position]
                val name = videoItem.displayName
                var sizeStr = ""
                var fileSize = 0L
                // A null projection asks for all columns; when the row or its SIZE column is
                // missing, fileSize stays 0 and the text reads "0KB".
                val cursor = context.contentResolver.query(videoItem.uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val sizeIndex = it.getColumnIndex(android.provider.MediaStore.Video.Media.SIZE)
                        if (sizeIndex >= 0) fileSize = it.getLong(sizeIndex)
                    }
                }
                // Above one MiB the size is shown in MB with one decimal, e.g. 5242880 bytes gives
                // "5.0MB"; otherwise whole KB, e.g. 512000 gives "500KB", and exactly 1048576
                // gives "1024KB". Formatting follows the default locale.
                sizeStr = if (fileSize > 1024 * 1024) {
                    String.format("%.1fMB", fileSize / 1024f / 1024f)
                } else {
                    String.format("%dKB", fileSize / 1024)
                }
                infoView.text = "$name  $sizeStr"
            }
            /**
             * Reflects whether the page at this pager index is in the selection set; indices here
             * are data indices, not grid positions.
             */
            fun updateCheckbox(
                checkbox: CheckBox,
                selectedSet: Set<Int>,
                position: Int
            ) {
                checkbox.isChecked = selectedSet.contains(position)
            }
        }
        /**
         * Each view type gets its own layout; the holder's flag controls whether the image and
         * checkbox lookups happen.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            return if (viewType == VIEW_TYPE_ADD_BUTTON) {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_add_image_button, parent, false)
                VideoViewHolder(view, isAddButton = true)
            } else {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_image_grid, parent, false)
                VideoViewHolder(view, isAddButton = false)
            }
        }
        override fun getItemCount(): Int {
            // One extra slot for the add tile, so an empty list still yields a count of 1, which
            // the empty-state checks rely on.
            return data.size + 1
        }
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) VIEW_TYPE_ADD_BUTTON else VIEW_TYPE_VIDEO
        }
        /**
         * Grid positions are one ahead of data indices, e.g. grid position 3 binds data[2].
         */
        override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
            if (position == 0) {
                // 绑定添加按钮
                bindAddButton(holder)
            } else {
                // 绑定视频项目
                val videoIndex = position - 1
                val item = data[videoIndex]
                bindVideo(holder, item)
            }
        }
        /**
         * Colours the add tile for the current default night mode, squares it after layout, and
         * makes a tap open the system video picker.
         */
        @Suppress("DEPRECATION")
        private fun bindAddButton(holder: VideoViewHolder) {
            val addButtonContainer = holder.itemView.findViewById<View>(R.id.add_button_container)
            val addIcon = holder.itemView.findViewById<TextView>(R.id.add_icon)
            // Set background and plus color based on night mode
            val nightMode = AppCompatDelegate.getDefaultNightMode()
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                addButtonContainer.setBackgroundResource(R.drawable.add_button_dark)
                addIcon.setTextColor(Color.WHITE)
            } else {
                addButtonContainer.setBackgroundResource(R.drawable.add_button_light)
                addIcon.setTextColor(Color.parseColor("#0A36FF")) // Light mode: blue plus
            }
            // 确保添加按钮宽高一致
            addButtonContainer.post {
                // Width is only known after layout, so the square is applied in a posted block; a
                // zero width leaves the height unchanged.
                val containerWidth = addButtonContainer.width
                if (containerWidth > 0) {
                    val layoutParams = addButtonContainer.layoutParams
                    layoutParams.height = containerWidth
                    addButtonContainer.layoutParams = layoutParams
                }
            }
            // Add click listener to open system gallery
            addButtonContainer.setOnClickListener {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
                // Started through the fragment with code 1001, so the result arrives in the
                // fragment's onActivityResult and ends up in addVideoFromSystemGallery.
                fragment.startActivityForResult(intent, 1001)
            }
        }
        /**
         * Binds one grid cell: square thumbnail via Glide with a night-mode placeholder, tap to
         * select, and long press to open the full-screen preview pager.
         */
        @Suppress("DEPRECATION")
        private fun bindVideo(
            holder: VideoViewHolder,
            item: VideoItem
        ) {
            val uri = item.uri
            // The add tile's holder has no image view, so a mismatched holder simply binds
            // nothing.
            val imageView = holder.imageView ?: return
            val checkBox = holder.checkBox
            
            // ✅ 确保 item 是正方形 & 稳定（不跳变）
            imageView.post {
                // The height is copied from the width only after layout, keeping cells square; a
                // zero width is skipped.
                val containerSize = imageView.width
                if (containerSize > 0) {
                    imageView.layoutParams?.height = containerSize
                    imageView.layoutParams = imageView.layoutParams // 刷新
                }
            }
            
            // 根据夜间模式选择占位图
            val nightMode = AppCompatDelegate.getDefaultNightMode()
            val placeholderRes = if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                R.drawable.video_placeholder_dark
            } else {
                R.drawable.video_placeholder_light
            }
            // The night-mode placeholder doubles as the error image, so unreadable videos still
            // show a tile.
            Glide.with(imageView)
                .load(uri)
                .centerCrop()
                .dontTransform()
                .override(imageView.width, imageView.height)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(imageView)
            // The grid never shows the checkbox; selection with a checkbox exists only inside the
            // preview dialog.
            checkBox?.visibility = View.GONE
            imageView.setOnClickListener {
                onClick(uri)
            }
            // Long press builds a full-screen dialog with a ViewPager2 over the current list, a
            // progress bar, a single-item selection checkbox and a select button, and tears down
            // every player when it closes.
            imageView.setOnLongClickListener {
                val context = imageView.context
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_image_preview_pager, null)
                val pager = dialogView.findViewById<ViewPager2>(R.id.view_pager)
                val infoView = dialogView.findViewById<TextView>(R.id.tv_info)
                val countView = dialogView.findViewById<TextView>(R.id.tv_selected_count)
                val selectButton = dialogView.findViewById<Button>(R.id.btn_select)
                val checkbox = dialogView.findViewById<CheckBox>(R.id.checkbox_select)
                val progressContainer = dialogView.findViewById<FrameLayout>(R.id.progress_container)
                val progressBarFg = dialogView.findViewById<View>(R.id.progress_bar_fg)
                val progressDot = dialogView.findViewById<View>(R.id.progress_dot)
                // Set text color and shadows based on night mode for light/dark mode
                val nightMode = AppCompatDelegate.getDefaultNightMode()
                if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                    infoView.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                    countView.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                    selectButton.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    selectButton.setTextColor(Color.BLACK) // Dark mode: black selection text
                } else {
                    infoView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    countView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    selectButton.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    selectButton.setTextColor(Color.parseColor("#0A36FF")) // Light mode: blue selection mark
                }
                selectButton.text = context.getString(R.string.select)
                // A plain framework Dialog with a fullscreen no-title theme, sized to match the
                // parent in both directions.
                val dialog = android.app.Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                dialog.setContentView(dialogView)
                dialog.window?.setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Pager
                val allItems = data
                // adapterPosition includes the add tile, so subtracting one gives the data index,
                // e.g. grid position 4 opens page 3; the clamp keeps it inside the list.
                val startIndex = (holder.adapterPosition - 1).coerceIn(0, allItems.size - 1)
                // Holds pager indices of selected items; the checkbox logic keeps it at no more
                // than one entry.
                val selectedSet = mutableSetOf<Int>()
                
                // 存储 TextureView 和 MediaPlayer
                val textureViews = mutableMapOf<Int, TextureView>()
                // Per-dialog state keyed by pager index, shared with the pager adapter, page
                // callback and companion helpers, and cleared when the dialog is dismissed.
                val mediaPlayers = mutableMapOf<Int, MediaPlayer>()
                val mediaPlayerPrepared = mutableMapOf<Int, Boolean>()
                // -1 means nothing is playing; the stop helper and the progress updater both test
                // for a non-negative value.
                val currentPlayingPosition = Ref.IntRef()
                currentPlayingPosition.element = -1
                // The progress loop runs on the main looper because it changes view layout params.
                val progressHandler = Handler(Looper.getMainLooper())
                val progressUpdateRunnable = Ref.ObjectRef<Runnable?>()
                
                // 预览页适配器：每页一个 TextureView 播放视频
                val pagerAdapter = PagerVideoAdapter(allItems, textureViews, currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler, mediaPlayerPrepared, pager, progressContainer, progressBarFg, progressDot, context)
                // allItems is the list reference taken at long-press time, so later updateData
                // calls do not shift the indices this dialog uses.
                pager.adapter = pagerAdapter
                // 翻页时更新信息并播放当前页视频
                pager.registerOnPageChangeCallback(VideoPageChangeCallback(pager, allItems, context, infoView, checkbox, selectedSet, currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler, textureViews, mediaPlayerPrepared, progressContainer, progressBarFg, progressDot))
                // Jumps to the pressed item without animation before the info, checkbox and count
                // are filled for that index.
                pager.setCurrentItem(startIndex, false)
                updateInfo(allItems, context, infoView, startIndex)
                updateCheckbox(checkbox, selectedSet, startIndex)
                updateSelectedCount(countView, selectedSet)
                // 布局完成后为起始页准备视频
                pager.post(VideoBindRunnable(mediaPlayers, startIndex, allItems, mediaPlayerPrepared, textureViews, currentPlayingPosition, pager, progressUpdateRunnable, progressHandler, progressContainer, progressBarFg, progressDot, context))
                // A tap on an unselected page either adds it or replaces the one existing
                // selection; a tap on a selected page clears it. Example: with {2} selected,
                // tapping on page 5 leaves {5}.
                checkbox.setOnClickListener {
                    val idx = pager.currentItem
                    if (!selectedSet.contains(idx)) {
                        if (selectedSet.size < 1) {
                            selectedSet.add(idx)
                            checkbox.isChecked = true
                        } else {
                            // With a limit of one, firstOrNull is the only previous selection, so
                            // removing it makes room for the new index.
                            val first = selectedSet.firstOrNull()
                            if (first != null) {
                                selectedSet.remove(first)
                                if (first == pager.currentItem) checkbox.isChecked = false
                            }
                            selectedSet.add(idx)
                            checkbox.isChecked = true
                        }
                    } else {
                        selectedSet.remove(idx)
                        checkbox.isChecked = false
                    }
                    updateSelectedCount(countView, selectedSet)
                }
                // Needs at least one selection; it maps indices to Uris and posts them to the
                // parent fragment manager rather than through onVideoSelected.
                selectButton.setOnClickListener {
                    if (selectedSet.isEmpty()) {
                        Toast.makeText(context, context.getString(R.string.select_at_least_one_video), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val selectedUris = selectedSet.map { allItems[it].uri }
                    val result = Bundle()
                    // One Uri goes under "video_uri" as a string, more than one under "video_uris"
                    // as a string array, both in a result keyed "videos_selected".
                    if (selectedUris.size == 1) {
                        result.putString("video_uri", selectedUris[0].toString())
                    } else {
                        result.putStringArray("video_uris", selectedUris.map { it.toString() }.toTypedArray())
                    }
                    fragment.parentFragmentManager.setFragmentResult("videos_selected", result)
                    // Closing the dialog first runs its dismiss listener, which releases the
                    // players, before the sheet itself is dismissed.
                    dialog.dismiss()
                    fragment.dismiss()
                }
                // Back is handled on ACTION_UP only, so one press triggers one teardown; it pauses
                // every player before dismissing, and the dismiss listener then releases them.
                dialog.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                        stopCurrentVideo(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                        mediaPlayers.values.forEach { player ->
                            try {
                                if (player.isPlaying) {
                                    player.pause()
                                }
                            } catch (e: Exception) {
                                Log.e("VideoPickerBottomSheet", "Error pausing media player", e)
                            }
                        }
                        dialog.dismiss()
                        // Returning true consumes the back event, so the dialog's default back
                        // handling does not run as well.
                        true
                    } else {
                        false
                    }
                }
                // Closes the preview if the fragment is destroyed while it is open, so its players
                // and handler callbacks do not outlive the sheet.
                val destroyObserver = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        dialog.dismiss()
                    }
                }
                // Single teardown point for every close path: detaches the lifecycle observer,
                // stops progress and playback, releases each player and clears all shared maps.
                dialog.setOnDismissListener {
                    fragment.lifecycle.removeObserver(destroyObserver)
                    stopCurrentVideo(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                    stopProgressUpdate(progressUpdateRunnable, progressHandler)
                    mediaPlayers.values.forEach { player ->
                        try {
                            if (player.isPlaying) {
                                player.stop()
                            }
                            // release runs whether or not the player was playing; a failure on one
                            // player is logged and the loop continues with the rest.
                            player.release()
                        } catch (e: Exception) {
                            Log.e("VideoPickerBottomSheet", "Error releasing media player on dismiss", e)
                        }
                    }
                    mediaPlayers.clear()
                    mediaPlayerPrepared.clear()
                    // Clearing each surface listener before the map is emptied drops the dialog's
                    // listener references from the texture views.
                    textureViews.values.forEach { textureView ->
                        try {
                            textureView.surfaceTextureListener = null
                        } catch (e: Exception) {
                            Log.e("VideoPickerBottomSheet", "Error releasing texture view on dismiss", e)
                        }
                    }
                    textureViews.clear()
                }
                // Registered just before showing and removed in the dismiss listener, so each
                // dialog adds exactly one observer and removes it again.
                fragment.lifecycle.addObserver(destroyObserver)
                dialog.show()
                true
            }
        }
        /**
         * Replaces the whole list and rebinds every cell, add tile included; the search watcher,
         * the loaders and gallery picks all go through here.
         */
        fun updateData(newData: List<VideoItem>) {
            data = newData
            notifyDataSetChanged()
        }
        /**
         * The add tile's holder leaves imageView and checkBox null, which is why bindVideo returns
         * early when imageView is missing.
         */
        class VideoViewHolder(view: View, val isAddButton: Boolean) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView? = if (!isAddButton) view.findViewById(R.id.iv_image) else null
            val checkBox: CheckBox? = if (!isAddButton) view.findViewById(R.id.cb_select) else null
        }
    }
}
