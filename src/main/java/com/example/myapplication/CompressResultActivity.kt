/*
 * Shows up to three compressed images passed as indexed intent extras, each with a shortened name,
 * its extension and its size, and lets the user rename, save to the gallery or preview full
 * screen. onCreate reads count and fills one, two or three stacked sections. Each section's save
 * button, image tap and name tap are wired through closures that capture that image's path and a
 * mutable name. A rename only changes that captured name, so later saves and previews use it while
 * the file on disk stays as is. Saving copies the file into MediaStore, asking for storage
 * permission first below API 29.
 */
package com.example.myapplication

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date

class CompressResultActivity : AppCompatActivity() {
    /**
     * One history entry as stored in shared preferences, with both sizes kept as strings.
     */
    data class HistoryItem(
        val path: String,
        val time: String,
        val originSize: String,
        val compressSize: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compress_result)

        // 全局状态栏适配（深浅色）
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        /**
         * Only an explicit MODE_NIGHT_YES counts as dark here, so following the system setting
         * still gets the light colors. The light status bar flag switches to dark icons on the
         * white bar.
         */
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        /**
         * A missing count falls back to 1, the single-image layout. Any value other than 1, 2 or 3
         * matches no branch below, so no view is bound.
         */
        val count = intent.getIntExtra("count", 1)
        /**
         * All three sections exist in the layout, and the visibility settings below decide how
         * many of them show.
         */
        val layoutUnder = findViewById<LinearLayout>(R.id.layout_under)
        val layoutOver = findViewById<LinearLayout>(R.id.layout_over)
        val layoutThird = findViewById<LinearLayout>(R.id.layout_third)
        val ivUnderImage = findViewById<ImageView>(R.id.iv_under_image)
        val tvUnderFileNum = findViewById<TextView>(R.id.tv_under_file_num)
        val tvUnderFileExt = findViewById<TextView>(R.id.tv_under_file_ext)
        val tvUnderFileSize = findViewById<TextView>(R.id.tv_under_file_size)
        val ivOverImage = findViewById<ImageView>(R.id.iv_over_image)
        val ivThirdImage = findViewById<ImageView>(R.id.iv_third_image)
        val tvOverFileNum = findViewById<TextView>(R.id.tv_over_file_num)
        val tvOverFileExt = findViewById<TextView>(R.id.tv_over_file_ext)
        val tvOverFileSize = findViewById<TextView>(R.id.tv_over_file_size)
        val tvThirdFileNum = findViewById<TextView>(R.id.tv_third_file_num)
        val tvThirdFileExt = findViewById<TextView>(R.id.tv_third_file_ext)
        val tvThirdFileSize = findViewById<TextView>(R.id.tv_third_file_size)
        val btnSaveUnder = findViewById<Button>(R.id.btn_save_under)
        val btnSaveOver = findViewById<Button>(R.id.btn_save_over)
        val btnSaveThird = findViewById<Button>(R.id.btn_save_third)
        /**
         * Button text takes the opposite of the theme: black in dark mode, white in light.
         */
        val buttonTextColor = if (isDarkMode) Color.BLACK else Color.WHITE
        btnSaveUnder.setTextColor(buttonTextColor)
        btnSaveOver.setTextColor(buttonTextColor)
        btnSaveThird.setTextColor(buttonTextColor)
        // 支持重命名的View绑定
        val tvUnderFileNumView = tvUnderFileNum
        /**
         * These refer to the same views as above, and the rename listeners are set through them.
         */
        val tvUnderFileExtView = tvUnderFileExt
        val tvOverFileNumView = tvOverFileNum
        val tvOverFileExtView = tvOverFileExt
        val tvThirdFileNumView = tvThirdFileNum
        val tvThirdFileExtView = tvThirdFileExt
        when (count) {
            1 -> {
                // 只显示一张图片
                layoutOver.visibility = View.GONE
                layoutThird.visibility = View.GONE
                // 兼容不带序号的intent extra
                var path = intent.getStringExtra("only_path_0") ?: intent.getStringExtra("only_path")
                var name = intent.getStringExtra("only_name_0") ?: intent.getStringExtra("only_name") ?: ""
                var size = intent.getIntExtra("only_size_0", intent.getIntExtra("only_size", 0))
                // Loading is skipped for a null or empty path, but the tap handlers below are
                // still set.
                if (!path.isNullOrEmpty()) {
                    Glide.with(this).load(path).into(ivUnderImage)
                }
                val (num, ext) = splitFileName(name)
                // The labels show splitFileName's shortened main name and its extension without
                // the dot.
                tvUnderFileNum.text = num
                tvUnderFileExt.text = ext
                // size.toLong() widens the Int extra, and a missing size shows as 0B.
                tvUnderFileSize.text = formatFileSize(size.toLong())
                btnSaveUnder.setOnClickListener {
                    // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE.
                    // Without it, this click only requests the permission with code 101 and
                    // returns without saving.
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    // name is read when the click happens, so a rename done earlier becomes the
                    // saved display name and decides the MIME type.
                    saveImageToGallery(path ?: "", name) {
                        // The toast shows save_success or save_fail depending on the callback
                        // result.
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                ivUnderImage.setOnClickListener {
                    // Passes the size from the extras, which is the compressed byte count, as the
                    // size shown in the preview.
                    showFullScreenPreview(path, name, size)
                }
                // 重命名弹窗(单图)
                val renameClick = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name.lastIndexOf('.')
                    var nameOnly = name
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name.substring(0, dot)
                        ext = name.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    // The dialog uses the activity's context and default theme. dialogView is
                    // inflated with a null parent, so its size comes from setLayout below.
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height
                    // that fits the content.
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        // The fields are re-read on each OK press, so the user can fix an error
                        // and press again without reopening the dialog.
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        // Checks run in this order, so an empty name is reported before an empty
                        // or invalid extension.
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            // The extension is already trimmed and lowercased, and matches must
                            // cover the whole text. So .PNG passes as .png, while png without the
                            // dot, .gif, .jpg.png or .jpgx fail and keep the dialog open.
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                // Updates the captured name that save and preview read, then
                                // redraws only the name and extension labels. The size label and
                                // the file at path stay unchanged.
                                name = newName + newExt
                                val (num, ext) = splitFileName(name)
                                tvUnderFileNum.text = num
                                tvUnderFileExt.text = ext
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvUnderFileNumView.setOnClickListener(renameClick)
                tvUnderFileExtView.setOnClickListener(renameClick)
            }
            2 -> {
                // 显示两对比图（上下排列）
                layoutOver.visibility = View.VISIBLE
                layoutThird.visibility = View.GONE
                val path0 = intent.getStringExtra("only_path_0")
                // A missing name becomes empty, which splitFileName turns into an empty name and
                // extension, and a missing size reads 0.
                var name0 = intent.getStringExtra("only_name_0") ?: ""
                val size0 = intent.getIntExtra("only_size_0", 0)
                if (!path0.isNullOrEmpty()) {
                    Glide.with(this).load(path0).into(ivUnderImage)
                }
                val (num0, ext0) = splitFileName(name0)
                tvUnderFileNum.text = num0
                tvUnderFileExt.text = ext0
                tvUnderFileSize.text = formatFileSize(size0.toLong())
                // Uses the same permission gate as the single case. path0 ?: "" turns a missing
                // path into a save that fails on opening the file.
                btnSaveUnder.setOnClickListener {
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    saveImageToGallery(path0 ?: "", name0) {
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                // The preview receives name0 as it is at tap time, so a rename shows up here.
                ivUnderImage.setOnClickListener {
                    showFullScreenPreview(path0, name0, size0)
                }
                // 上方重命名弹窗(双图)
                val renameClickUnderTwo = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name0.lastIndexOf('.')
                    var nameOnly = name0
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name0.substring(0, dot)
                        ext = name0.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                // Writes back to name0, the var shared with the top save and
                                // preview handlers.
                                name0 = newName + newExt
                                val (num0, ext0) = splitFileName(name0)
                                tvUnderFileNum.text = num0
                                tvUnderFileExt.text = ext0
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvUnderFileNumView.setOnClickListener(renameClickUnderTwo)
                tvUnderFileExtView.setOnClickListener(renameClickUnderTwo)
                // Second image: its path, name and size are captured by the middle section's
                // handlers.
                val path1 = intent.getStringExtra("only_path_1")
                var name1 = intent.getStringExtra("only_name_1") ?: ""
                val size1 = intent.getIntExtra("only_size_1", 0)
                // Glide loads into the middle image view, and nothing is loaded if path1 is null
                // or empty.
                if (!path1.isNullOrEmpty()) {
                    Glide.with(this).load(path1).into(ivOverImage)
                }
                val (num1, ext1) = splitFileName(name1)
                tvOverFileNum.text = num1
                tvOverFileExt.text = ext1
                tvOverFileSize.text = formatFileSize(size1.toLong())
                // Saves index 1 under name1 as it stands when the button is tapped.
                btnSaveOver.setOnClickListener {
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    saveImageToGallery(path1 ?: "", name1) {
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                ivOverImage.setOnClickListener {
                    showFullScreenPreview(path1, name1, size1)
                }
                // 下图重命名弹窗(双图)
                val renameClickOverTwo = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name1.lastIndexOf('.')
                    var nameOnly = name1
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name1.substring(0, dot)
                        ext = name1.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                // The assignment updates name1 for the middle save and preview
                                // handlers.
                                name1 = newName + newExt
                                val (num1, ext1) = splitFileName(name1)
                                tvOverFileNum.text = num1
                                tvOverFileExt.text = ext1
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvOverFileNumView.setOnClickListener(renameClickOverTwo)
                tvOverFileExtView.setOnClickListener(renameClickOverTwo)
            }
            3 -> {
                // 显示三对比图（上下排列）
                layoutOver.visibility = View.VISIBLE
                layoutThird.visibility = View.VISIBLE
                // The top section reads index 0 exactly as in the two-image case.
                val path0 = intent.getStringExtra("only_path_0")
                var name0 = intent.getStringExtra("only_name_0") ?: ""
                val size0 = intent.getIntExtra("only_size_0", 0)
                if (!path0.isNullOrEmpty()) {
                    Glide.with(this).load(path0).into(ivUnderImage)
                }
                val (num0, ext0) = splitFileName(name0)
                tvUnderFileNum.text = num0
                tvUnderFileExt.text = ext0
                tvUnderFileSize.text = formatFileSize(size0.toLong())
                btnSaveUnder.setOnClickListener {
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    saveImageToGallery(path0 ?: "", name0) {
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                ivUnderImage.setOnClickListener {
                    showFullScreenPreview(path0, name0, size0)
                }
                // 上方重命名弹窗
                val renameClickUnder = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name0.lastIndexOf('.')
                    var nameOnly = name0
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name0.substring(0, dot)
                        ext = name0.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                // The assignment updates name0, so the top save uses the new name.
                                name0 = newName + newExt
                                val (num0, ext0) = splitFileName(name0)
                                tvUnderFileNum.text = num0
                                tvUnderFileExt.text = ext0
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvUnderFileNumView.setOnClickListener(renameClickUnder)
                tvUnderFileExtView.setOnClickListener(renameClickUnder)

                // Middle section for index 1, whose handlers capture path1, name1 and size1.
                val path1 = intent.getStringExtra("only_path_1")
                var name1 = intent.getStringExtra("only_name_1") ?: ""
                val size1 = intent.getIntExtra("only_size_1", 0)
                if (!path1.isNullOrEmpty()) {
                    Glide.with(this).load(path1).into(ivOverImage)
                }
                val (num1, ext1) = splitFileName(name1)
                tvOverFileNum.text = num1
                tvOverFileExt.text = ext1
                tvOverFileSize.text = formatFileSize(size1.toLong())
                btnSaveOver.setOnClickListener {
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    saveImageToGallery(path1 ?: "", name1) {
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                ivOverImage.setOnClickListener {
                    showFullScreenPreview(path1, name1, size1)
                }
                // 中间重命名弹窗
                val renameClickOver = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name1.lastIndexOf('.')
                    var nameOnly = name1
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name1.substring(0, dot)
                        ext = name1.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                name1 = newName + newExt
                                val (num1, ext1) = splitFileName(name1)
                                tvOverFileNum.text = num1
                                tvOverFileExt.text = ext1
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvOverFileNumView.setOnClickListener(renameClickOver)
                tvOverFileExtView.setOnClickListener(renameClickOver)

                // Index 2 is held in path3, name3 and size3 and bound to the third section's
                // views.
                val path3 = intent.getStringExtra("only_path_2")
                var name3 = intent.getStringExtra("only_name_2") ?: ""
                val size3 = intent.getIntExtra("only_size_2", 0)
                if (!path3.isNullOrEmpty()) {
                    Glide.with(this).load(path3).into(ivThirdImage)
                }
                val (num3, ext3) = splitFileName(name3)
                tvThirdFileNum.text = num3
                tvThirdFileExt.text = ext3
                tvThirdFileSize.text = formatFileSize(size3.toLong())
                // The bottom save copies path3 into the gallery under name3.
                btnSaveThird.setOnClickListener {
                    if (Build.VERSION.SDK_INT < 29) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                            return@setOnClickListener
                        }
                    }
                    saveImageToGallery(path3 ?: "", name3) {
                        ToastUtils.showTextOnlyToast(this, if (it) getString(R.string.save_success) else getString(R.string.save_fail))
                    }
                }
                // The preview of index 2 shows name3 and its compressed size.
                ivThirdImage.setOnClickListener {
                    showFullScreenPreview(path3, name3, size3)
                }
                // 下方重命名弹窗
                val renameClickThird = fun(_: View) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
                    val etName = dialogView.findViewById<EditText>(R.id.et_name)
                    val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
                    val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
                    val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
                    val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                    val dot = name3.lastIndexOf('.')
                    var nameOnly = name3
                    var ext = ""
                    if (dot > 0) {
                        nameOnly = name3.substring(0, dot)
                        ext = name3.substring(dot)
                    }
                    etName.setText(nameOnly)
                    etExt.setText(ext)
                    val dialog = Dialog(this)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(-1, -2)
                    btnCancel.setOnClickListener { dialog.dismiss() }
                    btnOk.setOnClickListener {
                        val newName = etName.text.toString().trim()
                        val newExt = etExt.text.toString().trim().lowercase()
                        when {
                            newName.isEmpty() -> {
                                tvError.text = getString(R.string.file_name_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            newExt.isEmpty() -> {
                                tvError.text = getString(R.string.ext_empty)
                                tvError.visibility = View.VISIBLE
                            }
                            !newExt.matches(Regex("\\.(jpg|jpeg|png|webp)")) -> {
                                tvError.text = getString(R.string.ext_invalid)
                                tvError.visibility = View.VISIBLE
                            }
                            else -> {
                                // Updates name3 for the bottom save and preview.
                                name3 = newName + newExt
                                val (num3, ext3) = splitFileName(name3)
                                tvThirdFileNum.text = num3
                                tvThirdFileExt.text = ext3
                                tvError.visibility = View.GONE
                                dialog.dismiss()
                            }
                        }
                    }
                    dialog.show()
                }
                tvThirdFileNumView.setOnClickListener(renameClickThird)
                tvThirdFileExtView.setOnClickListener(renameClickThird)
            }
        }
    }

    // 图片大小格式化
    private fun formatFileSize(size: Long): String {
        // Strict comparisons pick the unit. 1572864 bytes gives 1.5MB, 1536 gives 1KB because KB
        // uses truncating integer division, and exactly 1024 gives 1024B. String.format uses the
        // default locale, so the MB decimal separator may be a comma.
        return when {
            size > 1024 * 1024 -> String.format("%.1fMB", size / (1024 * 1024f))
            size > 1024 -> String.format("%dKB", size / 1024)
            else -> String.format("%dB", size)
        }
    }

    // 文件名和后缀分开显示，主名超过12个字符时省略中间部分
    private fun splitFileName(name: String): Pair<String, String> {
        // A main name longer than 12 characters keeps its first 5 and last 5 characters around an
        // ellipsis: abcdefghijklmnop.jpg gives abcde...lmnop and jpg. The extension comes back
        // without its dot, and an empty name gives two empty strings.
        val max = 12
        val dotIdx = name.lastIndexOf('.')
        val nameOnly: String
        val ext: String
        val totalLimit = max
        // A dot at index 0 or no dot at all means no extension, so .jpg is treated as a
        // 4-character name with an empty extension.
        if (dotIdx > 0) {
            val mainName = name.substring(0, dotIdx)
            val extension = name.substring(dotIdx + 1)
            // The shortened form is 5 + 3 + 5 = 13 characters, so a 13-character name comes out
            // the same length as it went in.
            val mainShort = if (mainName.length > totalLimit) {
                mainName.substring(0, 5) + "..." + mainName.substring(mainName.length - 5)
            } else {
                mainName
            }
            nameOnly = mainShort
            ext = extension
        } else {
            // 无后缀
            val mainShort = if (name.length > totalLimit) {
                // Same shortening for names without a dot; for example, a 20-character name keeps
                // characters 1 to 5 and 16 to 20.
                name.substring(0, 5) + "..." + name.substring(name.length - 5)
            } else {
                name
            }
            nameOnly = mainShort
            ext = ""
        }
        return Pair(nameOnly, ext)
    }

    // 图片全屏预览
    private fun showFullScreenPreview(path: String?, fileName: String, originalSizeBytes: Int) {
        if (path == null) return

        // A full-screen black dialog holding the image fitted to the screen and a label in the
        // bottom-left corner with the name and formatted size.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // 全屏图片视图
        val imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // FIT_CENTER scales the whole image to fit inside the screen, keeping its aspect
            // ratio.
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        Glide.with(this).load(path).into(imageView)

        // 文件信息文本（左下角）
        val infoView = TextView(this).apply {
            // The caller passes the size from the extras, formatted the same way as the section
            // labels.
            val info = getString(R.string.image_info_format, fileName, formatFileSize(originalSizeBytes.toLong()))
            text = info
            setTextColor(ContextCompat.getColor(this@CompressResultActivity, R.color.buttonColor))
            textSize = 16f
            // 24 px of left and bottom padding keeps the label off the screen edge.
            setPadding(24, 0, 0, 24)
            // 深色模式下加阴影
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                // In dark mode a black shadow is drawn behind the label text.
                setShadowLayer(4f, 0f, 0f, Color.BLACK)
            }
        }
        val infoParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.START
        }

        // The image is added first, so the label, added second, draws on top of it.
        rootLayout.addView(imageView)
        rootLayout.addView(infoView, infoParams)

        dialog.setContentView(rootLayout)
        // The window is forced to full size so the root layout covers the screen.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 点击任意区域关闭预览
        rootLayout.setOnClickListener {
            // The image view has no click listener of its own, so taps on it also reach the root
            // layout and dismiss the dialog.
            dialog.dismiss()
        }

        // 返回键关闭预览
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Acting on ACTION_UP and returning true consumes the back press. The DOWN event
                // returns false and goes on to the dialog's default handling.
                dialog.dismiss()
                true
            } else {
                false
            }
        }

        dialog.show()
    }

    // 保存图片到系统相册
    private fun saveImageToGallery(srcPath: String, fileName: String, callback: (success: Boolean) -> Unit) {
        // Declared outside try so finally can close the stream whether the copy succeeds, fails or
        // returns early.
        var openedStream: FileInputStream? = null
        try {
            val srcFile = File(srcPath)
            // The source is opened as a plain file, so srcPath must be a filesystem path and not a
            // content Uri.
            val inputStream = FileInputStream(srcFile)
            openedStream = inputStream
            // The MIME type follows the display name's extension, ignoring case. Anything other
            // than .png or .webp is saved as image/jpeg.
            val mimeType = when {
                fileName.endsWith(".png", ignoreCase = true) -> "image/png"
                fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }
            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                // DISPLAY_NAME is the name shown in the section, after any rename.
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                // From Android 10 on, the row is marked pending and placed in a fixed subfolder of
                // Pictures until IS_PENDING is cleared below. Earlier versions set neither column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/极速压图/压缩图片")
                }
            }
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // When insert gives no Uri, failure is reported and nothing is written.
            if (imageUri == null) {
                callback(false)
                return
            }
            // A null output stream makes !! throw, which the catch turns into a failure callback.
            resolver.openOutputStream(imageUri)!!.use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            // Clearing and reusing contentValues sends only IS_PENDING = 0 for the inserted row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(imageUri, contentValues, null, null)
            }
            // Success is reported only after the copy and, on Android 10 and later, the pending
            // flag update have run.
            callback(true)
        } catch (e: Exception) {
            // Any exception, including a missing source file, reports failure. The callback runs
            // synchronously on the calling thread.
            callback(false)
        } finally {
            openedStream?.close()
        }
    }

    /**
     * Prepends a timestamped entry to the JSON list kept under history in the compress_history
     * preferences, so the newest item comes first.
     */
    private fun saveToHistory(path: String, originSize: String, compressSize: String) {
        val sp = getSharedPreferences("compress_history", Context.MODE_PRIVATE)
        val json = sp.getString("history", "[]")
        val list =
            (Gson().fromJson<List<HistoryItem>>(json, object : TypeToken<List<HistoryItem>>() {}.type) as MutableList<HistoryItem>)
        // SimpleDateFormat uses the default locale, and the time is stored as the formatted
        // string.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        list.add(0, HistoryItem(path, time, originSize, compressSize))
        // apply writes in the background, and the whole list is rewritten on each call.
        sp.edit().putString("history", Gson().toJson(list)).apply()
    }
}
