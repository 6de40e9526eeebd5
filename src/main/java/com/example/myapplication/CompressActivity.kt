/*
 * Shows either one image or a set of two to three images and lets the user pick a size target for
 * each, from 10 to 100 KB, before compressing. With two or three URIs in the "image_uris" extra,
 * onCreate keeps parallel arrays of names, sizes and KB targets and pages through them with
 * arrows, dots and the main button. updateUi redraws each page from cur, and the last page charges
 * one chance per image through ChanceManager and runs CompressBatchTask in lifecycleScope. Any
 * other count uses the single "image_uri" extra, charges one chance and calls compressImage.
 * batchRunning and cur let onResume restore the idle button unless a batch is still running.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide

import java.io.File

import kotlinx.coroutines.launch

class CompressActivity : AppCompatActivity() {
    
    /**
     * Runs each time the screen returns to the foreground, including right after onCreate. In
     * multi-image mode it resets the button for the current page: with n = 3, cur = 2 shows
     * start_compress and cur = 0 shows next_step. While batchRunning is true the button stays
     * disabled and the progress bar stays visible.
     */
    override fun onResume() {
        super.onResume()
        // 页面回到前台时恢复按钮状态
        if (imageUris != null && imageUris!!.size in 2..3 && !batchRunning) {
            btnCompress?.text = getString(if (cur == n - 1) R.string.start_compress else R.string.next_step)
            btnCompress?.isEnabled = true
            progressBar?.visibility = android.view.View.GONE
        }
    }
    /**
     * Only assigned in the multi-image branch of onCreate. The single-image branch declares local
     * vals with the same names, so these stay null there and their safe calls do nothing.
     */
    private var btnCompress: Button? = null
    private var progressBar: ProgressBar? = null
    /**
     * True from the moment a batch coroutine is launched until it returns or throws. onResume
     * reads it.
     */
    private var batchRunning = false
    /**
     * Raw strings from the "image_uris" extra. Its size decides which mode onCreate and onResume
     * use.
     */
    private var imageUris: Array<String>? = null
        /**
         * Number of images in multi-image mode. It bounds cur and the dot loop in updateUi.
         */
        internal var n: Int = 0
        /**
         * Index of the image on screen, from 0 to n - 1. Every per-image array is read and written
         * at this index.
         */
        private var cur: Int = 0

    // 弹窗提示观看广告
    private fun showAdConfirmDialog(onConfirm: () -> Unit) {
        // Only the positive button runs onConfirm. Cancelling, or dismissing the dialog any other
        // way, skips the callback.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.watch_ad))
            .setMessage(getString(R.string.watch_ad_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ -> onConfirm() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

        /**
         * Picks the mode from the extras. Two or three "image_uris" enter the paged branch, which
         * returns early. Any other count, including one or none, falls through to the single
         * "image_uri" branch.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compress)
        // 动态设置状态栏颜色和文字色
        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.statusBarColor = if (isNight) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        if (isNight) {
            // Setting the flags to 0 drops the light-status-bar flag, so the icons turn light on
            // the dark bar. It also clears any other system UI flags.
            window.decorView.systemUiVisibility = 0
        } else {
            // OR-ing keeps the existing flags and adds the one that makes status bar icons dark on
            // the white bar.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val targetSizeTextViewId = R.id.tv_target_size
        // 获取传递的图片URI（支持多张）
        imageUris = intent.getStringArrayExtra("image_uris")
        // The !! is only reached after the null check in the same expression. The range means a
        // single URI, or four and more, goes to the single-image branch.
        if (imageUris != null && imageUris!!.size in 2..3) {
            // 2~3张图片，多张压缩模式

            setContentView(R.layout.activity_compress)
            // images, fileNames, fileSizes and kbTargets are parallel arrays: index i in each
            // describes the same picked image.
            val images = imageUris!!.map { Uri.parse(it) }
            n = images.size
            val fileNames = Array(n) { "" }
            val fileSizes = Array(n) { 0L }
            // Every image starts at 100 KB, which updateUi turns into slider progress 9.
            val kbTargets = Array(n) { 100 }
            cur = 0
            val root = findViewById<ConstraintLayout>(R.id.root_layout)
            val border = findViewById<FrameLayout>(R.id.fl_image_border)
            val iv = findViewById<ImageView>(R.id.iv_image)
            val tvFileName = findViewById<TextView>(R.id.tv_file_name)
            val tvFileSize = findViewById<TextView>(R.id.tv_file_size)
            val seekBar = findViewById<SeekBar>(R.id.seekbar)
            val tvTargetSize = findViewById<TextView>(targetSizeTextViewId)
            btnCompress = findViewById(R.id.btn_compress)
            progressBar = findViewById(R.id.progress_compress)


            // 动态添加三角按钮
            val leftBtn = ImageView(this).apply {
                setImageResource(R.drawable.ic_triangle_left)
                // These LayoutParams sizes are pixels, so the arrows are 48 px square on any
                // density. Gravity pins them to the middle of the frame's left and right edges.
                layoutParams = FrameLayout.LayoutParams(48, 48).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
            }
            val rightBtn = ImageView(this).apply {
                setImageResource(R.drawable.ic_triangle_right)
                layoutParams = FrameLayout.LayoutParams(48, 48).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            }
            // Added after the frame's existing children, so FrameLayout draws the arrows on top.
            border.addView(leftBtn)
            border.addView(rightBtn)


            val dotsContainer = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // id不能为0，需手动设置唯一id
            }
            // One dot per image, in pixels. Index 0 starts large to match cur = 0, and updateUi
            // later resizes every dot and swaps the current one's drawable.
            val dotViews = Array(n) { i ->
                android.view.View(this).apply {
                    val size = if (i == 0) 24 else 12
                    layoutParams = android.widget.LinearLayout.LayoutParams(size, size).apply { setMargins(8,0,8,0) }
                    setBackgroundResource(R.drawable.dot_indicator_bg)
                    dotsContainer.addView(this)
                }
            }
            // 顶部居中约束（未使用）
            val layoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topToTop = root.id
            layoutParams.startToStart = root.id
            layoutParams.endToEnd = root.id
            layoutParams.topMargin = 24

            dotsContainer.id = android.view.View.generateViewId()

            // 让小圆点位于图片框（border）上方
            val dotsLayoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            // Tying the bottom to the frame's top and both sides to the frame's sides centres the
            // dots over the image, 16 px above it.
            dotsLayoutParams.bottomToTop = border.id
            dotsLayoutParams.startToStart = border.id
            dotsLayoutParams.endToEnd = border.id
            dotsLayoutParams.bottomMargin = 16
            root.addView(dotsContainer, dotsLayoutParams)
            // 预取所有图片信息
            for (i in 0 until n) {
                val uri = images[i]
                // A null projection asks for all columns. The name and size columns are then found
                // by index, and a missing one leaves its default.
                val cursor = contentResolver.query(uri, null, null, null, null)
                var displayName = ""
                var fileSize = 0L
                // A null or empty cursor leaves an empty name and size 0, which formatFileSize
                // shows as "0B".
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        displayName = if (nameIndex >= 0) it.getString(nameIndex) else ""
                        fileSize = if (sizeIndex >= 0) it.getLong(sizeIndex) else 0L
                    }
                }
                fileNames[i] = displayName
                fileSizes[i] = fileSize
                kbTargets[i] = 100 // 默认100KB
            }

            // 文件名点击弹窗重命名（多图）
            tvFileName.setOnClickListener {
                // The dialog view is inflated again on each tap, so no typed text carries over
                // between renames.
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null)
                val etName = dialogView.findViewById<android.widget.EditText>(R.id.et_name)
                val etExt = dialogView.findViewById<android.widget.EditText>(R.id.et_ext)
                val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)

                // 拆分文件名和扩展名
                val name = fileNames[cur]
                // Splits at the last dot only when dotIdx > 0. For example, "a.b.jpg" gives name
                // "a.b" and extension ".jpg". A name with no dot, or only a leading one such as
                // ".jpg", goes wholly into the name field.
                val dotIdx = name.lastIndexOf('.')
                if (dotIdx > 0) {
                    etName.setText(name.substring(0, dotIdx))
                    etExt.setText(name.substring(dotIdx))
                } else {
                    etName.setText(name)
                    etExt.setText("")
                }

                val dialog = Dialog(this)
                dialog.setContentView(dialogView)
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                btnCancel.setOnClickListener { dialog.dismiss() }
                // renameFile validates the fields. On success it stores the new name in fileNames
                // at cur and closes the dialog. On failure the dialog stays open with the error
                // shown.
                btnOk.setOnClickListener { renameFile(etName, etExt, tvError, this, tvFileName, fileNames, dialog, it) }
                dialog.show()
            }


            // Stores the current slider value before moving, so each image keeps its own target.
            // On the first image cur stays 0 and the page is only redrawn.
            fun goPrev() {
                // 保存当前状态
                // Slider progress p maps to (p + 1) * 10 KB. For example, 4 gives 50 KB and 9
                // gives 100 KB. This is saved before cur changes because updateUi overwrites the
                // slider from the new index.
                kbTargets[cur] = (seekBar.progress + 1) * 10
                if (cur > 0) cur--
                updateUi(
                    this, dotViews, leftBtn, rightBtn, border, iv, images, fileNames, tvFileName, fileSizes, tvFileSize, seekBar, kbTargets, tvTargetSize
                )
            }
            // Same save-then-move as goPrev. The cur < n - 1 guard keeps cur on the last index,
            // where updateUi hides the right arrow anyway.
            fun goNext() {
                // 保存当前状态
                kbTargets[cur] = (seekBar.progress + 1) * 10
                if (cur < n - 1) cur++
                updateUi(
                    this, dotViews, leftBtn, rightBtn, border, iv, images, fileNames, tvFileName, fileSizes, tvFileSize, seekBar, kbTargets, tvTargetSize
                )
            }

            // Advances to the next image, or on the last image charges chances and compresses them
            // all.
            fun goNextOrStart() {
                // 保存当前状态
                kbTargets[cur] = (seekBar.progress + 1) * 10
                // The target was already saved above in both branches, so the last image's slider
                // value is in kbTargets before the batch starts.
                if (cur < n - 1) {
                    cur++
                    updateUi(
                        this, dotViews, leftBtn, rightBtn, border, iv, images, fileNames, tvFileName, fileSizes, tvFileSize, seekBar, kbTargets, tvTargetSize
                    )
                } else {
                    // 多图压缩，开始时按张数扣机会
                    val ok = ChanceManager.consumeChance(this, "compress_image", n)
                    if (!ok) {
                        showNoChanceDialog(this)
                        return
                    } else {
                        android.widget.Toast.makeText(this, getString(R.string.used_chance_count, n), android.widget.Toast.LENGTH_SHORT).show()
                        // Sent only after a successful charge, so receivers of this action can
                        // refresh the remaining count.
                        sendBroadcast(
                            Intent("com.example.myapplication.CHANCE_CHANGED")
                        )
                    }
                    // 最后一张，开始压缩
                    btnCompress?.isEnabled = false
                    // The text is cleared so the progress bar shows on the button.
                    btnCompress?.text = ""
                    progressBar?.visibility = android.view.View.VISIBLE
                    // Set before launching, so an onResume during the run leaves the busy state
                    // alone.
                    batchRunning = true
                    // lifecycleScope ties the coroutine to this activity, so it is cancelled when
                    // the activity is destroyed.
                    lifecycleScope.launch {
                        // A failed image ends the run without opening the result screen.
                        try {
                            // Receives the same arrays the pages edited, so renamed files and
                            // per-image targets both reach the batch.
                            CompressBatchTask(this@CompressActivity, images, fileNames, kbTargets).run()
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(this@CompressActivity, e.localizedMessage ?: e.toString(), android.widget.Toast.LENGTH_LONG).show()
                        }
                        batchRunning = false
                        // The button is restored whether or not compression succeeded.
                        btnCompress?.isEnabled = true
                        // After a run the user is still on the last page, which is where updateUi
                        // also shows start_compress.
                        btnCompress?.text = getString(R.string.start_compress)
                        progressBar?.visibility = android.view.View.GONE
                    }
                }
            }

            // 事件绑定 lambda
            leftBtn.setOnClickListener { goPrev() }
            // The arrows only move between images. Only the main button can start compression.
            rightBtn.setOnClickListener { goNext() }

            // Only the label follows the slider live. The value reaches kbTargets through the save
            // step in goPrev, goNext and goNextOrStart.
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    tvTargetSize.text = getString(R.string.target_size_value, (progress + 1) * 10)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            // 多图压缩按钮：未到最后一张时切换下一张，最后一张时开始压缩
            btnCompress?.setOnClickListener { goNextOrStart() }

            // 初始化UI
            updateUi(
                this, dotViews, leftBtn, rightBtn, border, iv, images, fileNames, tvFileName, fileSizes, tvFileSize, seekBar, kbTargets, tvTargetSize
            )

            // 多图点击弹窗预览
            iv.setOnClickListener {
                // A new full-screen dialog is built on every tap and opens at the current image.
                val previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val previewView = LayoutInflater.from(this).inflate(R.layout.dialog_image_preview_pager, null)
                val viewPager = previewView.findViewById<ViewPager2>(R.id.view_pager)
                val tvInfo = previewView.findViewById<TextView>(R.id.tv_info)
                val tvSelectedCount = previewView.findViewById<TextView>(R.id.tv_selected_count)
                val btnSelect = previewView.findViewById<Button>(R.id.btn_select)
                val checkboxSelect = previewView.findViewById<android.widget.CheckBox>(R.id.checkbox_select)
                // 文字阴影（仅夜间模式）
                val isNight = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                // Compares the app-wide default night mode, which equals MODE_NIGHT_YES only when
                // set so explicitly. The uiMode check in onCreate also reflects the system
                // setting.
                if (isNight) {
                    tvInfo.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                    tvSelectedCount.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                    btnSelect.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                } else {
                    // A zero radius removes any shadow the layout may have set.
                    tvInfo.setShadowLayer(0f, 0f, 0f, 0)
                    tvSelectedCount.setShadowLayer(0f, 0f, 0f, 0)
                    btnSelect.setShadowLayer(0f, 0f, 0f, 0)
                }
                // The shared pager layout's select button and checkbox are hidden because this
                // preview only shows images.
                btnSelect.visibility = android.view.View.GONE
                checkboxSelect.visibility = android.view.View.GONE
                previewDialog.setContentView(previewView)
                previewDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // 适配器只负责图片显示
                val pagerAdapter = object : RecyclerView.Adapter<PreviewViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
                        val imageView = ImageView(parent.context)
                        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        return PreviewViewHolder(imageView)
                    }
                    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
                        // Glide loads each page's URI when that page is bound, so only pages the
                        // pager creates are decoded.
                        Glide.with(holder.imageView).load(images[position]).into(holder.imageView)
                    }
                    override fun getItemCount(): Int = images.size
                }
                viewPager.adapter = pagerAdapter
                // 页面切换时刷新信息
                viewPager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
                    // Shows the name, size and counter for the selected page, e.g. "2/3" for
                    // position 1 of three.
                    override fun onPageSelected(position: Int) {
                        updateInfo(fileNames, fileSizes, tvInfo, this@CompressActivity, tvSelectedCount, images, position)
                    }
                })
                // 初始化为当前张
                viewPager.setCurrentItem(cur, false)
                // Fills the info for the starting page directly, without relying on the page
                // callback.
                updateInfo(fileNames, fileSizes, tvInfo, this, tvSelectedCount, images, cur)
                // Acts only on ACTION_UP, so one press dismisses once. Returning true consumes the
                // back key; other keys return false and keep their default handling.
                previewDialog.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                        previewDialog.dismiss()
                        true
                    } else false
                }
                previewDialog.show()
            }
            // Ends onCreate here, so the single-image setup below never runs for a batch.
            return
        }
        val imageUriStr = intent.getStringExtra("image_uri")
        // The safe call skips toUri when the extra is missing, leaving imageUri null.
        val imageUri = imageUriStr?.toUri()
        val tvFileName = findViewById<TextView>(R.id.tv_file_name)
        val tvFileSize = findViewById<TextView>(R.id.tv_file_size)
        val iv = findViewById<ImageView>(R.id.iv_image)
        val btnCompress = findViewById<Button>(R.id.btn_compress)
        val progressBar = findViewById<ProgressBar>(R.id.progress_compress)
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        val tvTargetSize = findViewById<TextView>(targetSizeTextViewId)

        // 单图压缩默认值
        tvTargetSize.text = getString(R.string.target_size_value, 100)
        // SeekBar最大值为9 (10~100KB)
        seekBar.max = 9
        seekBar.progress = 9 // 默认100KB
        // Progress p shows (p + 1) * 10 KB, so the 0..9 range covers 10 KB to 100 KB in steps of
        // 10.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvTargetSize.text = getString(R.string.target_size_value, (progress + 1) * 10)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Without a URI the screen keeps the slider but gets no image, info, rename or compress
        // handlers.
        if (imageUri == null) return
        Glide.with(this).load(imageUri).into(iv)

        // 获取文件名和大小，用变量保存
        var displayName = ""
        var fileSize = 0L
        val cursor = contentResolver.query(imageUri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) displayName = it.getString(nameIndex)
                if (sizeIndex >= 0) fileSize = it.getLong(sizeIndex)
            }
        }
        // 文件名显示缩略格式
        val shortName = if (displayName.length > 12) {
            displayName.substring(0, 5) + "..." + displayName.substring(displayName.length - 5)
        } else displayName
        tvFileName.text = shortName
        tvFileSize.text = formatFileSize(fileSize)

        // 文件名点击弹窗重命名（单图）
        tvFileName.setOnClickListener {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null)
            val etName = dialogView.findViewById<android.widget.EditText>(R.id.et_name)
            val etExt = dialogView.findViewById<android.widget.EditText>(R.id.et_ext)
            val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
            val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
            val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)

            // 拆分文件名和扩展名
            val name = displayName
            val dotIdx = name.lastIndexOf('.') // 单图用displayName
            if (dotIdx > 0) {
                etName.setText(name.substring(0, dotIdx))
                etExt.setText(name.substring(dotIdx))
            } else {
                etName.setText(name)
                etExt.setText("")
            }

            val dialog = Dialog(this)
            dialog.setContentView(dialogView)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            btnCancel.setOnClickListener { dialog.dismiss() }
            // Same checks as renameFile. The name must be non-empty after trimming, and the
            // trimmed, lowercased extension must be a dot plus jpg, jpeg, png or webp. Here the
            // result goes into displayName rather than an array.
            btnOk.setOnClickListener {
                val newName = etName.text.toString().trim()
                val newExt = etExt.text.toString().trim().lowercase()
                if (newName.isEmpty()) {
                    tvError.text = getString(R.string.file_name_empty)
                    tvError.visibility = android.view.View.VISIBLE
                    return@setOnClickListener
                }
                if (newExt.isEmpty()) {
                    tvError.text = getString(R.string.ext_empty)
                    tvError.visibility = android.view.View.VISIBLE
                    return@setOnClickListener
                }
                // matches requires the whole string to fit, so " .PNG " passes as ".png", while
                // "png" or ".png.bak" fails.
                if (!newExt.matches(Regex("\\.(jpg|jpeg|png|webp)"))) {
                    tvError.text = getString(R.string.ext_invalid)
                    tvError.visibility = android.view.View.VISIBLE
                    return@setOnClickListener
                }
                tvFileName.text = newName + newExt // 前端直接显示
                displayName = newName + newExt // 关键：保存到变量
                tvError.visibility = android.view.View.GONE
                dialog.dismiss()
            }
            dialog.show()
        }

        btnCompress.setOnClickListener {
            // 单图压缩，扣一次机会
            val ok = ChanceManager.consumeChance(this, "compress_image", 1)
            if (!ok) {
                showNoChanceDialog(this)
                return@setOnClickListener
            } else {
                android.widget.Toast.makeText(this, getString(R.string.used_chance_count, 1), android.widget.Toast.LENGTH_SHORT).show()
            }
            // 压缩开始，显示进度条，按钮变空
            btnCompress.text = ""
            btnCompress.isEnabled = false
            progressBar.visibility = android.view.View.VISIBLE
            // When compressImage throws, the catch restores the idle button and hides the progress
            // bar itself.
            lifecycleScope.launch {
                // compressImage resets the button and opens CompressResultActivity.
                try {
                    compressImage(this@CompressActivity, displayName, seekBar, imageUri, progressBar, btnCompress)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(this@CompressActivity, e.localizedMessage ?: e.toString(), android.widget.Toast.LENGTH_LONG).show()
                    btnCompress.isEnabled = true
                    btnCompress.text = getString(R.string.start_compress)
                    progressBar.visibility = android.view.View.GONE
                }
            }
        }

        // 图片预览弹窗（单图，带info）
        val previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Built once in onCreate and reused on every tap, unlike the multi-image preview.
        val darkView = FrameLayout(this)
        darkView.setBackgroundColor(-0x1000000)

        val imageView = ImageView(this)
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(this@CompressActivity).load(imageUri).into(imageView)

        // 显示图片信息
        val infoText = TextView(this)
        // Formatted once, from displayName and fileSize as they are at this point in onCreate.
        infoText.text = getString(R.string.image_info_format, displayName, formatFileSize(fileSize))
        infoText.setTextColor(ContextCompat.getColor(this, R.color.buttonColor))
        infoText.textSize = 16f
        // Padding is in pixels: 24 on the left and bottom keeps the text off the screen edge.
        infoText.setPadding(24, 0, 0, 24)
        // 夜间模式下加阴影
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            infoText.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        }
        val infoParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Places the info at the bottom-left, over the image.
        infoParams.gravity = Gravity.START or Gravity.BOTTOM

        darkView.addView(imageView)
        darkView.addView(infoText, infoParams)

        previewDialog.setContentView(darkView)
        previewDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A tap anywhere on the preview closes it.
        darkView.setOnClickListener { previewDialog.dismiss() }
        previewDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                previewDialog.dismiss()
                true
            } else false
        }
        // Each tap on the thumbnail shows the same prebuilt dialog.
        iv.setOnClickListener { previewDialog.show() }
    }

    // 统一更新多图界面
    private fun updateUi(
        context: CompressActivity,
        dotViews: Array<android.view.View>,
        leftBtn: ImageView,
        rightBtn: ImageView,
        border: FrameLayout,
        iv: ImageView,
        images: List<Uri>,
        fileNames: Array<String>,
        tvFileName: TextView,
        fileSizes: Array<Long>,
        tvFileSize: TextView,
        seekBar: SeekBar,
        kbTargets: Array<Int>,
        tvTargetSize: TextView
    ) {
        // 小圆点状态
        for (i in 0 until context.n) {
            // Sets each dot in pixels: 24 for the current image and 12 for the rest. Reassigning
            // layoutParams makes the container lay the dots out again.
            val params = dotViews[i].layoutParams as android.widget.LinearLayout.LayoutParams
            val size = if (i == context.cur) 24 else 12
            params.width = size
            params.height = size
            dotViews[i].layoutParams = params
            dotViews[i].setBackgroundResource(if (i == context.cur) R.drawable.dot_indicator_bg_big else R.drawable.dot_indicator_bg)
        }
        // 三角按钮
        leftBtn.visibility = if (context.cur == 0) android.view.View.INVISIBLE else android.view.View.VISIBLE
        // At cur = 0 the left arrow hides, and at cur = n - 1 the right one hides. With n = 2,
        // exactly one arrow shows at a time.
        rightBtn.visibility = if (context.cur == context.n - 1) android.view.View.INVISIBLE else android.view.View.VISIBLE
        // 背景色
        val isNight = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        val borderBg = if (isNight) android.graphics.Color.parseColor("#181818") else android.graphics.Color.parseColor("#F5F5F5")
        border.setBackgroundColor(borderBg)
        iv.setBackgroundColor(borderBg)
        // 图片
        Glide.with(iv).load(images[context.cur]).into(iv)
        // 文件名和大小
        var fileName = fileNames[context.cur]
        // Same first-5, "...", last-5 shortening as the single-image view. The full name stays in
        // fileNames.
        if (fileName.length > 12) {
            fileName = fileName.substring(0, 5) + "..." + fileName.substring(fileName.length - 5)
        }
        tvFileName.text = fileName
        tvFileSize.text = context.formatFileSize(fileSizes[context.cur])
        // 滑块与目标文本
        seekBar.progress = kbTargets[context.cur] / 10 - 1
        tvTargetSize.text = context.getString(R.string.target_size_value, kbTargets[context.cur])
        // 按钮文本
        context.btnCompress?.text = context.getString(if (context.cur == context.n - 1) R.string.start_compress else R.string.next_step)
    }

    /**
     * Runs its checks in order: empty name, empty extension, then the allowed-extension pattern.
     * The first failure shows its message in tvError and returns. On success the label gets the
     * full untruncated name, which updateUi shortens again on the next page change.
     */
    private fun renameFile(nameEt: android.widget.EditText, extEt: android.widget.EditText, tvError: TextView, context: CompressActivity, tvFileName: TextView, fileNames: Array<String>, dialog: Dialog, btnOk: android.view.View) {
        val newName = nameEt.text.toString().trim()
        val newExt = extEt.text.toString().trim().lowercase()
        if (newName.isEmpty()) {
            tvError.text = context.getString(R.string.file_name_empty)
            tvError.visibility = android.view.View.VISIBLE
            return
        }
        if (newExt.isEmpty()) {
            tvError.text = context.getString(R.string.ext_empty)
            tvError.visibility = android.view.View.VISIBLE
            return
        }
        if (!newExt.matches(Regex("\\.(jpg|jpeg|png|webp)"))) {
            tvError.text = context.getString(R.string.ext_invalid)
            tvError.visibility = android.view.View.VISIBLE
            return
        }
        tvFileName.text = newName + newExt
        fileNames[context.cur] = newName + newExt
        tvError.visibility = android.view.View.GONE
        dialog.dismiss()
    }

    // 信息更新逻辑
    internal fun updateInfo(
        fileNames: Array<String>,
        fileSizes: Array<Long>,
        tvInfo: TextView,
        context: CompressActivity,
        tvSelectedCount: TextView,
        images: List<Uri>,
        position: Int
    ) {
        // Reads by the pager's position rather than cur, so the preview can browse without moving
        // the main page.
        val name = fileNames[position]
        tvInfo.text = context.getString(R.string.image_info_format, name, context.formatFileSize(fileSizes[position]))
        tvSelectedCount.text = "${position + 1}/${images.size}"
    }

    // 在cacheDir下按文件名（仅取最后一段）生成文件
    private fun cacheFileFor(name: String): File = File(cacheDir, File(name).name)

    // 格式化文件大小
    private fun formatFileSize(size: Long): String {
        // Thresholds are strict and use 1024 steps. 1536 shows "1KB" because integer division
        // truncates, 1048576 shows "1024KB", and 3145728 shows "3.0MB". The default locale decides
        // the decimal separator.
        return when {
            size > 1024 * 1024 -> String.format("%.1fMB", size / 1024f / 1024f)
            size > 1024 -> String.format("%dKB", size / 1024)
            else -> String.format("%dB", size)
        }
    }

    /**
     * The ImageView itself is the item view, so binding only needs this one reference.
     */
    private class PreviewViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
