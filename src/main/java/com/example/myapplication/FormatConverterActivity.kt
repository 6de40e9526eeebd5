/*
 * Lets the user pick one or more images, choose JPG, PNG or WEBP, spend conversion chances and
 * write the converted files into the shared Pictures collection. Control runs from the select
 * button through the permission check to the picker sheet or a fragment result, then into
 * loadSelectedImages. One image goes to a list dialog; several go to a confirm dialog and then a
 * radio-button dialog. Both paths set selectedFormat before starting a worker thread that calls
 * ImageFormatConverter at quality 90 and passes each output file to saveToGallery. The counter
 * banner is refreshed on start, on resume and on each chance-changed broadcast.
 */
package com.example.myapplication

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.io.FileInputStream

class FormatConverterActivity : AppCompatActivity() {

    private lateinit var btnSelectImage: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var tvCounter: TextView
    private lateinit var btnLeftMenu: Button

    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Holds only the latest selection, because loadSelectedImages clears it before adding the new
     * URIs.
     */
    private val selectedImageUris = mutableListOf<Uri>()
    /**
     * Defaults to JPG and is overwritten by the format dialogs before each conversion.
     * saveToGallery reads it on the worker thread to choose the MIME type, so it must still match
     * the format the file was converted to.
     */
    private var selectedFormat: ImageFormatConverter.ImageFormat = ImageFormatConverter.ImageFormat.JPG

