/*
 * Entry screen for quality compression: it shows the remaining chance count, asks for the
 * image-read permission suited to the Android version, and passes the chosen image URIs to
 * QualityCompressDetailActivity. Images reach openDetail along two paths, a single pick from the
 * ImagePickerBottomSheet callback, or a fragment result under "images_selected" carrying either
 * one URI or an array. The counter is refreshed in onCreate and again in each onResume, so chances
 * gained on ChanceAcquisitionActivity show up after returning.
 */
package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 质量压缩入口：选择图片后进入 QualityCompressDetailActivity（扣机会在详情页开始压缩时进行）。
 */
class QualityCompressActivity : BaseActivity() {

    private lateinit var tvCounter: TextView
    /**
     * The same code is checked in onRequestPermissionsResult to recognise this screen's request.
     */
    private val PERMISSION_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quality_compress)

        window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundColor)
        // Night mode is read from the configuration's uiMode bits and drives both the status bar
        // icons and the button and hint colours.
        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.decorView.systemUiVisibility = if (isNight) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val btnSettings = findViewById<ImageButton>(R.id.btn_settings)
        val btnLeftMenu = findViewById<Button>(R.id.btn_left_menu)
        val btnSelectImage = findViewById<Button>(R.id.btn_select_image)
        tvCounter = findViewById(R.id.tv_counter)

        btnSelectImage.setTextColor(if (isNight) Color.BLACK else ContextCompat.getColor(this, R.color.buttonTextColor))
        findViewById<TextView>(R.id.tv_batch_hint)?.setTextColor(if (isNight) Color.WHITE else Color.parseColor("#0A36FF"))
        updateCounterUI()
        tvCounter.setOnClickListener { startActivity(Intent(this, ChanceAcquisitionActivity::class.java)) }
        btnSettings.setOnClickListener { anchor -> SettingsMenuPopupWindow(this, anchor).showAsDropDown(anchor, 0, 0) }
        btnLeftMenu.setOnClickListener { finish() }
        btnSelectImage.setOnClickListener { checkAndRequestPermissions() }

        // 多选结果（选择器预览中确认）
        supportFragmentManager.setFragmentResultListener("images_selected", this) { _, bundle ->
            val single = bundle.getString("image_uri")
            val many = bundle.getStringArray("image_uris")
            // A single image_uri wins if both keys are present; a missing or empty image_uris
            // array opens nothing.
            when {
                single != null -> openDetail(listOf(Uri.parse(single)))
                many != null && many.isNotEmpty() -> openDetail(many.map { Uri.parse(it) })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateCounterUI()
    }

    private fun checkAndRequestPermissions() {
        // From Android 13 (TIRAMISU) the media permission READ_MEDIA_IMAGES replaces
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE)
        } else {
            openImagePicker()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so the first result decides; an empty result
            // array, as after an interrupted request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker()
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openImagePicker() {
        ImagePickerBottomSheet({ uri -> openDetail(listOf(uri)) })
            .show(supportFragmentManager, "ImagePickerBottomSheet")
    }

    private fun openDetail(uris: List<Uri>) {
        val intent = Intent(this, QualityCompressDetailActivity::class.java)
        // URIs travel as a String array under "image_uris" and the detail screen parses them back;
        // one URI still goes as a one-element array.
        intent.putExtra("image_uris", uris.map { it.toString() }.toTypedArray())
        startActivity(intent)
    }

    private fun updateCounterUI() {
        val count = ChanceManager.getChanceCount(this)
        // Any count of zero or below is shown as "0".
        tvCounter.text = if (count > 0) "$count" else "0"
    }
}
