/*
 * Shows a bottom sheet that lists the device's audio files in a three-column grid, filters them by
 * name as the user types, and hands the chosen track back to the caller. onCreateView checks the
 * read permission, then calls loadMusics, which picks a per-maker MediaStore query, stores the
 * result in allMusics and pushes it into MusicAdapter. Grid slot 0 is an add button that launches
 * a system picker, and its result returns through onActivityResult into the front of allMusics. A
 * tap on a track calls onMusicSelected and closes the sheet. A long press opens a full-screen
 * pager preview whose companion helpers share per-dialog maps and Ref holders for playback,
 * progress and a selection of up to three tracks, which is posted as a fragment result.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 音频选择器底部弹窗
 */
class MusicPickerBottomSheet(
    private val onMusicSelected: (Uri) -> Unit = {},
    private val onMusicsSelected: ((List<Uri>) -> Unit)? = null
) : BottomSheetDialogFragment() {

    // One list entry: the content URI used for playback, album lookup and the result sent to the
    // caller, plus the name shown and matched by the search box.
    data class MusicItem(
        val uri: Uri,
        val displayName: String
    )

    // Built in onCreateView before the permission check, so onStart can read itemCount even when
    // the sheet is closing for lack of permission.
    private lateinit var adapter: MusicAdapter
    // Unfiltered source list for the search box; the loaders and addMusicFromSystemGallery replace
    // it, and the text watcher only reads it.
    private var allMusics: List<MusicItem> = emptyList()

    // Only an explicit MODE_NIGHT_YES picks the dark style; follow-system or an unset mode gets
    // the light style, whatever the system is currently showing.
    override fun getTheme(): Int {
        return if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            R.style.CustomBottomSheetDialog_Dark
        } else {
            R.style.CustomBottomSheetDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's callback stayed with the
        // old screen, so the sheet closes rather than take a pick that goes nowhere.
        if (savedInstanceState != null) dismiss()
    }

    // The window background is made transparent, so only the backgrounds drawn by the inflated
    // layout are visible around the sheet.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    // Wires the grid, the search box and the empty state, then loads the tracks synchronously, so
    // the adapter already holds data by the time onStart sizes the sheet.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.image_picker_bottom_sheet, container, false)
        val rvImages = view.findViewById<RecyclerView>(R.id.rv_images)
        val etSearch = view.findViewById<EditText>(R.id.et_search)
        val btnClose = view.findViewById<ImageButton>(R.id.btn_close)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvEmpty = view.findViewById<TextView>(R.id.tv_empty)
        
        // 设置标题和提示文字
        tvTitle.text = getString(R.string.music_picker_all_musics)
        etSearch.hint = getString(R.string.music_picker_search_hint)

        // GridLayoutManager with three columns; the add button takes the first cell, so e.g. five
        // tracks fill two rows of three.
        rvImages.layoutManager = GridLayoutManager(context, 3)
        // A single tap both reports the URI and closes the sheet, so a caller gets at most one
        // pick per opening through this path.
        adapter = MusicAdapter(emptyList(), { uri ->
            onMusicSelected(uri)
            dismiss()
        }, this@MusicPickerBottomSheet)
        rvImages.adapter = adapter

        btnClose.setOnClickListener { dismiss() }

        // 获取 CardView，用于动态调整高度
        val cardView = view.findViewById<CardView>(R.id.card_view)
        
        // 检查权限
        val hasPermission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later need READ_MEDIA_AUDIO; older releases need READ_EXTERNAL_STORAGE
            // for the MediaStore audio query.
            androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_MEDIA_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        // Without permission the sheet is dismissed before any query runs; a view must still be
        // returned because onCreateView cannot return nothing here.
        if (!hasPermission) {
            ToastUtils.showTextOnlyToast(requireContext(), "未获得音乐权限，无法加载音频")
            dismiss()
            return view
        }

        // 设置搜索监听
        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs on every edit, against allMusics rather than the adapter's current
            // list, so deleting characters widens the result again.
            override fun afterTextChanged(s: android.text.Editable?) {
                // Surrounding spaces are ignored, so a query of only spaces counts as empty and
                // restores the full list.
                val q = s?.toString()?.trim() ?: ""
                // Case-insensitive substring match on the display name; e.g. "love" matches
                // "Lovely Day.mp3" and "I LOVE YOU.flac".
                val filteredMusics = if (q.isEmpty()) {
                    allMusics
                } else {
                    allMusics.filter { it.displayName.contains(q, ignoreCase = true) }
                }
                adapter.updateData(filteredMusics)
                tvEmpty.visibility = if (filteredMusics.isEmpty()) View.VISIBLE else View.GONE
                
                // 如果搜索后音频列表为空，优先显示空提示
                if (filteredMusics.isEmpty()) {
                    // With nothing to show the card is held at 80% of screen height so the empty
                    // message has room; e.g. a 2400 px tall screen gives 1920 px.
                    val fullHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()
                    cardView.minimumHeight = fullHeight
                } else {
                    cardView.minimumHeight = 0
                }
            }
        })

        // 加载所有音频
        loadMusics { musics: List<MusicItem> ->
            adapter.updateData(musics)
            // Same empty-state rule as the search watcher, applied once to the first load.
            tvEmpty.visibility = if (musics.isEmpty()) View.VISIBLE else View.GONE
            
            // 如果为空，将卡片最小高度设为屏幕高度的80%
            if (musics.isEmpty()) {
                // Reused 80% height for the empty first load; a non-empty list drops the minimum
                // back to 0 so the card wraps its content.
                val fullHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()
                cardView.minimumHeight = fullHeight
            } else {
                cardView.minimumHeight = 0
            }
        }

        return view
    }
    
    // Sizes the sheet container each time the dialog starts; it relies on the material
    // design_bottom_sheet id and quietly does nothing if that view is missing.
    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog
        val bottomSheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        
        // 如果列表为空，BottomSheet高度为全屏的80%
        if (adapter.itemCount <= 1) {
            // itemCount counts the add button, so 1 or less means no tracks at all; the sheet is
            // then forced to 80% of the screen height.
            val fullHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = fullHeight
            bottomSheet.layoutParams = layoutParams
            bottomSheet.requestLayout()
        } else {
            // 根据列表内容自适应高度
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            bottomSheet.layoutParams = layoutParams
            bottomSheet.requestLayout()
        }
    }

    // Receives the pick started by the grid's add button; the two launch paths there use the same
    // request code.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // 1001 must match the code passed to startActivityForResult in bindAddButton, or picks
        // from the system picker are dropped.
        if (requestCode == 1001) {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                val uri = data.data
                if (uri != null) {
                    addMusicFromSystemGallery(uri)
                }
            }
        }
    }
    
    // Reads the display name of an externally picked URI and puts the item at the front of the
    // list; nothing is added if the cursor is null or empty.
    private fun addMusicFromSystemGallery(uri: Uri) {
        try {
            // A null projection asks the provider for all columns, since the URI may come from any
            // app and only DISPLAY_NAME is wanted here.
            val cursor = requireContext().contentResolver.query(
                uri,
                null,
                null,
                null,
                null
            )
            
            // use closes the cursor even when a read throws; the throw is then caught below and
            // reported as a failed add.
            cursor?.use {
                if (it.moveToFirst()) {
                    val displayNameColumn = it.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                    // A missing column or a null value both fall back to the same placeholder
                    // name.
                    val displayName = if (displayNameColumn >= 0) {
                        it.getString(displayNameColumn) ?: "未知音频"
                    } else {
                        "未知音频"
                    }
                    
                    val newMusic = MusicItem(uri, displayName)
                    // A new list is built instead of adding to allMusics, because allMusics may be
                    // the same list instance the adapter and an open preview hold.
                    val updatedMusics = mutableListOf<MusicItem>()
                    updatedMusics.add(newMusic)
                    updatedMusics.addAll(allMusics)
                    allMusics = updatedMusics
                    adapter.updateData(allMusics)
                    
                    ToastUtils.showTextOnlyToast(requireContext(), "已添加音频到选择器")
                }
            }
        } catch (e: Exception) {
            ToastUtils.showTextOnlyToast(requireContext(), "添加音频失败")
        }
    }

    // Picks one of three loaders by device maker; every loader fills the same musics list, assigns
    // it to allMusics and passes it to the callback on the calling thread.
    private fun loadMusics(callback: (List<MusicItem>) -> Unit) {
        val musics = mutableListOf<MusicItem>()
        // Both checks run up front; OPPO is tested first, so a device that matches both rules
        // takes the OPPO path.
        val isOPPO = isOPPODevice()
        val isHonor = isHonorDevice() // 荣耀设备
        
        // 根据Android版本选择合适的projection
        val projection = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Android 10 and later the projection leaves out the DATA column; the loaders read
            // only _ID, MIME_TYPE, DISPLAY_NAME and SIZE either way.
            arrayOf(
                android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.MIME_TYPE,
                android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                android.provider.MediaStore.Audio.Media.SIZE,
                android.provider.MediaStore.Audio.Media.ALBUM_ID
            )
        } else {
            arrayOf(
                android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.MIME_TYPE,
                android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                android.provider.MediaStore.Audio.Media.SIZE,
                android.provider.MediaStore.Audio.Media.DATA,
                android.provider.MediaStore.Audio.Media.ALBUM_ID
            )
        }

        val uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Newest additions come first, so the grid and the preview pager share that order.
        val sortOrder = "${android.provider.MediaStore.Audio.Media.DATE_ADDED} DESC"

        // 针对不同机型使用不同的查询策略
        if (isOPPO) {
            // The per-maker loaders fall back to loadMusicsStandard themselves on failure, so only
            // one of them ever calls the callback.
            loadMusicsForOPPO(uri, projection, sortOrder, musics, callback)
        } else if (isHonor) {
            loadMusicsForHonor(uri, projection, sortOrder, musics, callback)
        } else {
            loadMusicsStandard(uri, projection, sortOrder, musics, callback)
        }
    }

    // Matches by lowercase substring over manufacturer, brand, model and product, so any one field
    // containing a listed word is enough.
    private fun isOPPODevice(): Boolean {
        val manufacturer = android.os.Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = android.os.Build.BRAND.lowercase(Locale.ROOT)
        val model = android.os.Build.MODEL.lowercase(Locale.ROOT)
        val product = android.os.Build.PRODUCT.lowercase(Locale.ROOT)
        return manufacturer.contains("oppo") ||
                brand.contains("oppo") ||
                model.contains("oppo") ||
                model.contains("find") ||
                model.contains("reno") ||
                model.contains("a") ||
                product.contains("oppo")
    }
    
    /**
     * 检测是否是荣耀设备
     */
    private fun isHonorDevice(): Boolean {
        // Same substring approach as isOPPODevice with its own word list; a match on any one field
        // selects the Honor loader.
        val manufacturer = android.os.Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = android.os.Build.BRAND.lowercase(Locale.ROOT)
        val model = android.os.Build.MODEL.lowercase(Locale.ROOT)
        val product = android.os.Build.PRODUCT.lowercase(Locale.ROOT)
        return manufacturer.contains("honor") ||
                brand.contains("honor") ||
                model.contains("honor") ||
                model.contains("x50") ||
                model.contains("play") ||
                model.contains("magic") ||
                product.contains("honor") ||
                product.contains("x50")
    }

    // Like loadMusicsStandard but with both the query and the cursor walk guarded; the size is
    // read and discarded, so zero-byte files are kept on this path.
    private fun loadMusicsForOPPO(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        musics: MutableList<MusicItem>,
        callback: (List<MusicItem>) -> Unit
    ) {
        // A throwing query goes straight to the standard loader, which runs the same query again
        // without a guard.
        val cursor = try {
            requireContext().contentResolver.query(
                uri,
                projection,
                null,
                null,
                sortOrder
            )
        } catch (e: Exception) {
            // 如果查询失败，使用标准方法
            loadMusicsStandard(uri, projection, sortOrder, musics, callback)
            return
        }
        
        // Every entry already starts with "audio/"; the set only adds matches for upper-case types
        // such as "AUDIO/MPEG", which startsWith does not accept.
        val supportedMimeTypes = setOf(
            "audio/mpeg", "audio/mp3", "audio/wav", "audio/flac", "audio/aac",
            "audio/ogg", "audio/m4a", "audio/x-m4a"
        )
        
        try {
            // A null cursor skips the loop, leaving musics empty, and the callback still runs with
            // an empty list.
            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID)
                val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.MIME_TYPE)
                val displayNameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.SIZE)

                // Each row gets its own URI; a null MIME type or name becomes an empty string, so
                // such rows are skipped by the MIME check or shown with a blank name.
                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(mimeTypeColumn) ?: ""
                    val displayName = it.getString(displayNameColumn) ?: ""
                    // The value is read but not stored, so this path does not filter by size.
                    it.getLong(sizeColumn)

                    // 检查MIME类型是否支持
                    val isAudioFile = mimeType.startsWith("audio/") || 
                                    supportedMimeTypes.contains(mimeType.lowercase(Locale.ROOT))

                    // For example "audio/mpeg" and "AUDIO/FLAC" pass, while "video/mp4" and an
                    // empty type are skipped.
                    if (isAudioFile) {
                        // withAppendedPath joins the base and the row id as a path segment, giving
                        // one URI per row.
                        val audioUri = android.net.Uri.withAppendedPath(uri, id.toString())
                        musics.add(MusicItem(audioUri, displayName))
                    }
                }
            }
        } catch (e: Exception) {
            // 查询过程中出错，使用标准方法重新查询
            musics.clear()
            // The list is cleared first so rows read before the failure are not listed twice after
            // the standard loader runs.
            loadMusicsStandard(uri, projection, sortOrder, musics, callback)
            return
        }
        
        // Reached only when no exception occurred; the fallbacks above return early and set
        // allMusics themselves.
        allMusics = musics
        callback(musics)
    }

    /**
     * 荣耀设备专用的音频加载方法
     */
    private fun loadMusicsForHonor(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        musics: MutableList<MusicItem>,
        callback: (List<MusicItem>) -> Unit
    ) {
        // Honor loader: same guarded query and fallback as the OPPO path.
        val cursor = try {
            requireContext().contentResolver.query(
                uri,
                projection,
                null,
                null,
                sortOrder
            )
        } catch (e: Exception) {
            // 如果查询失败，使用标准方法
            loadMusicsStandard(uri, projection, sortOrder, musics, callback)
            return
        }
        
        val supportedMimeTypes = setOf(
            "audio/mpeg", "audio/mp3", "audio/wav", "audio/flac", "audio/aac",
            "audio/ogg", "audio/m4a", "audio/x-m4a"
        )
        
        // Same walk as the OPPO loader, except that rows whose size is 0 or negative are dropped.
        try {
            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID)
                val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.MIME_TYPE)
                val displayNameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.SIZE)

                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(mimeTypeColumn) ?: ""
                    val displayName = it.getString(displayNameColumn) ?: ""
                    val size = it.getLong(sizeColumn)

                    // 检查MIME类型是否支持，并过滤空文件
                    val isAudioFile = mimeType.startsWith("audio/") || 
                                    supportedMimeTypes.contains(mimeType.lowercase(Locale.ROOT))

                    // Both tests must hold; e.g. an "audio/mpeg" row with size 0 is skipped.
                    if (isAudioFile && size > 0) {
                        val audioUri = android.net.Uri.withAppendedPath(uri, id.toString())
                        musics.add(MusicItem(audioUri, displayName))
                    }
                }
            }
        } catch (e: Exception) {
            // 查询过程中出错，使用标准方法重新查询
            musics.clear()
            // Partial rows are cleared before the retry for the same reason as in the OPPO loader.
            loadMusicsStandard(uri, projection, sortOrder, musics, callback)
            return
        }
        
        allMusics = musics
        callback(musics)
    }

    // Default loader and fallback for the other two; it has no exception guard, so a failing query
    // or missing column propagates up to onCreateView.
    private fun loadMusicsStandard(
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        musics: MutableList<MusicItem>,
        callback: (List<MusicItem>) -> Unit
    ) {
        // Runs on the calling thread, which from onCreateView is the main thread.
        val cursor = requireContext().contentResolver.query(
            uri,
            projection,
            null,
            null,
            sortOrder
        )
        
        val supportedMimeTypes = setOf(
            "audio/mpeg", "audio/mp3", "audio/wav", "audio/flac", "audio/aac",
            "audio/ogg", "audio/m4a", "audio/x-m4a"
        )
        
        // getColumnIndexOrThrow throws if a column is absent from the cursor, ending the load.
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID)
            val mimeTypeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.MIME_TYPE)
            val displayNameColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.SIZE)

            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val mimeType = it.getString(mimeTypeColumn) ?: ""
                val displayName = it.getString(displayNameColumn) ?: ""
                val size = it.getLong(sizeColumn)

                // 检查MIME类型是否支持
                val isAudioFile = mimeType.startsWith("audio/") || 
                                supportedMimeTypes.contains(mimeType.lowercase(Locale.ROOT))

                // Keeps rows that are audio by MIME type and have a positive size.
                if (isAudioFile && size > 0) {
                    val audioUri = android.net.Uri.withAppendedPath(uri, id.toString())
                    musics.add(MusicItem(audioUri, displayName))
                }
            }
        }
        // The mutable list passed in becomes both allMusics and the callback's argument.
        allMusics = musics
        callback(musics)
    }

    // Grid adapter with the add button at position 0 and tracks from position 1 on; it holds the
    // fragment to launch pickers, query the resolver and post preview results.
    class MusicAdapter(
        private var data: List<MusicItem>,
        private val onClick: (Uri) -> Unit,
        private val fragment: MusicPickerBottomSheet
    ) : RecyclerView.Adapter<MusicAdapter.MusicViewHolder>() {

        companion object {
            /**
             * View type 0 is the add button and 1 is a track, chosen purely by adapter position.
             */
            private const val VIEW_TYPE_ADD_BUTTON = 0
            private const val VIEW_TYPE_MUSIC = 1
            
            /**
             * 公共方法：播放指定位置的音频
             */
            fun playAudioAtPosition(
                currentPlayingPosition: Ref.IntRef,
                mediaPlayers: Map<Int, MediaPlayer>,
                allMusics: List<MusicItem>,
                progressBarFg: View,
                progressDot: View,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                progressContainer: FrameLayout,
                position: Int
            ) {
                // Always stops the previous track and its progress loop first, so at most one
                // preview player plays at a time.
                stopCurrentAudio(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                
                // Set before the player lookup, so if preparation finishes later, onAudioPrepared
                // finds this page marked current and starts playback itself.
                currentPlayingPosition.element = position
                
                // Plays only when a player is already stored for this page and the position is
                // within the list; mediaPlayerPrepared is not consulted here.
                val player = mediaPlayers[position]
                if (player != null && position >= 0 && position < allMusics.size) {
                    try {
                        // Pausing before seekTo(0) restarts a page that is already playing from
                        // its beginning.
                        if (player.isPlaying) {
                            player.pause()
                        }
                        player.seekTo(0)
                        player.start()
                        
                        // The bar and dot go back to the start before the 50 ms updates take over.
                        val fgParams = progressBarFg.layoutParams as FrameLayout.LayoutParams
                        fgParams.width = 0
                        progressBarFg.layoutParams = fgParams
                        
                        val dotParams = progressDot.layoutParams as FrameLayout.LayoutParams
                        // A -4 margin places the dot's centre on the left edge; updateProgress
                        // later clamps the margin to 0 or more.
                        dotParams.leftMargin = -4
                        progressDot.layoutParams = dotParams
                        
                        startProgressUpdate(progressUpdateRunnable, progressHandler, mediaPlayers, 
                            currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                    } catch (e: Exception) {
                        android.util.Log.e("MusicPickerBottomSheet", "Error playing audio at position $position", e)
                    }
                }
            }

            /**
             * Cancels the progress loop and pauses the current player; currentPlayingPosition
             * becomes -1, the value that means no track is playing.
             */
            fun stopCurrentAudio(
                currentPlayingPosition: Ref.IntRef,
                mediaPlayers: Map<Int, MediaPlayer>,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler
            ) {
                stopProgressUpdate(progressUpdateRunnable, progressHandler)
                
                // A -1 position means nothing is playing, so no player is touched.
                if (currentPlayingPosition.element >= 0) {
                    mediaPlayers[currentPlayingPosition.element]?.pause()
                    currentPlayingPosition.element = -1
                }
            }

            /**
             * Frees the player and its prepared flag for one page; the map entries are removed
             * even when no player was stored.
             */
            fun releaseMediaPlayer(
                mediaPlayers: MutableMap<Int, MediaPlayer>,
                mediaPlayerPrepared: MutableMap<Int, Boolean>,
                position: Int
            ) {
                mediaPlayers[position]?.let { player: MediaPlayer ->
                    try {
                        // stop is wrapped in runCatching because MediaPlayer throws
                        // IllegalStateException when stop is called in an idle or preparing state,
                        // and release must still run.
                        runCatching { player.stop() }
                        player.release()
                    } catch (e: Exception) {
                        android.util.Log.e("MusicPickerBottomSheet", "Error releasing media player at position $position", e)
                    }
                }
                // Removal happens outside the try, so a failed release still clears the entry.
                mediaPlayers.remove(position)
                mediaPlayerPrepared.remove(position)
            }

            /**
             * Creates and prepares a fresh player for one page; any old player at that position is
             * released first so revisiting a page does not leave two alive.
             */
            fun setupAudioPlayer(
                mediaPlayers: MutableMap<Int, MediaPlayer>,
                mediaPlayerPrepared: MutableMap<Int, Boolean>,
                context: Context,
                viewPager: ViewPager2,
                currentPlayingPosition: Ref.IntRef,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                progressContainer: FrameLayout,
                progressBarFg: View,
                progressDot: View,
                audioUri: Uri,
                position: Int
            ) {
                try {
                    // Release comes first because the new player is stored under the same key.
                    releaseMediaPlayer(mediaPlayers, mediaPlayerPrepared, position)
                    
                    // prepareAsync returns at once; playback starts later from either
                    // onAudioPrepared or playAudioAtPosition, whichever finds the player ready.
                    val player = MediaPlayer().apply {
                        setDataSource(context, audioUri)
                        setOnPreparedListener { mp: MediaPlayer ->
                            onAudioPrepared(mediaPlayerPrepared, position, viewPager,
                                currentPlayingPosition, progressUpdateRunnable,
                                progressHandler, mediaPlayers, progressContainer,
                                progressBarFg, progressDot, mp)
                        }
                        // Returning false means MediaPlayer treats the error as unhandled and then
                        // calls the completion listener.
                        setOnErrorListener { _: MediaPlayer, what: Int, extra: Int ->
                            android.util.Log.e("MusicPickerBottomSheet", "Audio error at position $position: what=$what, extra=$extra")
                            false
                        }
                        setOnCompletionListener { 
                            android.util.Log.d("MusicPickerBottomSheet", "Audio completed at position $position, will loop")
                        }
                        // Preparation happens off the calling thread; the prepared listener runs
                        // on the thread of the Looper the MediaPlayer was created on.
                        prepareAsync()
                    }
                    
                    // Stored only if no exception occurred above; on a failed setup the page
                    // simply has no player.
                    mediaPlayers[position] = player
                } catch (e: Exception) {
                    android.util.Log.e("MusicPickerBottomSheet", "Error setting up audio player at position $position", e)
                }
            }

            /**
             * Runs when a player finishes preparing: it turns on looping, marks the page prepared,
             * and starts playback only if the page is still on screen.
             */
            private fun onAudioPrepared(
                mediaPlayerPrepared: MutableMap<Int, Boolean>,
                position: Int,
                viewPager: ViewPager2,
                currentPlayingPosition: Ref.IntRef,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                mediaPlayers: Map<Int, MediaPlayer>,
                progressContainer: FrameLayout,
                progressBarFg: View,
                progressDot: View,
                mp: MediaPlayer
            ) {
                // Looping is turned on here, after preparation, so the track repeats until it is
                // paused or released.
                mp.isLooping = true
                mediaPlayerPrepared[position] = true
                val currentPosition = viewPager.currentItem
                // Both checks are needed: the pager may have moved on, and currentPlayingPosition
                // is set only after the 300 ms delay in onPageReady, so an earlier prepare waits
                // for that call.
                if (currentPosition == position && currentPlayingPosition.element == position) {
                    mp.seekTo(0)
                    mp.start()
                    startProgressUpdate(progressUpdateRunnable, progressHandler, mediaPlayers,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                }
            }

            /**
             * Replaces any running loop with one that redraws progress every 50 ms on
             * progressHandler, which is the main looper, so view updates stay on the UI thread.
             */
            fun startProgressUpdate(
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                mediaPlayers: Map<Int, MediaPlayer>,
                currentPlayingPosition: Ref.IntRef,
                progressContainer: FrameLayout,
                progressBarFg: View,
                progressDot: View
            ) {
                // Stopping first ensures two loops never post to the same handler at once.
                stopProgressUpdate(progressUpdateRunnable, progressHandler)
                
                // The runnable is stored in the Ref so stopProgressUpdate can later remove exactly
                // this instance.
                progressUpdateRunnable.element = object : Runnable {
                    override fun run() {
                        updateProgress(mediaPlayers, currentPlayingPosition, progressContainer, progressBarFg, progressDot)
                        // Reposts itself, so it keeps running about 20 times a second until
                        // removeCallbacks is called.
                        progressHandler.postDelayed(this, 50)
                    }
                }
                progressHandler.post(progressUpdateRunnable.element!!)
            }

            /**
             * Removes pending runs of the stored runnable and clears the Ref; calling it with
             * nothing stored does nothing.
             */
            fun stopProgressUpdate(
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler
            ) {
                progressUpdateRunnable.element?.let { progressHandler.removeCallbacks(it) }
                progressUpdateRunnable.element = null
            }

            /**
             * Converts the player's position into bar width and dot margin in pixels; it skips
             * while paused, before layout and for unknown or zero durations.
             */
            fun updateProgress(
                mediaPlayers: Map<Int, MediaPlayer>,
                currentPlayingPosition: Ref.IntRef,
                progressContainer: FrameLayout,
                progressBarFg: View,
                progressDot: View
            ) {
                // A -1 position finds no player, so nothing is drawn when playback is stopped.
                val player = mediaPlayers[currentPlayingPosition.element]
                if (player != null && player.isPlaying && currentPlayingPosition.element >= 0) {
                    try {
                        // Worked example: duration 200000 ms, position 50000 ms and an 800 px
                        // container give progress 0.25, bar width 200 px and dot margin 196 px.
                        val duration = player.duration.toFloat()
                        val currentPosition = player.currentPosition.toFloat()
                        
                        if (duration > 0) {
                            val progress = currentPosition / duration
                            val containerWidth = progressContainer.width.toFloat()
                            if (containerWidth > 0) {
                                // coerceIn keeps the bar within the container even if the reported
                                // position briefly exceeds the duration.
                                val fgWidth = (progress * containerWidth).coerceIn(0f, containerWidth)
                                val dotLeft = fgWidth.coerceIn(0f, containerWidth)
                                
                                val fgParams = progressBarFg.layoutParams as FrameLayout.LayoutParams
                                fgParams.width = fgWidth.toInt()
                                progressBarFg.layoutParams = fgParams
                                
                                val dotParams = progressDot.layoutParams as FrameLayout.LayoutParams
                                // The dot is offset 4 px left so its centre sits on the bar's end,
                                // and clamped at 0; e.g. a 2 px bar gives -2, stored as 0.
                                dotParams.leftMargin = (dotLeft - 4).toInt().coerceAtLeast(0)
                                progressDot.layoutParams = dotParams
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MusicPickerBottomSheet", "Error updating progress", e)
                    }
                }
            }

            /**
             * Forwards to playAudioAtPosition; used as the target of the delayed post in
             * onPageReady.
             */
            private fun playAudioAfterDelay(
                position: Int,
                currentPlayingPosition: Ref.IntRef,
                mediaPlayers: Map<Int, MediaPlayer>,
                allMusics: List<MusicItem>,
                progressBarFg: View,
                progressDot: View,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                progressContainer: FrameLayout
            ) {
                playAudioAtPosition(currentPlayingPosition, mediaPlayers, allMusics, progressBarFg,
                    progressDot, progressUpdateRunnable, progressHandler, progressContainer, position)
            }

            /**
             * Starts audio for a page that has just become current: it creates its player at once
             * and asks to play it 300 ms later.
             */
            fun onPageReady(
                position: Int,
                allMusics: List<MusicItem>,
                viewPager: ViewPager2,
                mediaPlayers: MutableMap<Int, MediaPlayer>,
                mediaPlayerPrepared: MutableMap<Int, Boolean>,
                context: Context,
                currentPlayingPosition: Ref.IntRef,
                progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
                progressHandler: Handler,
                progressContainer: FrameLayout,
                progressBarFg: View,
                progressDot: View
            ) {
                // Out-of-range positions are ignored, so no player is created for them.
                if (position >= 0 && position < allMusics.size) {
                    setupAudioPlayer(mediaPlayers, mediaPlayerPrepared, context, viewPager,
                        currentPlayingPosition, progressUpdateRunnable, progressHandler,
                        progressContainer, progressBarFg, progressDot, allMusics[position].uri, position)
                    
                    // The 300 ms wait gives prepareAsync a chance to finish; if it has not,
                    // onAudioPrepared starts playback once it does.
                    viewPager.postDelayed({
                        playAudioAfterDelay(position, currentPlayingPosition, mediaPlayers, 
                            allMusics, progressBarFg, progressDot, progressUpdateRunnable, 
                            progressHandler, progressContainer)
                    }, 300)
                }
            }

            /**
             * Toggles the current page in the selection, capped at three; the checkbox state is
             * set from the result, overriding the toggle the click already made.
             */
            fun onSelectClick(
                viewPager: ViewPager2,
                selectedPositions: MutableSet<Int>,
                checkboxSelect: CheckBox,
                context: Context,
                tvSelectedCount: TextView
            ) {
                val position = viewPager.currentItem
                // Positions are indexes into the preview list, so the same track can appear only
                // once in the set.
                if (!selectedPositions.contains(position)) {
                    // With three already chosen, a fourth attempt is undone on the checkbox and a
                    // toast explains the limit.
                    if (selectedPositions.size >= 3) {
                        checkboxSelect.isChecked = false
                        Toast.makeText(context, context.getString(R.string.select_max_3), Toast.LENGTH_SHORT).show()
                    } else {
                        selectedPositions.add(position)
                        checkboxSelect.isChecked = true
                    }
                } else {
                    selectedPositions.remove(position)
                    checkboxSelect.isChecked = false
                }
                // Shows count over the limit, e.g. "2/3" after two picks.
                tvSelectedCount.text = "${selectedPositions.size}/3"
            }

            /**
             * Sends the chosen URIs to the parent fragment manager under "musics_selected", then
             * closes both the preview and the sheet.
             */
            fun onConfirmClick(
                selectedPositions: Set<Int>,
                context: Context,
                adapter: MusicAdapter,
                previewDialog: android.app.Dialog,
                allMusics: List<MusicItem>
            ) {
                if (selectedPositions.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.select_at_least_one_music), Toast.LENGTH_SHORT).show()
                } else {
                    // Order follows the set's iteration order; the set built for the preview is a
                    // mutableSetOf, which keeps insertion order, so URIs arrive in the order they
                    // were checked.
                    val selectedUris = selectedPositions.map { allMusics[it].uri }
                    
                    val result = Bundle().apply {
                        // One pick goes under "music_uri" as a string; two or three go under
                        // "music_uris" as a string array, so a listener must check both keys.
                        if (selectedUris.size == 1) {
                            putString("music_uri", selectedUris[0].toString())
                        } else {
                            val uriStrings = selectedUris.map { it.toString() }.toTypedArray()
                            putStringArray("music_uris", uriStrings)
                        }
                    }
                    // Delivered via parentFragmentManager, so only a listener registered there for
                    // "musics_selected" receives it.
                    adapter.fragment.parentFragmentManager.setFragmentResult("musics_selected", result)
                    
                    // The preview closes first, so its dismiss listener releases the players
                    // before the sheet goes away.
                    previewDialog.dismiss()
                    adapter.fragment.dismiss()
                }
            }

            /**
             * Same "n/3" text as onSelectClick, for the initial display.
             */
            fun updateSelectedCount(tvSelectedCount: TextView, selectedPositions: Set<Int>) {
                tvSelectedCount.text = "${selectedPositions.size}/3"
            }

            /**
             * Sets the checkbox to whether the given page is in the selection, used when the
             * preview opens.
             */
            fun updateCheckbox(checkboxSelect: CheckBox, selectedPositions: Set<Int>, position: Int) {
                checkboxSelect.isChecked = selectedPositions.contains(position)
            }

            /**
             * Shows the name and a rounded size for the page; the size comes from a fresh resolver
             * query and stays 0 if the row or column is missing.
             */
            fun updateInfo(allMusics: List<MusicItem>, context: Context, tvInfo: TextView, position: Int) {
                val music = allMusics[position]
                val fileName = music.displayName
                
                var fileSize = 0L
                // A null projection returns all columns; only SIZE is read from the first row.
                context.contentResolver.query(music.uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeColumn = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE)
                        if (sizeColumn >= 0) {
                            fileSize = cursor.getLong(sizeColumn)
                        }
                    }
                }
                
                // Above 1 MiB sizes show in MB with one decimal, else in whole KB; e.g. 3670016
                // bytes gives "3.5MB", 512000 gives "500KB", and 0 gives "0KB".
                val sizeText = if (fileSize > 1024 * 1024) {
                    String.format("%.1fMB", fileSize.toFloat() / (1024 * 1024))
                } else {
                    String.format("%dKB", fileSize / 1024)
                }
                
                tvInfo.text = "$fileName  $sizeText"
            }
        }

        /**
         * The add button and tracks use different layouts; the holder records which one so its
         * view fields are null for the button.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            return if (viewType == VIEW_TYPE_ADD_BUTTON) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_image_button, parent, false)
                MusicViewHolder(view, isAddButton = true)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_image_grid, parent, false)
                MusicViewHolder(view, isAddButton = false)
            }
        }

        /**
         * One extra slot for the add button, e.g. five tracks give six items; an empty list still
         * shows the button.
         */
        override fun getItemCount(): Int = data.size + 1 // 添加按钮占第一个位置

        /**
         * Position 0 is the button; any other position p shows data[p - 1].
         */
        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            if (position == 0) {
                // 添加按钮
                bindAddButton(holder)
            } else {
                // 音频项，需要减去添加按钮的位置
                val audioPosition = position - 1
                // Worked example: grid position 3 shows data[2], the third track.
                val audioItem = data[audioPosition]
                bindMusic(holder, audioItem)
            }
        }

        /**
         * View type follows position alone, so the button always stays in the first cell.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) VIEW_TYPE_ADD_BUTTON else VIEW_TYPE_MUSIC
        }

        /**
         * Replaces the list and redraws everything; both search filtering and loading go through
         * here.
         */
        fun updateData(newData: List<MusicItem>) {
            data = newData
            notifyDataSetChanged()
        }

        /**
         * 绑定添加按钮
         */
        private fun bindAddButton(holder: MusicViewHolder) {
            // Colours follow the same explicit night-mode check as getTheme.
            val addButtonContainer = holder.itemView.findViewById<View>(R.id.add_button_container)
            val addIcon = holder.itemView.findViewById<TextView>(R.id.add_icon)
            
            // Only MODE_NIGHT_YES counts as dark here, matching the sheet theme choice.
            val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            
            if (isDarkMode) {
                // 深色模式
                addButtonContainer.setBackgroundResource(R.drawable.add_button_dark)
                addIcon.setTextColor(Color.WHITE)
            } else {
                // 浅色模式
                addButtonContainer.setBackgroundResource(R.drawable.add_button_light)
                addIcon.setTextColor(Color.parseColor("#0A36FF"))
            }
            
            // 确保按钮是正方形
            addButtonContainer.post {
                // Run after layout, when the width is known; a width of 0 leaves the height
                // unchanged.
                val width = addButtonContainer.width
                if (width > 0) {
                    val layoutParams = addButtonContainer.layoutParams
                    layoutParams.height = width
                    addButtonContainer.layoutParams = layoutParams
                }
            }
            
            // 点击事件：打开系统文件选择器
            addButtonContainer.setOnClickListener {
                // Both launch paths use request code 1001, which onActivityResult expects.
                try {
                    // 使用ACTION_PICK打开系统音乐选择器
                    val pickIntent = android.content.Intent(
                        android.content.Intent.ACTION_PICK,
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    ).apply {
                        setDataAndType(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*")
                    }
                    // Launching through the fragment sends the result to the fragment's
                    // onActivityResult, not the activity's.
                    fragment.startActivityForResult(pickIntent, 1001)
                } catch (e: android.content.ActivityNotFoundException) {
                    // 如果ACTION_PICK不可用，尝试使用ACTION_GET_CONTENT
                    try {
                        // Fallback when no app handles ACTION_PICK for audio; GET_CONTENT with
                        // CATEGORY_OPENABLE asks only for content that can be opened as a stream.
                        val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                            type = "audio/*"
                            addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        }
                        fragment.startActivityForResult(
                            android.content.Intent.createChooser(intent, "选择音频"),
                            1001
                        )
                    } catch (e2: Exception) {
                        ToastUtils.showTextOnlyToast(fragment.requireContext(), "无法打开音频选择器")
                    }
                } catch (e: Exception) {
                    ToastUtils.showTextOnlyToast(fragment.requireContext(), "无法打开音频选择器")
                }
            }
        }

        /**
         * 绑定音频缩略图
         */
        private fun bindMusic(holder: MusicViewHolder, musicItem: MusicItem) {
            // The URI is captured for this binding, so the click listener sends the track shown
            // when it was bound.
            val uri = musicItem.uri
            // The add-button holder has no image view, so binding returns without drawing
            // anything.
            val imageView = holder.imageView ?: return
            val checkbox = holder.checkBox
            
            // imageView是正方形，确保高度等于宽度
            imageView.post {
                // Square cells: height is set to the measured width after layout, e.g. 360 px wide
                // becomes 360 px tall.
                val width = imageView.width
                if (width > 0) {
                    val layoutParams = imageView.layoutParams
                    layoutParams.height = width
                    imageView.layoutParams = layoutParams
                }
            }
            
            // 尝试获取专辑封面
            val albumId = getAlbumId(uri)
            // Placeholder choice uses the same explicit night-mode check as the rest of the sheet.
            val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            
            // A null result or an album id of 0 or less both fall to the placeholder branch.
            if (albumId != null && albumId > 0) {
                try {
                    val albumArtUri = Uri.parse("content://media/external/audio/albumart")
                    val uri = Uri.withAppendedPath(albumArtUri, albumId.toString())
                    
                    // 使用 Glide 加载专辑封面，根据当前模式设置占位符
                    val placeholderResId = if (isDarkMode) {
                        R.drawable.music_cover_placeholder_dark_list
                    } else {
                        R.drawable.music_cover_placeholder_light
                    }
                    // Glide shows the placeholder while loading and on a load error; dontAnimate
                    // avoids the fade when recycled cells rebind.
                    Glide.with(imageView)
                        .load(uri)
                        .centerCrop()
                        .placeholder(placeholderResId)
                        .error(placeholderResId)
                        .dontAnimate() // 禁用动画
                        .into(imageView)
                } catch (e: Exception) {
                    // 如果加载失败，显示占位图
                    val placeholderResId = if (isDarkMode) {
                        R.drawable.music_cover_placeholder_dark_list
                    } else {
                        R.drawable.music_cover_placeholder_light
                    }
                    Glide.with(imageView)
                        .load(placeholderResId)
                        .centerCrop()
                        .into(imageView)
                }
            } else {
                // 没有专辑封面，显示默认占位图
                val placeholderResId = if (isDarkMode) {
                    R.drawable.music_cover_placeholder_dark_list
                } else {
                    R.drawable.music_cover_placeholder_light
                }
                // Tracks without an album id always show the placeholder image.
                Glide.with(imageView)
                    .load(placeholderResId)
                    .centerCrop()
                    .into(imageView)
            }

            // 默认隐藏勾选框
            checkbox?.visibility = View.GONE

            // 点击事件
            imageView.setOnClickListener {
                // Routes to the sheet's single-pick callback, which reports the URI and closes the
                // sheet.
                onClick(uri)
            }

            // 长按事件 - 展示预览Dialog
            imageView.setOnLongClickListener {
                // The long press builds a new full-screen preview each time; all playback and
                // selection state below belongs to that one dialog.
                val context = imageView.context
                val previewView = LayoutInflater.from(context).inflate(R.layout.dialog_image_preview_pager, null)
                val viewPager = previewView.findViewById<ViewPager2>(R.id.view_pager)
                val tvInfo = previewView.findViewById<TextView>(R.id.tv_info)
                val tvSelectedCount = previewView.findViewById<TextView>(R.id.tv_selected_count)
                val btnSelect = previewView.findViewById<Button>(R.id.btn_select)
                val checkboxSelect = previewView.findViewById<CheckBox>(R.id.checkbox_select)
                val progressContainer = previewView.findViewById<FrameLayout>(R.id.progress_container)
                val progressBarFg = previewView.findViewById<View>(R.id.progress_bar_fg)
                val progressDot = previewView.findViewById<View>(R.id.progress_dot)
                
                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                if (isDarkMode) {
                    tvInfo.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                    tvSelectedCount.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                    btnSelect.setShadowLayer(0f, 0f, 0f, 0)
                    btnSelect.setTextColor(Color.BLACK)
                } else {
                    tvInfo.setShadowLayer(0f, 0f, 0f, 0)
                    tvSelectedCount.setShadowLayer(0f, 0f, 0f, 0)
                    btnSelect.setShadowLayer(0f, 0f, 0f, 0)
                    btnSelect.setTextColor(Color.parseColor("#0A36FF"))
                }
                
                btnSelect.text = context.getString(R.string.select)
                
                // A plain Dialog with a full-screen theme, sized to match the window in both
                // directions.
                val previewDialog = android.app.Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                previewDialog.setContentView(previewView)
                previewDialog.window?.setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                
                // The preview works over the adapter's current list, so after a search it pages
                // only through the filtered results.
                val allMusics = data
                // adapterPosition includes the add button, so 1 is subtracted; e.g. grid position
                // 4 opens page 3.
                val currentPosition = holder.adapterPosition - 1
                // Clamped so a stale or -1 adapter position still opens a valid page, e.g. -2
                // becomes 0.
                val validPosition = currentPosition.coerceIn(0, allMusics.size - 1)
                // Selected page indexes, shared with onSelectClick and onConfirmClick.
                val selectedPositions = mutableSetOf<Int>()
                
                // Players and prepared flags are keyed by page index and shared by the pager
                // adapter, the page callback and the companion helpers.
                val mediaPlayers = mutableMapOf<Int, MediaPlayer>()
                val mediaPlayerPrepared = mutableMapOf<Int, Boolean>()
                // -1 means nothing is playing; the Ref lets every helper read and change the same
                // value.
                val currentPlayingPosition = Ref.IntRef().apply { element = -1 }
                // Progress updates post to the main looper, so they may touch views directly.
                val progressHandler = Handler(Looper.getMainLooper())
                val progressUpdateRunnable = Ref.ObjectRef<Runnable?>()
                
                // The pager adapter and page-change callback receive the same shared maps and Refs
                // as the helpers used below.
                viewPager.adapter = MusicPagerAdapter(allMusics, this@MusicAdapter, viewPager, 
                    currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler, 
                    progressContainer, progressBarFg, progressDot, mediaPlayerPrepared, context)
                // The callback is registered before setCurrentItem so it is in place when the
                // initial page is set.
                viewPager.registerOnPageChangeCallback(MusicPageChangeCallback(allMusics, viewPager, 
                    context, tvInfo, checkboxSelect, selectedPositions, mediaPlayers, 
                    mediaPlayerPrepared, currentPlayingPosition, progressUpdateRunnable, progressHandler, 
                    progressContainer, progressBarFg, progressDot))
                // No smooth scroll, so the preview opens directly on the pressed track.
                viewPager.setCurrentItem(validPosition, false)
                
                // The first page's text and checkbox are filled in here directly.
                updateInfo(allMusics, context, tvInfo, validPosition)
                updateCheckbox(checkboxSelect, selectedPositions, validPosition)
                updateSelectedCount(tvSelectedCount, selectedPositions)
                
                // Posted so the first page's audio setup runs after the pager has handled
                // setCurrentItem.
                viewPager.post {
                    onPageReady(validPosition, allMusics, viewPager, mediaPlayers, mediaPlayerPrepared,
                        context, currentPlayingPosition, progressUpdateRunnable, progressHandler,
                        progressContainer, progressBarFg, progressDot)
                }
                
                // The checkbox toggles the current page's selection.
                checkboxSelect.setOnClickListener {
                    onSelectClick(viewPager, selectedPositions, checkboxSelect, context, tvSelectedCount)
                }
                
                // The button confirms the whole selection, not just the current page.
                btnSelect.setOnClickListener {
                    onConfirmClick(selectedPositions, context, this@MusicAdapter, previewDialog, allMusics)
                }
                
                // Back on key-up releases every player before dismissing; the dismiss listener
                // then finds the maps already empty.
                previewDialog.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                        // Stops the progress loop first so it cannot read a player that is about
                        // to be released.
                        stopCurrentAudio(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                        mediaPlayers.values.forEach {
                            try {
                                if (it.isPlaying) it.stop()
                                it.release()
                            } catch (e: Exception) {
                                android.util.Log.e("MusicPickerBottomSheet", "Error releasing media player on dismiss", e)
                            }
                        }
                        // Clearing the maps leaves no released player reachable by key.
                        mediaPlayers.clear()
                        mediaPlayerPrepared.clear()
                        previewDialog.dismiss()
                        true
                    } else {
                        false
                    }
                }
                
                // Closes the preview if the sheet is destroyed while it is open, which also
                // triggers the release below.
                val destroyObserver = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        previewDialog.dismiss()
                    }
                }

                // Runs on every close path, whether back key, confirm or sheet destruction, so
                // players and the progress loop are always released.
                previewDialog.setOnDismissListener {
                    // The observer is removed so the sheet's lifecycle stops holding this dialog
                    // once it is closed.
                    fragment.lifecycle.removeObserver(destroyObserver)
                    stopCurrentAudio(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
                    stopProgressUpdate(progressUpdateRunnable, progressHandler)
                    mediaPlayers.values.forEach {
                        try {
                            if (it.isPlaying) it.stop()
                            it.release()
                        } catch (e: Exception) {
                            android.util.Log.e("MusicPickerBottomSheet", "Error releasing media player on dismiss", e)
                        }
                    }
                    mediaPlayers.clear()
                    mediaPlayerPrepared.clear()
                }
                
                // Added just before show, so the observer is active for exactly the time the
                // preview is open.
                fragment.lifecycle.addObserver(destroyObserver)
                previewDialog.show()
                // Returning true consumes the long press, so the single-tap pick is not also
                // triggered.
                true
            }
        }

        /**
         * 获取专辑ID（用于加载专辑封面）
         */
        fun getAlbumId(uri: Uri): Long? {
            // Queries only ALBUM_ID for one track; any exception, empty cursor or missing column
            // returns null, which bindMusic treats as no cover.
            return try {
                val cursor = fragment.requireContext().contentResolver.query(
                    uri,
                    arrayOf(android.provider.MediaStore.Audio.Media.ALBUM_ID),
                    null,
                    null,
                    null
                )
                
                // The use block closes the cursor and its result becomes the function's value; a
                // null cursor also yields null.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val albumIdColumn = it.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID)
                        if (albumIdColumn >= 0) {
                            it.getLong(albumIdColumn)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * isAddButton decides which child views exist: for the button both fields are null, for a
         * track they come from the grid layout.
         */
        class MusicViewHolder(view: View, val isAddButton: Boolean) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView? = if (!isAddButton) {
                view.findViewById(R.id.iv_image)
            } else null
            val checkBox: CheckBox? = if (!isAddButton) {
                view.findViewById(R.id.cb_select)
            } else null
        }
    }
}