    /**
     * Reads only the single data URI of an OK result; cancelled results and results without a URI
     * are dropped.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val imageUri = result.data?.data
            if (imageUri != null) {
                loadSelectedImages(listOf(imageUri))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_format_converter)

        // 로컬 모드에 따라 상태바 색상과 아이콘 조정
        val uiMode = AppCompatDelegate.getDefaultNightMode()
        // Only an app-wide MODE_NIGHT_YES counts as dark here, so follow-system or unspecified
        // modes get the white, light-icon status bar.
        val isDark = uiMode == AppCompatDelegate.MODE_NIGHT_YES
        window.statusBarColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        // In the light case the light-status-bar flag is OR-ed onto the existing flags; in the
        // dark case every flag is reset to 0.
        window.decorView.systemUiVisibility = if (!isDark) {
            window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else 0

        // initViews must run before updateCounterUI, since tvCounter is lateinit and reading it
        // earlier throws UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        updateCounterUI()

        // 남은 횟수 변경 시 배너 동기화
        val reloadReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
                updateCounterUI()
            }
        }
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it; older versions use the flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reloadReceiver, android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(reloadReceiver, android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED"))
        }
        // 页面销毁时注销广播接收器
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unregisterReceiver(reloadReceiver) })

        // Fragment Result API로 이미지 선택 결과 받기 (lifecycle 안전)
        supportFragmentManager.setFragmentResultListener("images_selected", this) { _, bundle ->
            val single = bundle.getString("image_uri")
            val many = bundle.getStringArray("image_uris")
            // A single "image_uri" wins over "image_uris" when both are present; a bundle with
            // neither key is ignored.
            when {
                single != null -> loadSelectedImages(listOf(Uri.parse(single)))
                many != null -> loadSelectedImages(many.map { Uri.parse(it) })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Picks up counter changes made while another screen was in front.
        updateCounterUI()
    }

    private fun updateCounterUI() {
        val count = ChanceManager.getChanceCount(this)
        // Any count of zero or below is shown as "0".
        tvCounter.text = if (count > 0) count.toString() else "0"
    }

    private fun initViews() {
        btnSelectImage = findViewById(R.id.btn_select_image)
        btnSettings = findViewById(R.id.btn_settings)
        btnLeftMenu = findViewById(R.id.btn_left_menu)
        tvCounter = findViewById(R.id.tv_counter)

        // 안내 텍스트 색상을 테마에 맞추어 반전 (다크: 흰색, 라이트: #0A36FF)
        val tvBatchHint = findViewById<android.widget.TextView>(R.id.tv_batch_hint)
        val isDark = com.example.myapplication.ThemeUtils.isDarkMode(this)
        // The safe call skips the recolour when the layout has no hint view.
        tvBatchHint?.setTextColor(if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
    }

    private fun setupClickListeners() {
        btnLeftMenu.setOnClickListener { finish() }
        btnSettings.setOnClickListener { view ->
            SettingsMenuPopupWindow(this, view).showAsDropDown(view, 0, 0)
        }
        btnSelectImage.setOnClickListener { checkAndRequestPermissions() }
    }

    /**
     * 选择器需要相册权限：Android 13 起为 READ_MEDIA_IMAGES，之前为 READ_EXTERNAL_STORAGE；授权后打开选择器。
     */
    private fun checkAndRequestPermissions() {
        // Android 13 and later use READ_MEDIA_IMAGES; earlier versions use READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            openImagePicker()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass call above.
        if (requestCode != PERMISSION_REQUEST_CODE) return
        // Only one permission is requested, so the first result decides; an empty array, as when
        // the request is interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImagePicker()
        } else {
            Toast.makeText(this, getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openImagePicker() {
        // The first callback receives one URI and the second a list; both end in
        // loadSelectedImages.
        ImagePickerBottomSheet({ uri ->
            // 단일 선택
            loadSelectedImages(listOf(uri))
        }, { uris ->
            loadSelectedImages(uris)
        }).show(supportFragmentManager, "ImagePickerBottomSheet")
    }

    private fun loadSelectedImages(uris: List<Uri>) {
        selectedImageUris.clear()
        selectedImageUris.addAll(uris)

        // 한 장이면 바로 포맷 선택, 여러 장이면 일괄 변환 확인
        if (uris.size == 1) {
            selectTargetFormatAndConvert(uris[0])
        } else {
            showBatchConvertDialog(uris)
        }
    }

    private fun detectImageFormat(uri: Uri): String {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            // inJustDecodeBounds makes decodeStream read only the header, filling outMimeType
            // without allocating pixels.
            val options = android.graphics.BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            android.graphics.BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            // A null or unlisted MIME type, such as image/gif, maps to the localized
            // unknown-format string, as does any exception while opening or decoding.
            when (options.outMimeType) {
                "image/png" -> "PNG"
                "image/jpeg" -> "JPG"
                "image/webp" -> "WEBP"
                else -> getString(R.string.unknown_format)
            }
        } catch (e: Exception) {
            getString(R.string.unknown_format)
        }
    }

    private fun showAdConfirmDialog(onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.watch_ad))
            .setMessage(getString(R.string.watch_ad_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ -> onConfirm() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun selectTargetFormatAndConvert(inputUri: Uri) {
        val formats = arrayOf("JPG", "PNG", "WEBP")
        // The index follows the order of formats, so 0 is JPG, 1 is PNG and anything else is WEBP;
        // it stays 0 if the user taps OK without choosing.
        var selectedIndex = 0

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_target_format))
            .setSingleChoiceItems(formats, selectedIndex) { _, which ->
                selectedIndex = which
            }
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                selectedFormat = when (selectedIndex) {
                    0 -> ImageFormatConverter.ImageFormat.JPG
                    1 -> ImageFormatConverter.ImageFormat.PNG
                    else -> ImageFormatConverter.ImageFormat.WEBP
                }
                // selectedFormat is assigned first because convertImage and saveToGallery read it.
                convertImage(inputUri)
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun showBatchConvertDialog(imageUris: List<Uri>) {
        // The count is passed as a format argument, e.g. 4 images gives the string with 4 filled
        // in.
        val message = getString(R.string.batch_convert_message, imageUris.size)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.batch_format_convert))
            .setMessage(message)
            .setPositiveButton(getString(R.string.confirm_convert)) { dialog, _ ->
                dialog.dismiss()
                selectTargetFormatForBatch(imageUris)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun selectTargetFormatForBatch(imageUris: List<Uri>) {
        val view = layoutInflater.inflate(R.layout.dialog_format_selection, null)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup)
        val radioJPG = view.findViewById<RadioButton>(R.id.radioJPG)
        val radioPNG = view.findViewById<RadioButton>(R.id.radioPNG)
        val radioWEBP = view.findViewById<RadioButton>(R.id.radioWEBP)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_target_format))
            .setView(view)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                selectedFormat = when (radioGroup.checkedRadioButtonId) {
                    R.id.radioJPG -> ImageFormatConverter.ImageFormat.JPG
                    R.id.radioPNG -> ImageFormatConverter.ImageFormat.PNG
                    R.id.radioWEBP -> ImageFormatConverter.ImageFormat.WEBP
                    else -> ImageFormatConverter.ImageFormat.JPG
                }
                batchConvertImages(imageUris)
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()
    }

    private fun batchConvertImages(imageUris: List<Uri>) {
        val totalImages = imageUris.size

        // 일괄 변환: 요청한 장 수만큼 미리 차감
        if (!com.example.myapplication.ChanceManager.consumeChance(this, "format_convert", totalImages)) {
            showNoChanceDialog(this)
            return
        }
        android.widget.Toast.makeText(this, getString(R.string.used_chance_count, totalImages), android.widget.Toast.LENGTH_SHORT).show()

        // The conversion loop runs off the main thread. Each URI is converted separately, and a
        // null result or a thrown exception counts as one failure without stopping the loop.
        Thread {
            var successCount = 0
            var failCount = 0

            for (uri in imageUris) {
                try {
                    // Quality is fixed at 90 for every image in the batch.
                    val outputFile = ImageFormatConverter.convertImage(
                        this,
                        uri,
                        selectedFormat,
                        90
                    )

                    if (outputFile != null) {
                        saveToGallery(outputFile)
                        successCount++
                    } else {
                        failCount++
                    }
                } catch (e: Exception) {
                    failCount++
                }
            }

            // Toasts must be shown on the UI thread. With 5 images, 3 saved and 2 failed gives the
            // partial-success message with 3 and 2; 0 successes, including an empty list, gives
            // the plain failure message.
            runOnUiThread {
                if (successCount > 0 && failCount == 0) {
                    android.widget.Toast.makeText(this, getString(R.string.convert_success_count, successCount), android.widget.Toast.LENGTH_LONG).show()
                } else if (successCount > 0 && failCount > 0) {
                    android.widget.Toast.makeText(this, getString(R.string.convert_partial_success, successCount, failCount), android.widget.Toast.LENGTH_LONG).show()
                } else {
                    android.widget.Toast.makeText(this, getString(R.string.convert_failed), android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun convertImage(inputUri: Uri) {
        // 1장 변환 시 횟수 차감
        if (!ChanceManager.consumeChance(this, "format_convert", 1)) {
            showNoChanceDialog(this)
            return
        }
        android.widget.Toast.makeText(this, getString(R.string.used_chance_count, 1), android.widget.Toast.LENGTH_SHORT).show()

        Thread {
            try {
                // As in the batch path, this runs on a background thread. Quality is 90, the same as
                // in the batch.
                val outputFile = ImageFormatConverter.convertImage(
                    this,
                    inputUri,
                    selectedFormat,
                    90
                )

                if (outputFile != null) {
                    saveToGallery(outputFile)
                    runOnUiThread { android.widget.Toast.makeText(this, getString(R.string.saved_to_gallery), android.widget.Toast.LENGTH_SHORT).show() }
                } else {
                    runOnUiThread { android.widget.Toast.makeText(this, getString(R.string.convert_failed), android.widget.Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // A null exception message is passed as an empty string, so the format argument is
                // never null.
                runOnUiThread { android.widget.Toast.makeText(this, getString(R.string.convert_failed_with_message, e.message ?: ""), android.widget.Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /**
     * Returns no status, and exceptions are printed and swallowed, so both callers count an image
     * as done once conversion produced a file.
     */
    private fun saveToGallery(file: File) {
        try {
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                // The when covers every ImageFormat value and needs no else; the type comes from
                // selectedFormat, not from the file's name or content.
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, when (selectedFormat) {
                    ImageFormatConverter.ImageFormat.JPG -> "image/jpeg"
                    ImageFormatConverter.ImageFormat.PNG -> "image/png"
                    ImageFormatConverter.ImageFormat.WEBP -> "image/webp"
                })

                val folder = android.os.Environment.DIRECTORY_PICTURES + "/" + getString(R.string.format_converter_folder_path)
                // RELATIVE_PATH exists only from Android 10, so older versions get MediaStore's
                // default location and drop the subfolder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, folder)
                }
            }

            // A null insert result returns without writing anything.
            val uri = contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: return

            val outputStream = contentResolver.openOutputStream(uri) ?: return

            // Both use blocks close their streams even when copyTo throws.
            outputStream.use { output ->
                FileInputStream(file).use { input ->
                    input.copyTo(output)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
