/*
 * Lets the user pick a target audio format for one file or a batch of two or three, converts them
 * and opens AudioProcessResultActivity with the results. onCreate reads each file's display name,
 * size and extension. Batch values sit in parallel lists indexed by cur, and loadSettings copies
 * one index into the single-item fields that the views, format buttons and conversion read. A
 * format tap stores a lowercase key in selectedFormat. The convert button steps through the batch,
 * charges chances via ChanceManager, runs AudioFormatConverter.convert on the IO dispatcher and
 * refunds when nothing converts. Tapping the cover opens a fullscreen looping audio preview.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

class MusicFormatConverterActivity : AppCompatActivity() {
    
    /**
     * Clipped to a rounded outline in initViews and used as the Glide target for album art or the
     * placeholder; its click opens the fullscreen preview.
     */
    private lateinit var ivMusicCover: ImageView
    /**
     * Besides framing the cover, in batch mode it hosts the two arrow ImageViews and is the
     * constraint anchor that places the dot indicator above it.
     */
    private lateinit var flMusicCoverBorder: FrameLayout
    private lateinit var tvOriginalFormat: TextView // 原始文件格式
    private lateinit var tvFileName: TextView // 音频名称
    private lateinit var tvFileSize: TextView // 文件大小
    private lateinit var tvSelectFormatLabel: TextView
    /**
     * Emptied and refilled with one Button per target format on every initFormatSelection call;
     * updateFormatSelectionUI later restyles only its Button children, identified by their tags.
     */
    private lateinit var llFormatOptions: LinearLayout
    /**
     * Hidden while a conversion runs and restored afterwards; in batch mode updateUI switches its
     * label between the next-step and convert-now strings.
     */
    lateinit var btnConvert: Button
    /**
     * Shows 0 to 100; in batch mode each item's progress is scaled into its own share of that
     * range.
     */
    lateinit var progressConvert: ProgressBar

    
    /**
     * The audio currently shown: set once in single mode, replaced by loadSettings on each batch
     * switch, and read by the cover click and by performConversion.
     */
    var musicUri: Uri? = null
    /**
     * Size in bytes; a value of 0 after the provider query triggers a full read of the stream to
     * count its bytes.
     */
    private var musicSize: Long = 0
    var musicName: String = ""
    /**
     * Upper-cased extension of musicName, or "UNKNOWN" when the name has no dot-suffix; compared
     * against format names and extensions to hide and disable options.
     */
    var originalFormat: String = ""
    /**
     * Lowercase key written by selectFormat, with an empty string meaning nothing is chosen yet;
     * it must equal a button's computed key for that button to be drawn as selected.
     */
    var selectedFormat: String = ""
    /**
     * Set to 1 in single mode and to the array length (2 or 3) in batch mode; every "n >= 2" test
     * in this class switches between batch and single behaviour.
     */
    var n: Int = 0
    

    /**
     * Holds the raw "music_uris" extra whatever its length, so it can be non-null in single mode
     * too; saveCurrentSettings and loadSettings also check list sizes, which stay empty outside
     * batch mode.
     */
    private var musicUris: Array<String>? = null
    /**
     * musicNames, musicSizes, originalFormats and selectedFormats are parallel lists in the order
     * of musicUris, filled only in batch mode, so one index always refers to the same audio across
     * all four.
     */
    private val musicNames = mutableListOf<String>()
    private val musicSizes = mutableListOf<Long>()
    private val originalFormats = mutableListOf<String>()
    private val selectedFormats = mutableListOf<String>()
    /**
     * Index into the batch lists of the audio on screen; stays 0 in single mode.
     */
    private var cur = 0


    /**
     * The indicator, dots and arrows are created only by setupBatchUI, so they stay null in single
     * mode and are accessed through ?. calls.
     */
    private var indicatorLayout: LinearLayout? = null
    private var dotViews: Array<View>? = null
    private var leftBtn: ImageView? = null
    private var rightBtn: ImageView? = null

    /**
     * Filled by initFormatSelection with the current audio's source size under each listed
     * extension; updateFileSizeDisplay reads it by selectedFormat, and keys such as "alac" or
     * "wma_lossless" have no entry and fall back to musicSize.
     */
    private val formatSizes = mutableMapOf<String, Long>()
    
    // 音频格式映射表 管理生成的按钮和正在转换的格式
    private val audioFormats = listOf(
        "MP3" to "mp3",
        "AAC" to "aac",
        "WAV" to "wav",
        "FLAC" to "flac",
        "M4A" to "m4a",
        "OGG" to "ogg",
        "ALAC" to "m4a",
        "APE" to "ape",
        "WMA Lossless" to "wma",
        "WMA" to "wma",
        "AMR" to "amr",
        "AC3" to "ac3",
        "PCM" to "pcm",
        "AIFF" to "aiff",
        "AIF" to "aif"
    )

    
    /**
     * Styles the status bar, binds views, then takes the batch path when "music_uris" has 2 or 3
     * entries and otherwise the single "music_uri" path; both paths end by wiring format options,
     * the cover click and the convert button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_format_converter)
        

        // The resolved configuration decides, so a followed dark system also gets dark styling.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // The status bar colour follows the same resolved dark check as the icon flag below, so
        // dark icons are never drawn on a dark bar.
        window.statusBarColor = if (isDarkMode) "#181818".toColorInt() else Color.WHITE
        

        // In dark mode every system UI flag is cleared by assigning 0, not just the
        // light-status-bar flag; in light mode that flag is ORed into the existing flags.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0 // 深色模式：移除浅色状态栏标志
        } else {
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 浅色模式：添加浅色状态栏标志，状态栏图标变暗
        }
        
        // Must run before either branch, because loadMusicInfo and updateUI write straight into
        // the lateinit views.
        initViews()
        
  
        musicUris = intent.getStringArrayExtra("music_uris")
        val uriArray = musicUris
        // Only 2 or 3 entries select batch mode; a missing array, a single entry or four or more
        // entries fall through to the "music_uri" extra, so an intent with only a 5-entry array
        // ends at the no-music toast.
        if (uriArray != null && uriArray.size >= 2 && uriArray.size < 4) {
            // 批量模式：多个音频
            n = uriArray.size
            cur = 0
            
            // 初始化所有音频信息
            for (uriString in uriArray) {
                // Each entry is parsed independently; the query and stream reads below use the
                // resulting Uri, while loadSettings later reparses the same strings with toUri.
                val uri = Uri.parse(uriString)
                var nameStr = ""
                var sizeLong = 0L
                
                // Queries all columns and reads only the first row; when the cursor is null, empty
                // or lacks a column, the name stays "" and the size stays 0.
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        
                        if (nameIndex >= 0) {
                            // A null display name becomes the placeholder text, whose lack of a
                            // dot later yields the format "UNKNOWN".
                            nameStr = cursor.getString(nameIndex) ?: "未知音频"
                        }
                        if (sizeIndex >= 0) {
                            sizeLong = cursor.getLong(sizeIndex)
                        }
                    }
                }
                
                // A size of 0 means the provider gave none, so the whole stream is read in
                // 8192-byte chunks and counted; because this runs inside onCreate, every file is
                // read in full before the screen is built.
                if (sizeLong == 0L) {
                    try {
                        contentResolver.openInputStream(uri)?.use { inputStream: InputStream ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            var totalBytes = 0L
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                totalBytes += bytesRead
                            }
                            sizeLong = totalBytes
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                
                // Takes the text after the last dot and upper-cases it, e.g. "song.flac" gives
                // "FLAC"; the when passes both the six listed formats and any other non-empty
                // suffix through unchanged, so it only turns "" into "UNKNOWN".
                var formatStr = nameStr.substringAfterLast(".", "").uppercase()
                formatStr = when (formatStr) {
                    "MP3", "AAC", "WAV", "FLAC", "M4A", "OGG" -> formatStr
                    else -> formatStr.ifEmpty { "UNKNOWN" }
                }
                
                musicNames.add(nameStr)
                musicSizes.add(sizeLong)
                originalFormats.add(formatStr)
                // An empty entry means no choice yet; the convert button refuses to start the
                // batch while any entry is still empty.
                selectedFormats.add("") // 初始化为空，不选择任何格式
            }
            
            // 设置批量模式UI
            setupBatchUI()
            // With cur already 0, updateUI skips its save step and loads item 0 into the
            // single-item fields and views.
            updateUI(0)
            
            // initFormatSelection rebuilds the option list from scratch, so calling it again after
            // updateUI leaves the same buttons and restores item 0's selection.
            initFormatSelection()
            setupCoverClickListener()
            setupConvertButton()
            // Returning here keeps batch mode from falling through to the single "music_uri"
            // handling below.
            return
        }
        

        // Without a single URI there is nothing to show: the toast appears and finish() is called,
        // and the return is still needed because finish() does not stop the rest of onCreate.
        val uriString = intent.getStringExtra("music_uri") ?: run {
            Toast.makeText(this, getString(R.string.no_music_selected), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        musicUri = uriString.toUri()
        // In single mode the batch lists stay empty, so every index-based helper falls back to the
        // single-item fields.
        n = 1
        cur = 0
        // Must precede initFormatSelection, which reads originalFormat and musicSize to filter the
        // options and label them.
        loadMusicInfo()

        initFormatSelection()
        setupCoverClickListener()
        setupConvertButton()
    }
    
    private fun initViews() {
        ivMusicCover = findViewById(R.id.iv_music_cover)
        flMusicCoverBorder = findViewById(R.id.fl_music_cover_border)


        // 12 dp converted to pixels; clipping to this outline rounds the cover's corners for
        // whatever Glide draws into it.
        val cornerRadius = 12 * resources.displayMetrics.density
        ivMusicCover.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The rectangle is taken from the view's size at the time the outline is
                // requested, so it follows later size changes.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        ivMusicCover.clipToOutline = true
        
        tvOriginalFormat = findViewById(R.id.tv_original_format)
        tvFileName = findViewById(R.id.tv_file_name)
        tvFileSize = findViewById(R.id.tv_file_size)
        tvSelectFormatLabel = findViewById(R.id.tv_select_format_label)
        llFormatOptions = findViewById(R.id.ll_format_options)

        btnConvert = findViewById(R.id.btn_convert)
        progressConvert = findViewById(R.id.progress_convert)
    }
    
    /**
     * Single-mode counterpart of the batch loop in onCreate, with the same query, byte-count
     * fallback and extension rule, but writing into the single-item fields and views before
     * loading the cover; a null musicUri does nothing.
     */
    private fun loadMusicInfo() {
        musicUri?.let { uri ->

            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    
                    if (nameIndex >= 0) {
                        musicName = cursor.getString(nameIndex) ?: "未知音频"
                    }
                    if (sizeIndex >= 0) {
                        musicSize = cursor.getLong(sizeIndex)
                    }
                }
            }
            

            // musicSize is still 0 here only when the query gave no size, which triggers the same
            // full-stream count as the batch path.
            if (musicSize == 0L) {
                try {
                    contentResolver.openInputStream(uri)?.use { inputStream: InputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytes = 0L
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            totalBytes += bytesRead
                        }
                        musicSize = totalBytes
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            // 提取文件格式（后缀名）
            var format = musicName.substringAfterLast(".", "").uppercase()
            // 处理格式名称，没有后缀名时为 UNKNOWN
            originalFormat = when (format) {
                "MP3", "AAC", "WAV", "FLAC", "M4A", "OGG" -> format
                else -> {
                    if (format.isNotEmpty()) {
                        format
                    } else {
                        "UNKNOWN"
                    }
                }
            }
            tvOriginalFormat.text = originalFormat
            tvFileName.text = musicName
            tvFileSize.text = formatFileSize(musicSize)

            loadMusicCover(uri)
        }
    }
    
    /**
     * Asks the URI's provider for its ALBUM_ID column and returns the first row's value; no row,
     * no such column or any exception during the query all give null.
     */
    fun getAlbumId(uri: Uri): Long? {
        return try {
            contentResolver.query(
                uri,
                arrayOf(MediaStore.Audio.Media.ALBUM_ID),
                null,
                null,
                null
            )?.use { cursor: Cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                    if (index >= 0) {
                        cursor.getLong(index)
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
     * Builds the batch navigation: one dot per audio in a row centred above the cover border, plus
     * left and right arrows inside the border that save the current choice and move one item.
     */
    private fun setupBatchUI() {
        // Guard for single mode, where the indicator and arrows are never created.
        if (n < 2) return
        

        val rootLayout = findViewById<ConstraintLayout>(R.id.root_layout)
        

        indicatorLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        

        // Dot sizes 24 and 12 are raw pixels, not dp, and match those in updateBatchUI; dot 0
        // starts big because cur is 0 when this runs.
        dotViews = Array(n) { i ->
            View(this).apply {
                val size = if (i == 0) 24 else 12
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(8, 0, 8, 0)
                }
                setBackgroundResource(
                    if (i == 0) R.drawable.dot_indicator_bg_big
                    else R.drawable.dot_indicator_bg
                )
                // indicatorLayout is assigned before this Array initializer runs, so each dot is
                // attached to it as it is created.
                indicatorLayout?.addView(this)
            }
        }
        
        // 将指示器添加到根布局
        indicatorLayout?.id = View.generateViewId()
        // Constraining both start and end to the cover border centres the indicator on it, and
        // bottomToTop places it 16 px above the border.
        val indicatorParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // 底部对齐到flMusicCoverBorder的顶部
            bottomToTop = flMusicCoverBorder.id
            startToStart = flMusicCoverBorder.id
            endToEnd = flMusicCoverBorder.id
            bottomMargin = 16
        }
        rootLayout.addView(indicatorLayout, indicatorParams)
        

        // 48 px square at the vertical centre of the border's start edge; hidden at first because
        // item 0 has nothing before it.
        leftBtn = ImageView(this).apply {
            setImageResource(R.drawable.ic_triangle_left)
            layoutParams = FrameLayout.LayoutParams(
                48, 48
            ).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            visibility = View.INVISIBLE // 初始时在指示器第一个点的位置，所以不显示
        }
        flMusicCoverBorder.addView(leftBtn)
        

        rightBtn = ImageView(this).apply {
            setImageResource(R.drawable.ic_triangle_right)
            layoutParams = FrameLayout.LayoutParams(
                48, 48
            ).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            // setupBatchUI returns early unless n is at least 2, so this branch always yields
            // VISIBLE here.
            visibility = if (n > 1) View.VISIBLE else View.INVISIBLE
        }
        flMusicCoverBorder.addView(rightBtn)
        

        leftBtn?.setOnClickListener {
            if (cur > 0) {
                // Saving first stores the current selectedFormat into selectedFormats at the old
                // cur before updateUI loads the neighbour's values.
                saveCurrentSettings()
                updateUI(cur - 1)
            }
        }
        
        rightBtn?.setOnClickListener {
            if (cur < n - 1) {
                saveCurrentSettings()
                updateUI(cur + 1)
            }
        }
    }
    
    /**
     * Marks the dot at cur as big and all others as small, and hides whichever arrow would leave
     * the range; for n = 3 and cur = 2 the dots are 12, 12 and 24 px, the left arrow shows and the
     * right one hides.
     */
    private fun updateBatchUI() {
        if (n < 2) return
        

        dotViews?.forEachIndexed { idx, v ->
            val params = v.layoutParams as LinearLayout.LayoutParams
            if (idx == cur) {
                // 当前点：大小24px，使用大圆点样式
                params.width = 24
                params.height = 24
                v.setBackgroundResource(R.drawable.dot_indicator_bg_big)
            } else {
                // 其他点：大小12px，使用普通样式
                params.width = 12
                params.height = 12
                v.setBackgroundResource(R.drawable.dot_indicator_bg)
            }
            // Assigning the modified params back is what requests a new layout; changing width and
            // height on the existing object alone would not.
            v.layoutParams = params
        }
        

        leftBtn?.visibility = if (cur == 0) View.INVISIBLE else View.VISIBLE
        rightBtn?.visibility = if (cur == n - 1) View.INVISIBLE else View.VISIBLE
    }
    
    /**
     * Writes selectedFormat into the batch slot at cur; in single mode selectedFormats is empty,
     * so the size check makes this do nothing.
     */
    private fun saveCurrentSettings() {
        // 保存当前选择的格式
        if (musicUris != null && cur < selectedFormats.size) {
            selectedFormats[cur] = selectedFormat
        }
    }
    
    /**
     * Copies entry index of every batch list, plus the parsed URI, into the single-item fields;
     * any list too short for index leaves all fields unchanged.
     */
    private fun loadSettings(index: Int) {

        if (musicUris != null && index < selectedFormats.size && index < originalFormats.size && index < musicNames.size && index < musicSizes.size) {
            if (index < musicUris!!.size) {
                selectedFormat = selectedFormats[index]
                originalFormat = originalFormats[index]
                musicName = musicNames[index]
                musicSize = musicSizes[index]
                // URIs are kept as strings in musicUris and parsed again on each load.
                musicUri = musicUris!![index].toUri()
            }
        }
    }
    
    /**
     * Switches the screen to batch item index: saves the old choice, moves cur, loads the new
     * values, refreshes dots, text, cover and options, then relabels the convert button. The save
     * is skipped when index equals cur, as on the first call.
     */
    private fun updateUI(index: Int) {
        // 保存当前设置
        if (cur < n && cur != index) {
            saveCurrentSettings()
        }
        
        // 切换到新音频
        cur = index
        // Must follow the cur assignment and precede the view updates, which read the single-item
        // fields it fills.
        loadSettings(index)
        

        if (n >= 2) {
            updateBatchUI()
        }
        
        // 更新音频信息
        tvOriginalFormat.text = originalFormat
        tvFileName.text = musicName
        tvFileSize.text = formatFileSize(musicSize)
        

        // In this class updateUI is only reached in batch mode, where loadSettings has just set
        // musicUri, so the !! holds for indexes 0 to n-1.
        loadMusicCover(musicUri!!)
        

        // The options depend on the current item's format and size, so they are rebuilt on every
        // switch, which also restores that item's saved selection.
        initFormatSelection()
        

        // The last item gets the convert-now label and earlier ones the next-step label; with n =
        // 3, items 0 and 1 show next step and item 2 shows convert now.
        btnConvert.text = getString(
            if (cur == n - 1) R.string.convert_now 
            else R.string.next_step
        )
    }


    //加载专辑封面，没有时显示占位图
    private fun loadMusicCover(uri: Uri) {
        val albumId = getAlbumId(uri)
        // Reads AppCompat's default night mode, which equals MODE_NIGHT_YES only when the app has
        // set forced dark, rather than the resolved configuration used in onCreate.
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        
        val placeholderResId = if (isDarkMode) {
            R.drawable.music_cover_placeholder_dark_list
        } else {
            R.drawable.music_cover_placeholder_light
        }
        
        // A null or non-positive album id skips straight to the plain placeholder load below.
        if (albumId != null && albumId > 0) {
            try {

                val albumArtUri = Uri.withAppendedPath(
                    Uri.parse("content://media/external/audio/albumart"),
                    albumId.toString()
                )
                
                // Glide's error drawable covers a missing art file, so a failed load still ends on
                // the placeholder; the return keeps the placeholder load below from replacing this
                // request.
                Glide.with(ivMusicCover)
                    .load(albumArtUri)
                    .centerCrop()
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
                    .dontAnimate()
                    .into(ivMusicCover)
                return
            } catch (e: Exception) {
                // 如果加载失败，使用默认占位符
            }
        }
        
        // Reached when there is no usable album id or building the request threw; loads the
        // placeholder resource itself.
        Glide.with(ivMusicCover)
            .load(placeholderResId)
            .centerCrop()
            .into(ivMusicCover)
    }
    
    private fun updateFileNameDisplay() {
        tvFileName.text = musicName
        // 仅显示文件名，不显示大小

    }
    
    /**
     * Rebuilds the option buttons for the current item: picks its format and size, filters out the
     * options matching the source, creates one styled Button per remaining option, then restores
     * the item's selection and restyles.
     */
    private fun initFormatSelection() {
        //清楚所有的全部选项

        llFormatOptions.removeAllViews()
 
        // In batch mode the values come from the lists at cur, otherwise from the single-item
        // fields; both hold the same data once loadSettings has run.
        val currentOriginalFormat = if (n >= 2 && cur < originalFormats.size) {
            originalFormats[cur]
        } else {
            originalFormat
        }
        val originalFormatUpper = currentOriginalFormat.uppercase()
        val currentMusicSize = if (n >= 2 && cur < musicSizes.size) {
            musicSizes[cur]
        } else {
            musicSize
        }
        //筛选掉原音频格式

        val filteredFormats = audioFormats.filter { (name, ext) ->

            when {
                // ALAC shares the m4a extension and both WMA options share wma, so these pairs are
                // compared by name before the generic extension test. Source "M4A" hides M4A and
                // keeps ALAC, and source "WMA" keeps WMA Lossless; otherwise, e.g. source "FLAC",
                // the option whose upper-cased extension equals the source is dropped.
                name == "ALAC" && originalFormatUpper == "ALAC" -> false
                name == "M4A" && originalFormatUpper == "M4A" -> false
                name == "M4A" && originalFormatUpper == "ALAC" -> true
                name == "ALAC" && originalFormatUpper == "M4A" -> true
     
                name == "WMA Lossless" && originalFormatUpper == "WMA LOSSLESS" -> false

                name == "WMA" && originalFormatUpper == "WMA" -> false
                name == "WMA" && originalFormatUpper == "WMA LOSSLESS" -> true
                name == "WMA Lossless" && originalFormatUpper == "WMA" -> true
                else -> ext.uppercase() != originalFormatUpper
            }
        }
        
        // 检查深色模式
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        

        // The index only decides the top margin, so the first button sits flush and later ones are
        // spaced.
        filteredFormats.forEachIndexed { index, (name, ext) ->
            // 创建按钮
            val button = Button(this).apply {
                // 设置按钮布局参数
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (60 * resources.displayMetrics.density).toInt()
                ).apply {
                    // 如果不是第一个按钮，添加上边距
                    if (index > 0) {
                        // Buttons are 60 dp high with a 12 dp gap between them, both converted
                        // with the display density.
                        topMargin = (12 * resources.displayMetrics.density).toInt()
                    }
                }
                
                // 设置按钮文字（包含文件大小）
                text = "$name (${formatFileSize(currentMusicSize)})"
                
                // 设置文字样式
                textSize = 16f
                setTypeface(null, Typeface.BOLD)

                // This starting background matches the unselected enabled style in
                // updateFormatSelectionUI, which replaces it once all buttons are added.
                val background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * resources.displayMetrics.density
                    
                    if (isDarkMode) {
                        setColor("#2A2A2A".toColorInt())
                        setStroke((2 * resources.displayMetrics.density).toInt(), Color.WHITE)
                    } else {

                        setColor("#F5F5F5".toColorInt())
                        setStroke(
                            (2 * resources.displayMetrics.density).toInt(),
                            "#0A36FF".toColorInt()
                        )
                    }
                }
                this.background = background

                setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
                
                // 禁用按钮默认点击效果
                stateListAnimator = null
                
                // 设置按钮是否可用（检查是否支持转换）
                val isEnabled = isConversionSupported(currentOriginalFormat, name)
                // isConversionSupported compares the source format with the option's display name;
                // with the current rules only the APE option is turned off, drawn at half opacity
                // and left unclickable.
                this.isEnabled = isEnabled
                
                // 如果不可用，设置透明度
                alpha = if (isEnabled) 1.0f else 0.5f
                
                // 设置按钮点击事件
                setOnClickListener {
                    // isEnabled is captured when the button is built, so the listener uses that
                    // value even if the button's state changes later.
                    if (isEnabled) {
                        selectFormat(name, ext)
                    } else {
                        // 显示提示对话框
                        AlertDialog.Builder(this@MusicFormatConverterActivity)
                            .setTitle(getString(R.string.unsupported_format_title))
                            .setMessage(getString(R.string.unsupported_format_convert_message, currentOriginalFormat, name))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show()
                    }
                }
                
                // 存储格式信息到tag
                tag = "$name|$ext"
            }
            
            // 将按钮添加到容器
            llFormatOptions.addView(button)
            
            // 存储格式大小信息
            formatSizes[ext] = currentMusicSize
        }
        

        // After rebuilding, selectedFormat is reset to this item's stored choice so the highlight
        // and the convert checks follow the item on screen; in single mode it is left as it was.
        if (n >= 2 && cur < selectedFormats.size) {
            selectedFormat = selectedFormats[cur]
        }
        
        // 更新格式选择UI，确保选中状态正确显示
        updateFormatSelectionUI()
    }
    
    /**
 * 检查是否支持从原格式转换到目标格式
 */
    private fun isConversionSupported(inputFormatName: String, targetFormatName: String): Boolean {
        // Case-insensitive rules: an identical source and target returns false, the target "ape"
        // returns false, and everything else returns true. For example ("FLAC", "APE") gives
        // false, while ("UNKNOWN", "MP3") gives true.
        val inputLower = inputFormatName.lowercase()
        val targetLower = targetFormatName.lowercase()
        

        if (inputLower == targetLower) {
            return false
        }


        if (targetLower == "ape") {
            return false
        }
        
        // 所有其他格式都可以转换
        return true
    }


    /**
     * Builds a card with createFormatOptionFrame and appends it straight to llFormatOptions,
     * always as a non-last card in its row.
     */
    private fun addFormatOption(
        formatValue: String,
        formatName: String,
        fileSize: Long,
        isSelected: Boolean,
        normalBackground: GradientDrawable
    ) {
        val frameLayout = createFormatOptionFrame(formatValue, formatName, fileSize, isSelected, normalBackground, false)
        llFormatOptions.addView(frameLayout)
    }
 
    /**
     * Same as addFormatOption but appends to the given row, passing isLastInRow through so the
     * card's margin lands on the inner side.
     */
    private fun addFormatOptionToRow(
        formatValue: String,
        formatName: String,
        fileSize: Long,
        isSelected: Boolean,
        normalBackground: GradientDrawable,
        row: LinearLayout,
        isLastInRow: Boolean = false
    ) {
        val frameLayout = createFormatOptionFrame(formatValue, formatName, fileSize, isSelected, normalBackground, isLastInRow)
        row.addView(frameLayout)
    }
    
    //创建格式选项

    private fun createFormatOptionFrame(
        formatValue: String,
        formatName: String,
        fileSize: Long,
        isSelected: Boolean,
        normalBackground: GradientDrawable,
        isLastInRow: Boolean = false
    ): FrameLayout {
        // Cards get width 0 and weight 1, so all cards in a horizontal row share its width
        // equally, and are 80 dp high.
        return FrameLayout(this).apply {

            layoutParams = LinearLayout.LayoutParams(
                0,
                (80 * resources.displayMetrics.density).toInt(),
                1f
            ).apply {
                // A non-last card has an 8 dp end margin and the last has an 8 dp start margin, so
                // two cards in a row end up 16 dp apart with their outer edges flush.
                if (isLastInRow) {

                    marginEnd = 0
                    marginStart = (8 * resources.displayMetrics.density).toInt()
                } else {

                    marginEnd = (8 * resources.displayMetrics.density).toInt()
                    marginStart = 0
                }
            }
            

            // The caller's drawable is used as the resting background, with the touch feedback
            // layered on top through the foreground.
            background = normalBackground
            
            isClickable = true
            isFocusable = true

            val typedValue = android.util.TypedValue()
            // Resolving selectableItemBackground from the theme and setting it as the foreground
            // draws the standard pressed feedback over the custom background.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            foreground = ContextCompat.getDrawable(this@MusicFormatConverterActivity, typedValue.resourceId)
            
            // 存储格式值到tag
            tag = formatValue
            
            // 创建内容容器
            val contentLayout = LinearLayout(this@MusicFormatConverterActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(
                    (12 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt()
                )
                
                // 根据主题设置颜色
                val typedValuePrimary = TypedValue()
                // resolveAttribute with resolveRefs true yields the resource id of the theme's
                // primary text colour, which is then loaded as a colour state list for the name
                // and size texts.
                theme.resolveAttribute(android.R.attr.textColorPrimary, typedValuePrimary, true)
                val primaryColor = androidx.core.content.ContextCompat.getColorStateList(this@MusicFormatConverterActivity, typedValuePrimary.resourceId)
                

                val typedValueSecondary = TypedValue()
                theme.resolveAttribute(android.R.attr.textColorSecondary, typedValueSecondary, true)
                val secondaryColor = androidx.core.content.ContextCompat.getColorStateList(this@MusicFormatConverterActivity, typedValueSecondary.resourceId)
                
                // 格式名称（如 MP3, AAC）
                val formatNameText = TextView(this@MusicFormatConverterActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    text = formatName
                    setTextColor(primaryColor)
                    textSize = 16f
                    setTypeface(null, Typeface.BOLD)
                }
                

                val formatLabelText = TextView(this@MusicFormatConverterActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (4 * resources.displayMetrics.density).toInt()
                    }
                    text = "格式"
                    setTextColor(secondaryColor)
                    textSize = 12f
                }
                
                // 文件大小（如 213KB）
                val sizeText = TextView(this@MusicFormatConverterActivity).apply {

                    // The generated id and the "size_" tag that follows let the size text be found
                    // later by view id or by findViewWithTag using the format value.
                    id = View.generateViewId()

                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (8 * resources.displayMetrics.density).toInt()
                    }
                    text = formatFileSize(fileSize)
                    setTextColor(primaryColor)
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    
                    // 存储格式值到tag，用于更新UI时识别
                    tag = "size_$formatValue"
                }
                
                addView(formatNameText)
                addView(formatLabelText)
                addView(sizeText)
            }
            
            // 创建选中标识（右下角勾勾）
            val checkIcon = ImageView(this@MusicFormatConverterActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    (24 * resources.displayMetrics.density).toInt(),
                    (24 * resources.displayMetrics.density).toInt()
                ).apply {
                    gravity = Gravity.END or Gravity.BOTTOM
                    setMargins(
                        (8 * resources.displayMetrics.density).toInt(),
                        (8 * resources.displayMetrics.density).toInt(),
                        (8 * resources.displayMetrics.density).toInt(),
                        (8 * resources.displayMetrics.density).toInt()
                    )
                }

                // The check icon is tagged "check_" plus the format value so a card's tick can be
                // located by tag.
                id = View.generateViewId()

                tag = "check_$formatValue"
                // The tick in the bottom-end corner is visible only when the card was built as the
                // selected one and is removed from layout otherwise.
                visibility = if (isSelected) View.VISIBLE else View.GONE

                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                setImageDrawable(
                    if (isDarkMode) {
                        resources.getDrawable(R.drawable.ic_check_circle_dark, theme)
                    } else {
                        resources.getDrawable(R.drawable.ic_check_circle, theme)
                    }
                )
            }
            
            addView(contentLayout)
            addView(checkIcon)
            
            // 设置点击事件
            setOnClickListener {
                // A card tap selects by display name and value, just like the plain option
                // buttons.
                selectFormat(formatName, formatValue)
            }
        }
    }
    
    /**
     * Turns a choice into the key stored in selectedFormat: "WMA Lossless" gives "wma_lossless",
     * "ALAC" gives "alac", "M4A" gives "m4a", and anything else gives its lowercase extension,
     * e.g. "AIFF" gives "aiff". Keeping ALAC apart from M4A and WMA Lossless apart from WMA lets
     * the highlight and the converter mapping tell them apart.
     */
    private fun selectFormat(formatName: String, formatValue: String) {
        // 根据格式名称确定保存的格式值
        selectedFormat = when (formatName.lowercase()) {
            "wma lossless" -> "wma_lossless"
            "alac" -> "alac"
            "m4a" -> "m4a"
            else -> formatValue.lowercase()
        }
        
        // 保存当前音频的选择
        if (n >= 2 && cur < selectedFormats.size) {
            // In batch mode the choice is also written to the item's list slot at once, so leaving
            // the item by any route keeps it.
            selectedFormats[cur] = selectedFormat
        }
        
        // 更新选中状态UI
        updateFormatSelectionUI()
        
        // 更新文件大小显示
        updateFileSizeDisplay()
    }
    
    /**
     * Restyles every Button child of llFormatOptions from its tag: a disabled button gets the grey
     * style, the one whose key equals selectedFormat gets the filled style, and the rest get the
     * outlined style. Children that are not Buttons or have no String tag are skipped.
     */
    private fun updateFormatSelectionUI() {
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        

        val count = llFormatOptions.childCount
        for (i in 0 until count) {
            val child = llFormatOptions.getChildAt(i)
            if (child is Button) {
                // A non-String or null tag skips the child.
                val tag = child.tag as? String ?: continue
                
                // 解析tag获取格式名称和值
                val (formatName, formatValue) = if (tag.contains("|")) {
                    // A tag "WMA Lossless|wma" splits into ("WMA Lossless", "wma"); a tag without
                    // "|" is treated as a bare value with an empty name.
                    val parts = tag.split("|")
                    Pair(parts[0], parts[1])
                } else {
                    Pair("", tag)
                }        

                // Rebuilds the same key selectFormat produces, so "ALAC|m4a" gives "alac" and
                // "MP3|mp3" gives "mp3"; the value and raw-tag branches only apply to tags that
                // carry no name.
                val formatKey = when {
                    formatName.lowercase() == "wma lossless" -> "wma_lossless"
                    formatName.lowercase() == "alac" -> "alac"
                    formatName.lowercase() == "m4a" -> "m4a"
                    formatName.isNotEmpty() -> formatName.lowercase()
                    formatValue.isNotEmpty() -> formatValue.lowercase()
                    else -> tag.lowercase()
                }


                // Each button gets a fresh drawable so that changing one button's colours never
                // affects another.
                val buttonBackground = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * resources.displayMetrics.density

                    // The disabled case is tested first, so a disabled button never shows the
                    // selected style even if its key equals selectedFormat.
                    if (!child.isEnabled) {
                        // 不可用状态：浅灰色背景，灰色边框
                        if (isDarkMode) {
                            setColor("#3A3A3A".toColorInt())  // 深灰色
                            setStroke((2 * resources.displayMetrics.density).toInt(), "#555555".toColorInt())
                        } else {
                            setColor("#E0E0E0".toColorInt())  // 浅灰色
                            setStroke((2 * resources.displayMetrics.density).toInt(), "#CCCCCC".toColorInt())
                        }
                    } else if (formatKey == selectedFormat) {
                        // 选中状态：蓝色背景（浅色模式）或白色背景（深色模式），边框蓝色（浅色模式）或白色（深色模式）
                        if (isDarkMode) {
                            setColor(Color.WHITE)
                            setStroke(
                                (2 * resources.displayMetrics.density).toInt(),
                                Color.WHITE
                            )
                        } else {
                            setColor("#0A36FF".toColorInt())
                            setStroke(
                                (2 * resources.displayMetrics.density).toInt(),
                                "#0A36FF".toColorInt()
                            )
                        }
                    } else {
                        // 未选中但可用：深色模式深灰色背景，白色边框；浅色模式浅色背景，蓝色边框
                        if (isDarkMode) {
                            setColor("#2A2A2A".toColorInt())
                            setStroke((2 * resources.displayMetrics.density).toInt(), Color.WHITE)
                        } else {

                            setColor("#F5F5F5".toColorInt())
                            setStroke(
                                (2 * resources.displayMetrics.density).toInt(),
                                "#0A36FF".toColorInt()
                            )
                        }
                    }
                }
                
                child.background = buttonBackground

                // Text colour uses the same precedence as the background: disabled, then selected,
                // then the plain enabled style.
                child.setTextColor(
                    when {
                        !child.isEnabled -> {
                            // 不可用状态：灰色文字
                            if (isDarkMode) "#999999".toColorInt() else "#9E9E9E".toColorInt()
                        }
                        formatKey == selectedFormat -> {
                            // 选中状态
                            if (isDarkMode) Color.BLACK else Color.WHITE
                        }
                        else -> {
                            // 未选中但可用状态
                            if (isDarkMode) Color.WHITE else Color.BLACK
                        }
                    }
                )
                
                // 如果不可用，降低透明度
                child.alpha = if (child.isEnabled) 1.0f else 0.5f
            }
        }
    }
    
    /**
     * Shows the size for the chosen target: the source size when nothing is chosen, otherwise the
     * formatSizes entry for the key, or musicSize when the key has no entry.
     */
    private fun updateFileSizeDisplay() {
        val targetFormat = selectedFormat
        val size = if (targetFormat.isEmpty()) {
            musicSize // 未选择格式时显示原文件大小
        } else {
            formatSizes[targetFormat] ?: musicSize
        }
        tvFileSize.text = formatFileSize(size)
    }
    
    /**
     * Sizes above 1 MiB show one decimal in MB and smaller sizes show whole KB rounded down:
     * 1572864 gives "1.5MB", exactly 1048576 gives "1024KB", and 500 gives "0KB". String.format
     * uses the default locale, so the decimal separator can differ.
     */
    private fun formatFileSize(size: Long): String {
        return if (size > 1024 * 1024) {
            String.format("%.1fMB", size / 1024f / 1024f)
        } else {
            String.format("%dKB", size / 1024)
        }
    }
    
    /**
     * musicUri is read at click time, so in batch mode the preview plays whichever item is
     * currently shown.
     */
    private fun setupCoverClickListener() {
        ivMusicCover.setOnClickListener {
            musicUri?.let { uri ->
                showFullScreenMusicPreview(uri)
            }
        }
    }
    
    /**
     * Opens a fullscreen dialog built from the image-preview pager layout with its selection
     * controls hidden, showing the album art on one page while the audio loops. A 50 ms
     * main-thread loop moves the progress bar, a cover tap pauses or resumes, and back, dismissal
     * or activity destruction stop and release the player.
     */
    private fun showFullScreenMusicPreview(uri: Uri) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_image_preview_pager, null)
        val viewPager = dialogView.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tv_info)
        val btnSelect = dialogView.findViewById<Button>(R.id.btn_select)
        val checkboxSelect = dialogView.findViewById<CheckBox>(R.id.checkbox_select)
        val tvSelectedCount = dialogView.findViewById<TextView>(R.id.tv_selected_count)

        val progressContainer = dialogView.findViewById<FrameLayout>(R.id.progress_container)
        val progressBarFg = dialogView.findViewById<View>(R.id.progress_bar_fg)
        val progressDot = dialogView.findViewById<View>(R.id.progress_dot)

        // The layout's select button, checkbox and counter are not used for audio, so they are
        // hidden.
        btnSelect.visibility = View.GONE
        checkboxSelect.visibility = View.GONE
        tvSelectedCount.visibility = View.GONE
        
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        if (isDarkMode) {

            tvInfo.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        }
        
        // The fullscreen no-title theme plus MATCH_PARENT on the window lets the preview cover the
        // whole screen.
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogView)
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        

        // The player, the two flags and the progress runnable are locals shared by the closures
        // below and live only as long as this dialog.
        val mediaPlayer = MediaPlayer()
        var isPlaying = false
        var isPrepared = false
        

        val progressHandler = Handler(Looper.getMainLooper())
        var progressRunnable: Runnable? = null


        // Converts playback position into a fraction of the bar width: with a duration of 200000
        // ms, a position of 50000 ms and an 800 px container, the fill becomes 200 px and the dot
        // margin 196 px. It does nothing until the player is prepared and playing, the duration is
        // known and the container has been laid out.
        fun updateProgress() {
            try {
                if (isPrepared && mediaPlayer.isPlaying) {
                    val duration = mediaPlayer.duration
                    val currentPosition = mediaPlayer.currentPosition
                    if (duration > 0) {
                        val progress = currentPosition.toFloat() / duration.toFloat()
                        val containerWidth = progressContainer.width.toFloat()
                        if (containerWidth > 0) {
                            // 更新进度条宽度
                            val progressWidth = (progress * containerWidth).coerceIn(0f, containerWidth)
                            val dotPosition = progressWidth.coerceIn(0f, containerWidth)
                            

                            val params = progressBarFg.layoutParams as FrameLayout.LayoutParams
                            params.width = progressWidth.toInt()
                            progressBarFg.layoutParams = params
                            

                            val dotParams = progressDot.layoutParams as FrameLayout.LayoutParams
                            // The dot sits 4 px before the fill's edge, and coerceAtLeast keeps it
                            // from getting a negative margin near the start.
                            dotParams.leftMargin = (dotPosition - 4).toInt().coerceAtLeast(0)
                            progressDot.layoutParams = dotParams
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MusicFormatConverter", "Error updating progress", e)
            }
        }
        
        // Any pending runnable is removed first so repeated resumes never stack several loops; the
        // new runnable reposts itself every 50 ms until stopProgressUpdate removes it.
        fun startProgressUpdate() {
            if (progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable!!)
            }
            // A named object rather than a lambda is used so the runnable can pass itself to
            // postDelayed.
            progressRunnable = object : Runnable {
                override fun run() {
                    updateProgress()
                    progressHandler.postDelayed(this, 50) // 每50ms更新一次
                }
            }
            progressHandler.post(progressRunnable!!)
        }
        
        // Clearing the reference lets the next startProgressUpdate begin cleanly.
        fun stopProgressUpdate() {
            if (progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable!!)
                progressRunnable = null
            }
        }
        

        // Single-page adapter whose one ImageView fills the pager and shows the album art when the
        // provider has a positive album id, staying empty otherwise.
        viewPager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val coverView = ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                return object : RecyclerView.ViewHolder(coverView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val coverView = holder.itemView as ImageView
                // The album id is queried again on each bind, using the uri captured from this
                // method's parameter.
                val albumId = getAlbumId(uri)
                if (albumId != null && albumId > 0) {
                    Glide.with(coverView)
                        .load(Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"), albumId.toString()))
                        .into(coverView)
                }
                // 点击封面暂停或继续播放
                coverView.setOnClickListener {
                    // Taps before prepareAsync completes are ignored, because pause and start need
                    // a prepared player.
                    if (!isPrepared) return@setOnClickListener
                    if (isPlaying) {
                        mediaPlayer.pause()
                        isPlaying = false
                        stopProgressUpdate()
                    } else {
                        mediaPlayer.start()
                        isPlaying = true
                        startProgressUpdate()
                    }
                }
            }

            // Always one page, for the single audio being previewed.
            override fun getItemCount(): Int = 1
        }
        // Fills the caption from musicName and musicSize, which hold the current item in both
        // modes.
        updateInfo(tvInfo)
        

        // Player setup is posted to the pager's queue, so it runs on the main thread after this
        // method has shown the dialog.
        viewPager.post {
            try {
                mediaPlayer.setDataSource(this, uri)
                // Once prepared, the player loops from the start and the progress loop begins;
                // before that, isPrepared keeps both the tap toggle and updateProgress inactive.
                mediaPlayer.setOnPreparedListener { player ->
                    isPrepared = true
                    player.isLooping = true // 无限循环
                    player.seekTo(0) // 从头开始播放
                    player.start()
                    isPlaying = true
                    
                    startProgressUpdate()
                }
                // Errors are only logged; returning false lets MediaPlayer go on to its completion
                // handling, and no completion listener is set here.
                mediaPlayer.setOnErrorListener { _, what, extra ->
                    Log.e("MusicFormatConverter", "Audio error: what=$what, extra=$extra")
                    false
                }
                // If setDataSource or prepareAsync throws, the error is logged and the player is
                // never prepared, so the preview stays silent and taps do nothing.
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                Log.e("MusicFormatConverter", "Error setting up audio player", e)
            }
        }
        
        // On back key release: stop the progress loop, stop and release the player, then dismiss;
        // returning true consumes the key. The dismiss listener then runs the same stop and
        // release again, each inside its own try/catch.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                stopProgressUpdate()
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.stop()
                    }
                } catch (e: Exception) {
                    Log.e("MusicFormatConverter", "Error stopping media player", e)
                }
                try {
                    mediaPlayer.release()
                } catch (e: Exception) {
                    Log.e("MusicFormatConverter", "Error releasing media player", e)
                }
                dialog.dismiss()
            // Only the back key's release is consumed; every other key event returns false and
            // keeps its default handling.
            true
            } else {
                false
            }
        }
        

        // When the activity is destroyed the dialog is dismissed, which runs the dismiss
        // listener's cleanup instead of leaving the dialog and player open.
        val destroyObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                dialog.dismiss()
            }
        }

        // Every way of closing ends here: the observer is removed so it does not outlive the
        // dialog, the progress loop stops, and the player is stopped if playing and then released.
        dialog.setOnDismissListener {
            lifecycle.removeObserver(destroyObserver)
            stopProgressUpdate()
            try {
                if (isPrepared && mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
            } catch (e: Exception) {
                Log.e("MusicFormatConverter", "Error stopping media player on dismiss", e)
            }
            try {
                mediaPlayer.release()
            } catch (e: Exception) {
                Log.e("MusicFormatConverter", "Error releasing media player on dismiss", e)
            }
        }
        
        // The observer is registered before show so a destroy during display still dismisses the
        // dialog.
        lifecycle.addObserver(destroyObserver)
        dialog.show()
    }
    
    /**
     * Caption text is the name, two spaces, then the size formatted by formatFileSize.
     */
    private fun updateInfo(tvInfo: TextView) {
        val formattedSize = formatFileSize(musicSize)
        val info = "$musicName  $formattedSize"
        tvInfo.text = info
    }
    
    /**
     * Checks run in order: store the current choice, require a selection, reject a target equal to
     * the source, then either advance the batch, validate the whole batch before confirming, or
     * confirm the single conversion.
     */
    private fun setupConvertButton() {
        btnConvert.setOnClickListener {
            // 保存当前音频的选择
            saveCurrentSettings()
            

            // In batch mode selectedFormat holds the current item's choice, so this check applies
            // to the item on screen.
            if (selectedFormat.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_select_format), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 检查是否为相同格式
            val originalFormatUpper = if (n >= 2 && cur < originalFormats.size) {
                originalFormats[cur].uppercase()
            } else {
                originalFormat.uppercase()
            }
            // Both sides are upper-cased, so source "MP3" with key "mp3" is rejected, while source
            // "M4A" with key "alac" or source "WMA" with key "wma_lossless" passes.
            val selectedFormatUpper = selectedFormat.uppercase()
            if (selectedFormatUpper == originalFormatUpper) {
                Toast.makeText(this, getString(R.string.same_format_no_convert), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            

            // Before the last item the button only moves forward; on the last item every batch
            // slot must be filled before the confirmation appears.
            if (n >= 2) {
                if (cur >= n - 1) {
                    // A slot can still be empty here because the arrows allow moving past an item
                    // without choosing a format.
                    if (selectedFormats.any { it.isEmpty() }) {
                        Toast.makeText(this, getString(R.string.please_select_all_formats), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    startBatchConversion()
                } else {
                    // updateUI saves the current choice and shows the next item, whose own
                    // selection must then be made.
                    updateUI(cur + 1)
                }
            } else {
                // 单音频模式：显示警告弹窗
                startAudioConversion()
            }
        }
    }
    
    /**
     * Confirmation that cannot be cancelled by tapping outside; only OK starts
     * performBatchConversion, and cancel leaves the screen as it was.
     */
    private fun startBatchConversion() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.start_conversion_title))
            .setMessage(getString(R.string.audio_conversion_message))
            .setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
                performBatchConversion()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .setCancelable(false)
            .show()
    }
    
    /**
     * Same confirmation as startBatchConversion, but OK calls performConversion for the single
     * audio.
     */
    private fun startAudioConversion() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.start_conversion_title))
            .setMessage(getString(R.string.audio_conversion_message))
            .setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
                performConversion()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .setCancelable(false)
            .show()
    }
    
    /**
     * Charges n * 2 chances up front, then converts each batch item in index order on the IO
     * dispatcher and collects every result file that exists. Any success opens the result screen
     * with all results; no success, or an exception, refunds the whole charge.
     */
    private fun performBatchConversion() {
        btnConvert.visibility = View.GONE
        progressConvert.visibility = View.VISIBLE
        progressConvert.progress = 0
        
        // 检查并消耗转换机会
        val chanceCost = n * 2
        // The cost is two per item, e.g. 6 for three files; when consumeChance returns false the
        // button returns, the progress bar hides and showNoChanceDialog is shown instead.
        if (!ChanceManager.consumeChance(this, "music_format_convert", chanceCost, n)) {
            btnConvert.visibility = View.VISIBLE
            progressConvert.visibility = View.GONE
            showNoChanceDialog(this)
            return
        }
        
        // 广播机会数量已变化
        sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
        
        // Running in lifecycleScope ties the conversion loop to the activity's lifecycle.
        lifecycleScope.launch {
            try {
                val convertedFiles = mutableListOf<Map<String, Any>>()
                var successCount = 0
                var failCount = 0
                

                // Items are converted one at a time, each waiting for the previous withContext
                // call to finish.
                for (i in 0 until n) {
                    // musicUris holds 2 or 3 strings whenever batch mode is active, so the !! and
                    // the index hold for 0 to n-1.
                    val uri = musicUris!![i].toUri()
                    val format = selectedFormats[i]
                    
                    // 将格式字符串转换为枚举
                    val audioFormat = when (format.lowercase()) {
                        "mp3" -> AudioFormatConverter.AudioFormat.MP3
                        "wav" -> AudioFormatConverter.AudioFormat.WAV
                        "flac" -> AudioFormatConverter.AudioFormat.FLAC
                        "wma" -> AudioFormatConverter.AudioFormat.WMA
                        "wma lossless" -> AudioFormatConverter.AudioFormat.WMA_LOSSLESS
                        "wma_lossless" -> AudioFormatConverter.AudioFormat.WMA_LOSSLESS
                        "ape" -> AudioFormatConverter.AudioFormat.APE
                        "aac" -> AudioFormatConverter.AudioFormat.AAC
                        "alac" -> AudioFormatConverter.AudioFormat.ALAC
                        "ac3" -> AudioFormatConverter.AudioFormat.AC3
                        "amr" -> AudioFormatConverter.AudioFormat.AMR
                        "aiff" -> AudioFormatConverter.AudioFormat.AIFF
                        "aif" -> AudioFormatConverter.AudioFormat.AIF
                        "ogg" -> AudioFormatConverter.AudioFormat.OGG
                        "m4a" -> AudioFormatConverter.AudioFormat.M4A
                        "pcm" -> AudioFormatConverter.AudioFormat.PCM
                        else -> {
                            // A key with no matching enum is logged and skipped with continue,
                            // without being counted as a failure or showing a toast.
                            Log.e("MusicFormatConverter", "不支持的格式: $format")
                            continue
                        }
                    }
                    
                    val progressCallback = object : AudioFormatConverter.ProgressCallback {
                        override fun onProgress(progress: Int) {
                            runOnUiThread {
                                // Each item fills its own 100/n share of the bar: with n = 3, item
                                // 1 at 50 gives (100 + 50) / 3 = 50 using integer division.
                                val totalProgress = (i * 100 + progress) / n
                                progressConvert.progress = totalProgress
                            }
                        }
                    }
                    
                    // 转换音频
                    val convertedFile = withContext(Dispatchers.IO) {
                        // The blocking conversion runs on the IO dispatcher, while progress
                        // updates reach the bar through runOnUiThread.
                        AudioFormatConverter.convert(
                            this@MusicFormatConverterActivity,
                            uri,
                            audioFormat,
                            progressCallback
                        )
                    }
                    
                    // An item counts as converted only when a non-null file is returned and that
                    // file exists.
                    if (convertedFile != null && convertedFile.exists()) {
                        successCount++
                        val convertedFileName = getConvertedFileName(musicNames[i], format)
                        
                        // Each success becomes a map of output path, new name, size and source
                        // details; the size is the file length narrowed with toInt, which wraps
                        // for files of 2 GiB or more.
                        convertedFiles.add(mapOf(
                            "path" to convertedFile.absolutePath,
                            "name" to convertedFileName,
                            "size" to convertedFile.length().toInt(),
                            "original_name" to musicNames[i],
                            "original_format" to originalFormats[i],
                            "target_format" to format,
                            "music_uri" to musicUris!![i]
                        ))
                    } else {
                        // A failed item gets its own toast and the loop carries on with the next
                        // one.
                        failCount++
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MusicFormatConverterActivity,
                                getString(R.string.conversion_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                

                // UI restoration runs on the main dispatcher whether or not anything converted.
                withContext(Dispatchers.Main) {
                    btnConvert.visibility = View.VISIBLE
                    progressConvert.visibility = View.GONE
                    progressConvert.progress = 0
                    
                    // One success is enough to open the result screen, so a partly successful
                    // batch keeps its full charge; only a batch with no results is refunded.
                    if (convertedFiles.isNotEmpty()) {
                        val intent = Intent(this@MusicFormatConverterActivity, AudioProcessResultActivity::class.java).apply {
                            // The result screen receives the map array plus the total and
                            // converted counts and a batch flag; finish() removes this screen so
                            // back does not return here.
                            putExtra("converted_files", convertedFiles.toTypedArray())
                            putExtra("total_count", n)
                            putExtra("converted_count", convertedFiles.size)
                            putExtra("is_batch", true)
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        // 如果没有音频转换成功
                           ChanceManager.addChance(
                            this@MusicFormatConverterActivity,
                            chanceCost,
                            "music_format_convert",
                            PointRequest.RequestType.CONSUME_TYPE,
                            "批量转换音频",
                            chanceCost,
                            n
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception anywhere in the loop refunds the full batch charge and shows the
                // failure toast with the exception message.
                withContext(Dispatchers.Main) {
                    btnConvert.visibility = View.VISIBLE
                    progressConvert.visibility = View.GONE
                    progressConvert.progress = 0
                    
                    // 转换异常时返回机会给用户
                    ChanceManager.addChance(
                        this@MusicFormatConverterActivity,
                        chanceCost,
                        "music_format_convert",
                        PointRequest.RequestType.CONSUME_TYPE,
                        "批量转换音频",
                        chanceCost,
                        n
                    )
                    Toast.makeText(
                        this@MusicFormatConverterActivity,
                        getString(R.string.conversion_failed) + ": ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Single-audio conversion: charges 2 chances, maps selectedFormat to an AudioFormatConverter
     * format, converts on the IO dispatcher, then opens the result screen on success or refunds
     * the 2 chances on a null or missing file or on an exception.
     */
    private fun performConversion() {
        btnConvert.visibility = View.GONE
        progressConvert.visibility = View.VISIBLE
        progressConvert.progress = 0
        
        // 检查并消耗转换机会
        if (!ChanceManager.consumeChance(this, "music_format_convert", 2, 1)) {
            // When consumeChance returns false the button and progress bar are restored and the
            // no-chance dialog is shown.
            btnConvert.visibility = View.VISIBLE
            progressConvert.visibility = View.GONE
            showNoChanceDialog(this)
            return
        }
        
        // 广播机会数量已变化
        sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
        

        // The keys written by selectFormat are already lowercase; lowercasing again keeps the
        // mapping case-insensitive.
        val targetFormat = selectedFormat.lowercase()
        

        val audioFormat = when (targetFormat) {
            "mp3" -> AudioFormatConverter.AudioFormat.MP3
            "wav" -> AudioFormatConverter.AudioFormat.WAV
            "flac" -> AudioFormatConverter.AudioFormat.FLAC
            "wma" -> AudioFormatConverter.AudioFormat.WMA
            "wma lossless" -> AudioFormatConverter.AudioFormat.WMA_LOSSLESS
            "wma_lossless" -> AudioFormatConverter.AudioFormat.WMA_LOSSLESS
            "ape" -> AudioFormatConverter.AudioFormat.APE
            "aac" -> AudioFormatConverter.AudioFormat.AAC
            "alac" -> AudioFormatConverter.AudioFormat.ALAC
            "ac3" -> AudioFormatConverter.AudioFormat.AC3
            "amr" -> AudioFormatConverter.AudioFormat.AMR
            "aiff" -> AudioFormatConverter.AudioFormat.AIFF
            "aif" -> AudioFormatConverter.AudioFormat.AIF
            "ogg" -> AudioFormatConverter.AudioFormat.OGG
            "m4a" -> AudioFormatConverter.AudioFormat.M4A
            "pcm" -> AudioFormatConverter.AudioFormat.PCM
            else -> {
                // A key with no matching converter format shows a toast and restores the button
                // before any conversion starts.
                Toast.makeText(this, getString(R.string.unsupported_format_simple), Toast.LENGTH_SHORT).show()
                progressConvert.visibility = View.GONE
                btnConvert.visibility = View.VISIBLE
                return
            }
        }
        
        lifecycleScope.launch {
            try {
                // The callback is created on the IO side, and each progress value is posted to the
                // bar through runOnUiThread.
                val result = withContext(Dispatchers.IO) {
                    val progressCallback = object : AudioFormatConverter.ProgressCallback {
                        override fun onProgress(progress: Int) {
                            runOnUiThread {
                                progressConvert.progress = progress
                            }
                        }
                    }
                    // musicUri is set in both modes before the convert button can reach this
                    // point.
                    AudioFormatConverter.convert(
                        this@MusicFormatConverterActivity,
                        musicUri!!,
                        audioFormat,
                        progressCallback
                    )
                }
                
                withContext(Dispatchers.Main) {
                    btnConvert.visibility = View.VISIBLE
                    progressConvert.visibility = View.GONE
                    progressConvert.progress = 0
                    
                    // Success passes the output path, new name, size and source details as
                    // separate extras and finishes this screen.
                    if (result != null && result.exists()) {
                        // The new name uses the selected key as its suffix: "song.flac" with "mp3"
                        // gives "song.mp3", and with "alac" gives "song.alac".
                        val convertedFileName = getConvertedFileName(musicName, selectedFormat.lowercase())
                        val intent = Intent(this@MusicFormatConverterActivity, AudioProcessResultActivity::class.java).apply {
                            putExtra("converted_file_path", result.absolutePath)
                            putExtra("converted_file_name", convertedFileName)
                            // The file length is narrowed with toInt, which wraps for files of 2
                            // GiB or more.
                            putExtra("converted_file_size", result.length().toInt())
                            putExtra("original_file_name", musicName)
                            putExtra("original_format", originalFormat)
                            putExtra("target_format", selectedFormat.lowercase())
                            putExtra("music_uri", musicUri.toString())
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        // 转换失败
                           ChanceManager.addChance(
                            this@MusicFormatConverterActivity,
                            2,
                            "music_format_convert",
                            PointRequest.RequestType.CONSUME_TYPE,
                            "转换音频${selectedFormat.lowercase()} 失败",
                            2,
                            1
                        )
                        // The failure toast follows the refund of the 2 chances charged above.
                        Toast.makeText(this@MusicFormatConverterActivity, getString(R.string.conversion_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // An exception refunds the same 2 chances with the exception message in the
                // description, then shows the failure toast.
                withContext(Dispatchers.Main) {
                    btnConvert.visibility = View.VISIBLE
                    progressConvert.visibility = View.GONE
                    progressConvert.progress = 0
                    
                    // 转换异常时返回机会给用户
                    ChanceManager.addChance(
                        this@MusicFormatConverterActivity,
                        2,
                        "music_format_convert",
                        PointRequest.RequestType.CONSUME_TYPE,
                        "转换音频${selectedFormat.lowercase()} 失败: ${e.message}",
                        2,
                        1
                    )
                    Toast.makeText(this@MusicFormatConverterActivity, getString(R.string.conversion_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Replaces only the last extension and keeps a leading dot: "a.b.wav" with "mp3" gives
     * "a.b.mp3", ".hidden" gives ".hidden.mp3", and "noext" gives "noext.mp3".
     */
    fun getConvertedFileName(originalName: String, targetFormat: String): String {

        var nameWithoutExt = originalName
        val lastDotIndex = originalName.lastIndexOf('.')
        // Index 0 is excluded so a name starting with a dot keeps its whole text as the base.
        if (lastDotIndex > 0) {
            nameWithoutExt = originalName.substring(0, lastDotIndex)
        }
        
        return "$nameWithoutExt.$targetFormat"
    }
    
    /**
     * Shows the watch-ad confirmation and runs onConfirm only when OK is pressed; cancel just
     * closes the dialog.
     */
    private fun showAdConfirmDialog(onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.watch_ad))
            .setMessage(getString(R.string.watch_ad_message))
            .setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
                onConfirm()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
