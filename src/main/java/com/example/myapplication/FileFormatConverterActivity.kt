/*
 * Converts one picked file to another format and opens FileFormatConverterResultActivity with the
 * written output. onCreate reads a content URI from the intent, builds the screen in code, reads
 * the file's name and size from the content resolver, and offers target formats based on the
 * extension. Pressing convert calls ChanceManager.consumeChance and then starts a worker thread
 * that routes the job. Image-to-image, image-to-PDF, PPT/PPTX-to-PDF and PDF-to-image run in
 * native code. Spreadsheet-style text formats and DOCX text go to a hidden WebView running SheetJS
 * and return through the "Android" JavaScript bridge. The failure handlers hide the progress bar,
 * show the convert button again and call ChanceManager.refundChance with the arguments passed to
 * consumeChance.
 */
package com.example.myapplication

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipException

import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.sl.usermodel.PictureShape
import org.apache.poi.sl.usermodel.Slide
import org.apache.poi.sl.usermodel.SlideShow
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * File state (URI, name, size, extension) is set by loadFileInfo, and fileName can also change in
 * promptRename. The conversion threads read these fields and post every view change back through
 * runOnUiThread.
 */
class FileFormatConverterActivity : AppCompatActivity() {
	/**
	 * These views are created in buildUi and are lateinit, so any method that touches them must
	 * run after buildUi.
	 */
	private lateinit var tvPreviewLabel: TextView
	private lateinit var tvFileName: TextView
	private lateinit var tvOriginalFormat: TextView
	private lateinit var tvConvertedSizeLabel: TextView
	private lateinit var tvFileSize: TextView
	private lateinit var tvSelectFormatLabel: TextView
	private lateinit var llFormatOptions: LinearLayout
	private lateinit var btnConvert: Button
	private lateinit var progressConvert: ProgressBar

	/**
	 * Parsed from the "file_uri" string extra. When it is null, onCreate shows a toast and
	 * finishes before any view is built.
	 */
	private var fileUri: Uri? = null
	private var fileName: String = ""
	/**
	 * Upper-case extension taken from fileName, or "UNKNOWN" when the name has no extension.
	 */
	private var originalFormat: String = ""
	/**
	 * Size in bytes, taken from OpenableColumns.SIZE or counted by tryGuessSize. It stays 0 when
	 * both fail.
	 */
	private var fileSize: Long = 0
	/**
	 * Lowercase name of the chosen target format, empty until a format button is tapped.
	 * setupConvertButton refuses to start while it is empty.
	 */
	private var selectedFormat: String = ""
	private var converterWebView: WebView? = null
	/**
	 * Becomes true only in the bridge's onReady. Until then, setupConvertButton parks its script
	 * in pendingJs, which holds a single script: the last one stored.
	 */
	private var webViewReady: Boolean = false
	private var pendingJs: String? = null
	/**
	 * Keyed by lowercase format. initFormatSelection stores fileSize for each target and
	 * updateFileSizeDisplay reads it back, so every target shows the original size.
	 */
	private val formatSizes = mutableMapOf<String, Long>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A missing extra or a null string both leave fileUri null through the safe call.
		fileUri = intent.getStringExtra("file_uri")?.let { Uri.parse(it) }
		if (fileUri == null) {
			Toast.makeText(this, getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show()
			finish(); return
		}
		// The order matters. buildUi creates the views that loadFileInfo fills, and
		// initFormatSelection needs the originalFormat that loadFileInfo sets.
		buildUi()
		loadFileInfo()
		initFormatSelection()
		setupConvertButton()
	}

	private fun buildUi() {
		// All dp sizes below are multiplied by this density. For example, 220dp at density 3.0
		// becomes a 660px square preview frame.
		val scale = resources.displayMetrics.density
		val isDarkMode = ThemeUtils.isDarkMode(this)
		val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
		val primaryColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
		window.statusBarColor = backgroundColor
		// In light mode the light-status-bar flag asks for dark icons on the white bar; 0 clears
		// it in dark mode.
		window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundColor(backgroundColor)
		}
		val scrollView = ScrollView(this)
		val container = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(0, 0, 0, (32 * scale).toInt())
		}

		val previewFrame = FrameLayout(this)
		// Rounded frame with a 5dp stroke in the primary colour. In dark mode it gets a white fill
		// so the black label stays readable.
		previewFrame.background = GradientDrawable().apply {
			setColor(if (isDarkMode) Color.WHITE else Color.TRANSPARENT)
			cornerRadius = 12f * scale
			setStroke((5 * scale).toInt(), primaryColor)
		}
		previewFrame.layoutParams = LinearLayout.LayoutParams(
			(220 * scale).toInt(),
			(220 * scale).toInt()
		).apply {
			gravity = Gravity.CENTER_HORIZONTAL
			topMargin = (64 * scale).toInt()
		}
		previewFrame.setPadding((6*scale).toInt(), (6*scale).toInt(), (6*scale).toInt(), (6*scale).toInt())

		// Shows the big type label from mapExtToLabel, centred over the whole frame.
		tvPreviewLabel = TextView(this).apply {
			layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
			gravity = Gravity.CENTER
			textSize = 48f
			setTypeface(null, Typeface.BOLD)
			setTextColor(if (isDarkMode) Color.BLACK else Color.parseColor("#0A36FF"))
		}
		previewFrame.addView(tvPreviewLabel)

		tvFileName = TextView(this).apply {
			setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))
			textSize = 18f
			setTypeface(null, Typeface.BOLD)
			setPadding(0, (16 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
			// Tapping the name opens the rename dialog. Only the part before the extension can be
			// edited there.
			setOnClickListener { promptRename() }
		}

		val tvOriginalLabel = TextView(this).apply {
			text = getString(R.string.original_format_label)
			setTextColor(if (isDarkMode) Color.parseColor("#CCCCCC") else Color.parseColor("#666666"))
			textSize = 16f
			setPadding(0, (16 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
		}
		tvOriginalFormat = TextView(this).apply {
			setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))
			textSize = 18f
			setTypeface(null, Typeface.BOLD)
			setPadding(0, (4 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
		}

		tvConvertedSizeLabel = TextView(this).apply {
			text = getString(R.string.converted_size_label)
			setTextColor(if (isDarkMode) Color.parseColor("#CCCCCC") else Color.parseColor("#666666"))
			textSize = 16f
			setPadding(0, (16 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
		}

		tvFileSize = TextView(this).apply {
			setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))
			textSize = 24f
			setTypeface(null, Typeface.BOLD)
			setPadding(0, (4 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
		}

		tvSelectFormatLabel = TextView(this).apply {
			text = getString(R.string.select_format_to_convert)
			setTextColor(if (isDarkMode) Color.parseColor("#CCCCCC") else Color.parseColor("#666666"))
			textSize = 16f
			setPadding(0, (24 * scale).toInt(), 0, 0)
			gravity = Gravity.CENTER
		}

		llFormatOptions = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER
			setPadding((32 * scale).toInt(), (16 * scale).toInt(), (32 * scale).toInt(), 0)
		}

		val constraintLayout = ConstraintLayout(this).apply {
			layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			).apply {
				topMargin = (32 * scale).toInt()
			}
		}

		// btnConvert and progressConvert get identical constraints and so overlap in one spot. The
		// code swaps their visibility to show one or the other.
		btnConvert = Button(this).apply {
			id = View.generateViewId()
			text = getString(R.string.convert_now)
			textSize = 28f
			typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
			setTextColor(if (isDarkMode) Color.BLACK else Color.WHITE)
			background = ContextCompat.getDrawable(this@FileFormatConverterActivity, R.drawable.bg_button_large_round)
			layoutParams = ConstraintLayout.LayoutParams(
				0,
				(60 * scale).toInt()
			).apply {
				// A width of 0 with a percent of 0.7 makes the view 70% of the parent's width,
				// centred by the start and end constraints.
				matchConstraintPercentWidth = 0.7f
				topToTop = ConstraintLayout.LayoutParams.PARENT_ID
				startToStart = ConstraintLayout.LayoutParams.PARENT_ID
				endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
			}
		}

		// Horizontal bar on a 0–100 scale. The conversion methods step it through fixed values
		// such as 10, 30, 50, 70, 90 and 100.
		progressConvert = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
			id = View.generateViewId()
			visibility = View.GONE
			max = 100
			progress = 0
			progressTintList = ColorStateList.valueOf(primaryColor)
			progressBackgroundTintList = ColorStateList.valueOf(primaryColor)
			progressTintMode = PorterDuff.Mode.SRC_ATOP
			progressBackgroundTintMode = PorterDuff.Mode.SRC_ATOP
			layoutParams = ConstraintLayout.LayoutParams(
				0,
				(60 * scale).toInt()
			).apply {
				matchConstraintPercentWidth = 0.7f
				topToTop = ConstraintLayout.LayoutParams.PARENT_ID
				startToStart = ConstraintLayout.LayoutParams.PARENT_ID
				endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
			}
		}

		constraintLayout.addView(btnConvert)
		constraintLayout.addView(progressConvert)

		container.addView(previewFrame)
		container.addView(tvFileName)
		container.addView(tvOriginalLabel)
		container.addView(tvOriginalFormat)
		container.addView(tvConvertedSizeLabel)
		container.addView(tvFileSize)
		container.addView(tvSelectFormatLabel)
		container.addView(llFormatOptions)
		container.addView(constraintLayout)
		scrollView.addView(container)
		root.addView(scrollView)
		// The WebView is created only after setContentView, because it is attached to the decor
		// view of the window that now exists.
		setContentView(root)

		// Hidden WebView for SheetJS conversions
		setupConverterWebView()
	}

	/**
	 * Builds the hidden WebView that hosts SheetJS and wires its JavaScript bridge. The bridge
	 * callbacks are the only way results from the WebView path get back to the activity.
	 */
	private fun setupConverterWebView() {
		converterWebView = WebView(this).apply {
			settings.javaScriptEnabled = true
			settings.domStorageEnabled = true
			visibility = View.GONE
			// Exposed to the page as window.Android. Methods marked @JavascriptInterface are
			// called on a WebView background thread, not the main thread, so UI work inside them
			// goes through runOnUiThread.
			addJavascriptInterface(object {
				// onReady is called by the page on DOMContentLoaded. It flips webViewReady on the
				// UI thread and runs any script that was parked before the page finished loading.
				@JavascriptInterface
				fun onReady() = runOnUiThread { webViewReady = true; pendingJs?.let { converterWebView?.evaluateJavascript(it, null) }; pendingJs = null }
				// onResult decodes and writes the file on the bridge thread itself. Only the UI
				// part of saveConvertedResult is posted to the main thread.
				@JavascriptInterface
				fun onResult(base64: String, mime: String, outName: String) {
					saveConvertedResult(base64, mime, outName)
				}
				// onError covers both unsupported input/output formats and any exception thrown
				// inside doConvert.
				@JavascriptInterface
				fun onError(msg: String) {
					runOnUiThread {
						// Same refund arguments as consumeChance in setupConvertButton. The
						// broadcast lets other screens refresh the remaining count.
						ChanceManager.refundChance(this@FileFormatConverterActivity, "file_format_convert", 2, 1)
						sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
						progressConvert.visibility = View.GONE
						btnConvert.visibility = View.VISIBLE
						Toast.makeText(this@FileFormatConverterActivity, getString(R.string.convert_failed_with_message, msg), Toast.LENGTH_LONG).show()
					}
				}
			}, "Android")
		}
		// doConvert decodes the base64 input and builds a workbook: xlsx is read as bytes, csv
		// lines are split on commas, txt lines are split on tabs, and json is treated as an array
		// or a single object. It then exports the first sheet. For example, the csv text
		// "a,b\n1,2" becomes rows [a,b] and [1,2]. Quoted commas are not treated specially.
		val html = """
            <html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1" />
            <script src="https://cdn.sheetjs.com/xlsx-latest/package/dist/xlsx.full.min.js"></script>
            <script>
            function b64ToU8(b64){const bin=atob(b64);const u8=new Uint8Array(bin.length);for(let i=0;i<bin.length;i++)u8[i]=bin.charCodeAt(i);return u8;}
            function u8ToB64(u8){let s='';for(let i=0;i<u8.length;i++) s+=String.fromCharCode(u8[i]);return btoa(s);}
            function b64ToText(b64){return new TextDecoder().decode(b64ToU8(b64));}
            function textToB64(text){return u8ToB64(new TextEncoder().encode(text));}
            function csvToWB(csv){const ws=XLSX.utils.aoa_to_sheet(csv.split(/\r?\n/).map(r=>r.split(',')));const wb=XLSX.utils.book_new();XLSX.utils.book_append_sheet(wb,ws,'Sheet1');return wb;}
            function txtToWB(txt){const ws=XLSX.utils.aoa_to_sheet(txt.split(/\r?\n/).map(line=>line.split('\t')));const wb=XLSX.utils.book_new();XLSX.utils.book_append_sheet(wb,ws,'Sheet1');return wb;}
            function jsonToWB(json){const data=JSON.parse(json);const ws=XLSX.utils.json_to_sheet(Array.isArray(data)?data:[data]);const wb=XLSX.utils.book_new();XLSX.utils.book_append_sheet(wb,ws,'Sheet1');return wb;}
            function wbToCSV(wb){return XLSX.utils.sheet_to_csv(wb.Sheets[wb.SheetNames[0]]);}
            function wbToTXT(wb){const rows=XLSX.utils.sheet_to_json(wb.Sheets[wb.SheetNames[0]],{header:1});return rows.map(r=>r.join('\t')).join('\n');}
            function wbToJSON(wb){const data=XLSX.utils.sheet_to_json(wb.Sheets[wb.SheetNames[0]]);return JSON.stringify(data);}
            function doConvert(b64,inExt,outExt){try{
                inExt=(inExt||'').toLowerCase(); outExt=(outExt||'').toLowerCase();
                let wb=null;
                if(inExt==='xlsx'){ wb=XLSX.read(b64ToU8(b64),{type:'array'}); }
                else if(inExt==='csv'){ wb=csvToWB(b64ToText(b64)); }
                else if(inExt==='json'){ wb=jsonToWB(b64ToText(b64)); }
                else if(inExt==='txt'){ wb=txtToWB(b64ToText(b64)); }
                else { Android.onError('不支持的输入格式:'+inExt); return; }
                let mime='application/octet-stream', outName='converted.'+outExt;
                if(outExt==='xlsx'){ const out=XLSX.write(wb,{type:'array',bookType:'xlsx'}); mime='application/vnd.openxmlformats-officedocument.spreadsheetml.sheet'; Android.onResult(u8ToB64(new Uint8Array(out)), mime, outName); return; }
                if(outExt==='csv'){ const csv=wbToCSV(wb); mime='text/csv'; Android.onResult(textToB64(csv), mime, outName); return; }
                if(outExt==='json'){ const json=wbToJSON(wb); mime='application/json'; Android.onResult(textToB64(json), mime, outName); return; }
                if(outExt==='txt'){ const txt=wbToTXT(wb); mime='text/plain'; Android.onResult(textToB64(txt), mime, outName); return; }
                Android.onError('不支持的输出格式:'+outExt);
            }catch(e){ Android.onError((e&&e.message)?e.message:String(e)); }
            }
            document.addEventListener('DOMContentLoaded',()=>{ if(window.Android&&Android.onReady) Android.onReady(); });
            </script></head><body></body></html>
        """
		// The https base URL gives the page a web origin. The SheetJS script tag loads from the
		// network, so the WebView path needs connectivity before onReady can fire.
		converterWebView?.loadDataWithBaseURL("https://sheetjs.com/", html, "text/html", "utf-8", null)
		// Added at 1x1 px while GONE, so it sits in the window's view hierarchy without taking
		// visible space.
		window.decorView.let { if (it is ViewGroup) it.addView(converterWebView, ViewGroup.LayoutParams(1, 1)) }
	}

	/**
	 * Called from the bridge thread with the converted bytes as base64. The extension of the saved
	 * file comes from selectedFormat; the page's mime and outName arguments are not used here.
	 */
	private fun saveConvertedResult(base64: String, mime: String, outName: String) {
		try {
			val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
			// Millisecond timestamps keep names distinct, for example file_conv_1712345678901.xlsx
			// under the app's external files directory.
			val outFile = File(getExternalFilesDir(null), "file_conv_${System.currentTimeMillis()}.$selectedFormat")
			FileOutputStream(outFile).use { it.write(bytes) }
			runOnUiThread {
				progressConvert.visibility = View.GONE
				btnConvert.visibility = View.VISIBLE
				val intent = android.content.Intent(this, FileFormatConverterResultActivity::class.java).apply {
					putExtra("converted_file_path", outFile.absolutePath)
					putExtra("original_file_name", fileName)
					// 保持原文件名，只改变扩展名
					val originalNameWithoutExt = fileName.substringBeforeLast('.', fileName)
					putExtra("converted_file_name", "$originalNameWithoutExt.${selectedFormat}")
					// File.length is a Long but is passed as an Int extra, so the result screen
					// has to read it with getIntExtra.
					putExtra("converted_file_size", outFile.length().toInt())
					putExtra("file_uri", fileUri?.toString())
				}
				startActivity(intent)
			}
		} catch (e: Exception) {
			runOnUiThread {
				ChanceManager.refundChance(this, "file_format_convert", 2, 1)
				sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
				progressConvert.visibility = View.GONE
				btnConvert.visibility = View.VISIBLE
				Toast.makeText(this, getString(R.string.save_failed_message, (e.message ?: "")), Toast.LENGTH_LONG).show()
			}
		}
	}

	/**
	 * Reads the display name and size of the URI, fills the header views, and derives
	 * originalFormat, which initFormatSelection later uses to choose the target list.
	 */
	private fun loadFileInfo() {
		val uri = fileUri ?: return
		
		val unknownFileName = "未知文件"
		
		var name = ""
		var sizeLong = 0L

		// 使用 use 确保游标正确关闭
		contentResolver.query(uri, null, null, null, null)?.use {
			if (it.moveToFirst()) {
				val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
				val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
				// A missing name column yields "", which the next check turns into
				// unknownFileName. A null value in a present column gets unknownFileName directly.
				name = if (nameIndex >= 0) it.getString(nameIndex) ?: unknownFileName else ""
				sizeLong = if (sizeIndex >= 0) it.getLong(sizeIndex) else 0L
			}
		}

		// 确保文件名不为空
		name = if (name.isNotEmpty()) name else unknownFileName
		// A size of 0 can mean the column is missing, the value is unknown, or the file is really
		// empty. In each case the stream is read fully to count bytes.
		if (sizeLong == 0L) {
			sizeLong = tryGuessSize(uri)
		}

		fileName = name
		fileSize = sizeLong
		// "Photo.JPG" gives "JPG", "archive.tar.gz" gives "GZ", and "README" gives "", which
		// becomes "UNKNOWN". "UNKNOWN" matches no case in initFormatSelection, so no buttons are
		// offered.
		originalFormat = fileName.substringAfterLast('.', "").uppercase().ifEmpty { "UNKNOWN" }

		tvFileName.text = fileName
		tvOriginalFormat.text = originalFormat
		tvFileSize.text = formatFileSize(fileSize)
		tvPreviewLabel.text = mapExtToLabel(originalFormat)
	}

	/**
	 * Counts bytes by reading the whole stream in 8 KiB chunks. For example, 20,000 bytes arrive
	 * as 8192 + 8192 + 3616. A null stream or any exception returns 0.
	 */
	private fun tryGuessSize(uri: Uri): Long {
		return try {
			contentResolver.openInputStream(uri)?.use { input ->
				var total = 0L
				val buf = ByteArray(8192)
				while (true) {
					val n = input.read(buf)
					if (n == -1) break
					total += n
				}
				total
			} ?: 0L
		} catch (_: Exception) { 0L }
	}

	/**
	 * Builds one button per allowed target for the current originalFormat. An extension outside
	 * the when list gives an empty list, and the user only ever sees the please-select-format
	 * toast.
	 */
	private fun initFormatSelection() {
		// 清除现有格式选项
		llFormatOptions.removeAllViews()
		
		val scale = resources.displayMetrics.density
		val isDarkMode = ThemeUtils.isDarkMode(this)

		// 颜色定义
		val primaryColor = Color.parseColor("#0A36FF")

		// 基于原始格式类型决定可转换的目标格式
		val supportedFormats = when (originalFormat.lowercase()) {
			// 图片格式转换
			"jpg", "jpeg" -> listOf("PNG", "WEBP", "PDF")
			"png" -> listOf("JPG", "WEBP", "PDF")
			"webp" -> listOf("JPG", "PNG", "PDF")
			// 文档格式转换
			"pdf" -> listOf("JPG", "PNG") // PDF 可以转换为图片
			"docx" -> listOf("TXT", "JSON")
			"pptx" -> listOf("PDF")
			"ppt" -> listOf("PDF")
			// 表格格式转换
			"xlsx" -> listOf("CSV", "JSON", "TXT")
			"csv" -> listOf("XLSX", "JSON", "TXT")
			"json" -> listOf("XLSX", "CSV", "TXT")
			"txt" -> listOf("XLSX", "CSV", "JSON")
			// 默认情况
			else -> emptyList()
		}

		// Buttons after the first get a 12dp top margin, so a three-format list is three 60dp
		// buttons with 12dp gaps between them.
		supportedFormats.forEachIndexed { index, format ->
			val formatBtn = Button(this).apply {
				// The size label uses the original fileSize for every target, because no
				// per-format estimate is computed.
				text = "$format (${formatFileSize(fileSize)})"
				textSize = 16f
				setTypeface(null, Typeface.BOLD)
				val btnHeight = (60 * scale).toInt()
				val layoutParams = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					btnHeight
				)
				if (index > 0) {
					layoutParams.topMargin = (12 * scale).toInt()
				}
				this.layoutParams = layoutParams
				
				val buttonBackground = GradientDrawable().apply {
					shape = GradientDrawable.RECTANGLE
					cornerRadius = 12f * scale
					// 默认未选状态
					if (isDarkMode) {
						setColor(Color.parseColor("#2A2A2A"))
						setStroke((2 * scale).toInt(), Color.WHITE)
					} else {
						setColor(Color.parseColor("#F5F5F5"))
						setStroke((2 * scale).toInt(), primaryColor)
					}
				}
				background = buttonBackground
				// 初始按钮颜色，整体 UI 完成后由 updateFormatSelectionUI 统一刷新
				setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
				
				// 移除默认的状态列表动画
				stateListAnimator = null
				
				// The tag keeps the upper-case format name. updateFormatSelectionUI reads it back
				// to decide which button is selected.
				tag = format
				setOnClickListener {
					// Stored in lowercase, so it matches formatSizes keys and the extension
					// comparisons made in setupConvertButton and the workers.
					selectedFormat = format.lowercase()
					// 更新格式选择状态
					updateFormatSelectionUI()
					// 根据选中格式更新上方文件大小显示
					updateFileSizeDisplay()
				}
			}
			// formatSizes is filled here for each button, so updateFileSizeDisplay always finds an
			// entry for a tapped format.
			llFormatOptions.addView(formatBtn)
			// 记录各格式的显示大小
			formatSizes[format.lowercase()] = fileSize // 初始为原始文件大小
		}

		// 一次性刷新选中效果
		updateFormatSelectionUI()
	}

	/**
	 * Restyles every button on each call, with a fresh drawable and text colour chosen by
	 * comparing the button's tag with selectedFormat. Children without a String tag are skipped.
	 */
	private fun updateFormatSelectionUI() {
		val scale = resources.displayMetrics.density
		val isDarkMode = ThemeUtils.isDarkMode(this)
		// 颜色定义
		val primaryColor = Color.parseColor("#0A36FF")

		// 统一刷新：遍历所有按钮，跟随选中状态更新背景/描边/文字颜色
		for (i in 0 until llFormatOptions.childCount) {
			val child = llFormatOptions.getChildAt(i)
			if (child is Button) {
				// 读取按钮对应的格式（在 initFormatSelection 中设置过 tag）
				val formatTag = child.tag as? String ?: continue
				// The tag is lowercased before comparing because selectedFormat is stored in
				// lowercase while tags are upper-case.
				val isSelected = formatTag.lowercase() == selectedFormat
				
				val buttonBackground = GradientDrawable().apply {
					shape = GradientDrawable.RECTANGLE
					cornerRadius = 12f * scale
					if (isSelected) {
						if (isDarkMode) {
							setColor(Color.WHITE)
							setStroke((2 * scale).toInt(), Color.WHITE)
						} else {
							setColor(primaryColor)
							setStroke((2 * scale).toInt(), primaryColor)
						}
					} else {
						// 未选
						if (isDarkMode) {
							// 深色模式未选：深灰背景，白描边，白字
							setColor(Color.parseColor("#2A2A2A"))
							setStroke((2 * scale).toInt(), Color.WHITE)
						} else {
							// 浅色模式未选：浅灰背景，蓝描边，黑字
							setColor(Color.parseColor("#F5F5F5"))
							setStroke((2 * scale).toInt(), primaryColor)
						}
					}
				}
				// A new GradientDrawable is assigned each time instead of mutating the shared one,
				// so buttons never share one background instance.
				child.background = buttonBackground
				// 按钮文字颜色：
				// 浅色模式：选中白字；未选黑字
				// 深色模式：选中黑字；未选白字
				val targetTextColor = if (isSelected) {
					if (isDarkMode) Color.BLACK else Color.WHITE
				} else {
					if (isDarkMode) Color.WHITE else Color.BLACK
				}
				(child as? Button)?.setTextColor(targetTextColor)
			}
		}
	}

	/**
	 * Falls back to fileSize when nothing is selected or the key is missing from formatSizes.
	 */
	private fun updateFileSizeDisplay() {
		// 根据当前选中的格式更新文件大小显示
		val displaySize = if (selectedFormat.isNotEmpty()) {
			formatSizes[selectedFormat] ?: fileSize
		} else {
			fileSize
		}
		tvFileSize.text = formatFileSize(displaySize)
	}

	/**
	 * The checks run in order: a format is chosen, the format differs from the source, and a
	 * chance is available. Only after consumeChance succeeds are the button and progress bar
	 * swapped and the worker started.
	 */
	private fun setupConvertButton() {
		btnConvert.setOnClickListener {
			if (selectedFormat.isEmpty()) {
				Toast.makeText(this, getString(R.string.please_select_format), Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}
			
			// 检查是否选择了相同格式
			val selectedFormatUpper = selectedFormat.uppercase()
			val originalFormatUpper = originalFormat.uppercase()
			// The comparison is on upper-case names only, so "JPEG" and "JPG" count as different
			// formats here.
			if (selectedFormatUpper == originalFormatUpper) {
				Toast.makeText(this, getString(R.string.same_format_no_convert), Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}
			
            // 检查是否有体验次数
            if (!ChanceManager.consumeChance(this, "file_format_convert", 2, 1)) {
                // 没有体验次数，提示用户
                showNoChanceDialog(this)
                return@setOnClickListener
            }
            // 实时更新提示次数
            sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
			
			// A chance has been consumed by this point. Each exit below that does not reach a
			// result file goes through a handler that calls refundChance.
			btnConvert.visibility = View.GONE
			progressConvert.visibility = View.VISIBLE
			progressConvert.progress = 10
			
			// fileUri was checked in onCreate, but this branch still restores the UI and refunds
			// if it is null.
			val uri = fileUri ?: run {
                ChanceManager.refundChance(this, "file_format_convert", 2, 1)
                sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
                progressConvert.visibility = View.GONE
                btnConvert.visibility = View.VISIBLE
				Toast.makeText(this, getString(R.string.file_invalid), Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}
			
			// The worker runs the native converters, which start their own threads, or prepares
			// the base64 payload for the WebView. The order of checks below decides the route.
			Thread {
				try {
					val inputExt = originalFormat.lowercase()
					val outputExt = selectedFormat.lowercase()
					
					// 支持本地转换的图片格式
					val imageFormats = listOf("jpg", "jpeg", "png", "webp")
					
					// jpg, jpeg, png and webp convert among themselves through Bitmap compression,
					// without the WebView.
					if (inputExt in imageFormats && outputExt in imageFormats) {
						// 图片格式转换（JPG/PNG/WEBP之间）
						convertImageFormat(uri, outputExt)
						return@Thread
					}
					
					// 图片转 PDF
					if (inputExt in imageFormats && outputExt == "pdf") {
						convertImageToPdf(uri)
						return@Thread
					}
					
					// PPT/PPTX 转 PDF
					if ((inputExt == "ppt" || inputExt == "pptx") && outputExt == "pdf") {
						// inputExt is passed along so the converter can choose the XML (pptx) or
						// binary (ppt) parser.
						convertPptToPdf(uri, inputExt)
						return@Thread
					}
					
					// PDF 转图片
					if (inputExt == "pdf" && (outputExt == "jpg" || outputExt == "jpeg" || outputExt == "png")) {
						// Only jpg, jpeg and png are handled for PDF input; the pdf button list
						// offers JPG and PNG.
						convertPdfToImage(uri, outputExt)
						return@Thread
					}
					
					// 其他格式使用 WebView + SheetJS；DOCX 先取出正文，按 TXT 转换
					val bytes = contentResolver.openInputStream(uri)?.use { if (inputExt == "docx") XWPFWordExtractor(XWPFDocument(it)).use { doc -> doc.text.toByteArray() } else it.readBytes() } ?: ByteArray(0)
					// NO_WRAP output holds only letters, digits, '+', '/' and '=', with no quotes
					// or newlines, so it fits inside the single-quoted JS string built next.
					val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
					runOnUiThread {
						// For example, report.docx to json produces
						// doConvert('<base64>','txt','json'). The page reports back through
						// onResult or onError.
						val js = "doConvert('${b64}','${if (inputExt == "docx") "txt" else inputExt}','$outputExt')"
						// If onReady has not fired yet, the script is stored and onReady runs it.
						// Otherwise it runs at once.
						if (!webViewReady) {
							// 页面就绪（onReady）时再执行
							pendingJs = js
						} else {
							converterWebView?.evaluateJavascript(js, null)
						}
					}
				} catch (e: Exception) {
					// Catches read and docx-extraction failures on the worker and restores the UI
					// on the main thread.
					runOnUiThread {
                        ChanceManager.refundChance(this, "file_format_convert", 2, 1)
                        sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
                        progressConvert.visibility = View.GONE
                        btnConvert.visibility = View.VISIBLE
						Toast.makeText(this, getString(R.string.read_failed, (e.message ?: "")), Toast.LENGTH_LONG).show()
					}
				}
			}.start()
		}
	}

	/**
	 * Splits at the last dot. "report.final.pdf" gives base "report.final" and ext ".pdf", while
	 * ".bashrc" has its dot at index 0, so the whole name is the base and ext is empty.
	 */
	private fun promptRename() {
		val dotIndex = fileName.lastIndexOf('.')
		val base = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
		val ext = if (dotIndex > 0) fileName.substring(dotIndex) else ""
		val input = EditText(this).apply {
			setText(base)
			selectAll()
		}
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.rename_title))
			.setView(input)
			.setMessage(getString(R.string.extension_cannot_modify, ext))
			.setPositiveButton(getString(R.string.ok)) { _, _ ->
				val newBase = input.text.toString().trim()
				// Blank input after trimming is ignored, and the extension is re-appended
				// unchanged. originalFormat therefore stays the same, and the two views are simply
				// re-set from it.
				if (newBase.isNotEmpty()) {
					fileName = newBase + ext
					tvFileName.text = fileName
					// 同步更新预览标签与原始格式显示
					tvOriginalFormat.text = originalFormat
					tvPreviewLabel.text = mapExtToLabel(originalFormat)
				}
			}
			.setNegativeButton("取消", null)
			.show()
	}

	/**
	 * Builds a dialog that calls onConfirm only from the positive button. The negative button just
	 * dismisses it.
	 */
	private fun showAdConfirmDialog(onConfirm: () -> Unit) {
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.watch_ad))
			.setMessage(getString(R.string.watch_ad_message))
			.setPositiveButton(getString(R.string.ok)) { _, _ -> onConfirm() }
			.setNegativeButton(getString(R.string.cancel), null)
			.show()
	}

	/**
	 * Anything above 1 MiB is shown in MB with one decimal, otherwise whole KB (integer division).
	 * 1,572,864 bytes shows "1.5MB", exactly 1,048,576 shows "1024KB", and 900 bytes shows "0KB".
	 * String.format uses the default locale's decimal separator.
	 */
	private fun formatFileSize(size: Long): String = when {
		size > 1024L * 1024L -> String.format("%.1fMB", size / 1024f / 1024f)
		else -> String.format("%dKB", size / 1024)
	}

	/**
	 * Accepts the extension in any case. Anything outside the list, including "UNKNOWN", shows
	 * "FILE".
	 */
	private fun mapExtToLabel(extUpper: String): String = when (extUpper.lowercase()) {
		"jpg", "jpeg" -> "JPG"
		"png" -> "PNG"
		"webp" -> "WEBP"
		"pdf" -> "PDF"
		"doc", "docx" -> "WORD"
		"xlsx", "xls" -> "EXCEL"
		"pptx" -> "PPTX"
		"ppt" -> "PPT"
		"txt" -> "TXT"
		"zip" -> "ZIP"
		"rar" -> "RAR"
		"7z" -> "7Z"
		"apk" -> "APK"
		else -> "FILE"
	}

	/**
	 * 将图片转换为 PDF（单页）
	 */
	private fun convertImageToPdf(uri: Uri) {
		// Runs on its own thread, started from the dispatch worker, and writes a single-page PDF
		// whose page matches the image's aspect ratio within A4 bounds.
		val activity = this
		Thread {
			// Kept outside the try block so the finally block can release whatever is still open
			// if any step throws.
			var pdfDocument: PdfDocument? = null
			var bitmap: Bitmap? = null
			try {
				runOnUiThread { progressConvert.progress = 10 }
				
				// 读取图片
				val inputStream = contentResolver.openInputStream(uri) ?: throw Exception("无法读取输入文件")
				runOnUiThread { progressConvert.progress = 30 }
				
				// decodeStream returns null for data it cannot decode, which is handled explicitly
				// below.
				bitmap = BitmapFactory.decodeStream(inputStream)
				inputStream.close()
				
				if (bitmap == null) {
					Log.e("FileFormatConverter", "图片解码失败，bitmap 为 null")
					throw Exception("无法解码图片，请检查图片文件是否损坏")
				}
				
				Log.d("FileFormatConverter", "图片解码成功，尺寸: ${bitmap.width}x${bitmap.height}")
				runOnUiThread { progressConvert.progress = 50 }
				
				// 创建 PDF 文档
				val document = PdfDocument()
				pdfDocument = document
				
				val baseName = fileName.substringBeforeLast('.', fileName)
				val outFile = File(
					getExternalFilesDir(null),
					"file_conv_${System.currentTimeMillis()}.pdf"
				)
				
				// 计算适合的页面大小（以 A4 为上限）
				var pageWidth = 595 // A4 width in points
				var pageHeight = 842 // A4 height in points
				
				// 按图片宽高比收缩页面的一边
				val aspectRatio = bitmap.width.toFloat() / bitmap.height
				// Wide images keep the 595pt width and shrink the height, while tall images keep
				// the 842pt height and shrink the width. A 1000x500 image (ratio 2.0 > 0.707)
				// gives a 595x297 page, and a 500x1000 image gives 421x842.
				if (aspectRatio > 595f / 842f) {
					pageHeight = (595f / aspectRatio).toInt()
				} else {
					pageWidth = (842f * aspectRatio).toInt()
				}
				
				runOnUiThread { progressConvert.progress = 70 }
				
				try {
					// 创建页面
					val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
					val page = document.startPage(pageInfo)
					
					// 绘制图片到 PDF
					val canvas = page.canvas
					canvas.drawColor(Color.WHITE) // 白色背景
					
					// 绘制图片
					val destRect = Rect(0, 0, pageWidth, pageHeight)
					val paint = Paint().apply {
						isAntiAlias = true
						isFilterBitmap = true
					}
					// A null source rect draws the whole bitmap stretched into destRect. Because
					// the page already has the image's ratio, only integer rounding can distort
					// it.
					canvas.drawBitmap(bitmap, null, destRect, paint)
					
					document.finishPage(page)
					
					runOnUiThread { progressConvert.progress = 90 }
					
					// 保存 PDF
					FileOutputStream(outFile).use { out ->
						document.writeTo(out)
					}
					// The document is closed and the holder cleared, so the finally block does not
					// close it a second time.
					document.close()
					pdfDocument = null // 标记为已关闭
					
					// 释放 bitmap 资源
					bitmap.recycle()
					// Cleared after recycle, so the finally block will not recycle it again.
					bitmap = null
					
					Log.d("FileFormatConverter", "PDF 生成成功: ${outFile.absolutePath}")
					
					runOnUiThread {
						progressConvert.progress = 100
						progressConvert.visibility = View.GONE
						btnConvert.visibility = View.VISIBLE
						val intent = Intent(activity, FileFormatConverterResultActivity::class.java).apply {
							putExtra("converted_file_path", outFile.absolutePath)
							putExtra("original_file_name", fileName)
							putExtra("converted_file_name", "$baseName.pdf")
							putExtra("converted_file_size", outFile.length().toInt())
							putExtra("file_uri", uri.toString())
						}
						startActivity(intent)
					}
				} catch (e: Exception) {
					Log.e("FileFormatConverter", "PDF 操作失败", e)
					// Rethrown with a prefix so the outer catch handles the refund, UI reset and
					// toast in one place.
					throw Exception("PDF 操作失败: ${e.message}")
				}
			} catch (e: Exception) {
				Log.e("FileFormatConverter", "图片转 PDF 失败", e)
				runOnUiThread {
					ChanceManager.refundChance(this, "file_format_convert", 2, 1)
					sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					Toast.makeText(this, getString(R.string.convert_failed_with_message, (e.message ?: "")), Toast.LENGTH_LONG).show()
				}
			} finally {
				// Each release is wrapped separately, so a failure closing the document still lets
				// the bitmap be recycled.
				try {
					pdfDocument?.close()
				} catch (e: Exception) {
					Log.e("FileFormatConverter", "关闭 PdfDocument 失败", e)
				}
				try {
					bitmap?.recycle()
				} catch (e: Exception) {
					Log.e("FileFormatConverter", "回收 Bitmap 失败", e)
				}
			}
		}.start()
	}

	/**
	 * PDF 转图片（所有页面纵向拼接为一张长图）
	 */
	/** PDF 转图片失败（异常或内存不足）：退还次数并恢复按钮 */
	private fun pdfToImageFailed(e: Throwable) {
		// Takes a Throwable so convertPdfToImage can route both exceptions and OutOfMemoryError
		// here. It logs, refunds and restores the UI on the main thread.
		Log.e("FileFormatConverter", "PDF转图片失败", e)
		runOnUiThread {
			ChanceManager.refundChance(this, "file_format_convert", 2, 1)
			sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
			progressConvert.visibility = View.GONE
			btnConvert.visibility = View.VISIBLE
			Toast.makeText(this, getString(R.string.convert_failed_with_message, (e.message ?: "")), Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Renders every page at 2x and stacks them vertically into one long bitmap, with a gap between
	 * pages, then compresses it to PNG or JPEG.
	 */
	private fun convertPdfToImage(uri: Uri, outputFormat: String) {
		val activity = this
		Thread {
			var fileDescriptor: ParcelFileDescriptor? = null
			var pdfRenderer: PdfRenderer? = null
			
			try {
				runOnUiThread { progressConvert.progress = 10 }
				
				// PdfRenderer needs a seekable file descriptor, so the URI is opened as a
				// descriptor instead of a stream.
				val pfd = contentResolver.openFileDescriptor(uri, "r")
					?: throw Exception("无法打开 PDF 文件")
				fileDescriptor = pfd
				
				val renderer = PdfRenderer(pfd)
				pdfRenderer = renderer
				runOnUiThread { progressConvert.progress = 30 }
				
				val pageCount = renderer.pageCount
				// A document reporting no pages is an error, so the later size calculation never
				// sees pageCount 0.
				if (pageCount == 0) {
					throw Exception("PDF 文件为空")
				}
				
			// 获取第一页的尺寸来设置长图尺寸
			val firstPage = renderer.openPage(0)
			// Output size comes from page 0 only. A 612x792pt first page gives 1224x1584px, and
			// later pages are drawn into bitmaps of that same size.
			val scale = 2.0f
			val pageWidth = (firstPage.width * scale).toInt()
			val pageHeight = (firstPage.height * scale).toInt()
			firstPage.close()
			
			// 计算长图尺寸：宽度取第一页宽度，高度为所有页面高度之和（添加页间间隔）
			val pageSpace = 10
			val pageSpaceScaled = (pageSpace * scale).toInt()
			val totalWidth = pageWidth
			// Height is every page plus a 20px gap between neighbours. For three 1584px pages:
			// 1584*3 + 20*2 = 4792px.
			val totalHeight = (pageHeight * pageCount) + (pageSpaceScaled * (pageCount - 1))
			
			runOnUiThread { progressConvert.progress = 40 }
			
			// ARGB_8888 uses 4 bytes per pixel, so 1224x4792 needs about 23.5 MB. Long documents
			// can exhaust memory, which is caught as OutOfMemoryError below.
			val longBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
			longBitmap.eraseColor(Color.WHITE)
			
			var currentY = 0
			
			// 逐页渲染
			for (pageIndex in 0 until pageCount) {
				// Maps pages onto 40–90. With three pages the bar shows 40, 56 and 73 before the
				// final 90.
				runOnUiThread { progressConvert.progress = 40 + (pageIndex * 50 / pageCount) }
				
				val page = renderer.openPage(pageIndex)
				// Each page is rendered into a bitmap the size of the first page. Without a
				// transform, the page content is scaled to fill that bitmap.
				val bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)
				bitmap.eraseColor(Color.WHITE)
				
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
				page.close()
				
				// 将页面内容绘制到长图的对应位置
				val canvas = Canvas(longBitmap)
				// A new Canvas over the same long bitmap is made for each page; drawing at
				// currentY places the page below the previous one and its gap.
				canvas.drawBitmap(bitmap, 0f, currentY.toFloat(), null)
				
				// 更新下一页的Y坐标
				currentY += pageHeight + (if (pageIndex < pageCount - 1) pageSpaceScaled else 0)
				
				// The per-page bitmap is recycled right after it is copied, so only one page-sized
				// bitmap exists beside the long one.
				bitmap.recycle()
			}
				
				runOnUiThread { progressConvert.progress = 90 }
				
				// Any output other than png, including jpg and jpeg, is written as JPEG.
				val format = when (outputFormat.lowercase()) {
					"png" -> Bitmap.CompressFormat.PNG
					else -> Bitmap.CompressFormat.JPEG
				}
			// PNG is lossless and ignores quality; JPEG output uses 90.
			val quality = if (outputFormat.lowercase() == "png") 100 else 90
			
			val baseName = fileName.substringBeforeLast('.', fileName)
			val outFile = File(
				getExternalFilesDir(null),
				"file_conv_${System.currentTimeMillis()}.$outputFormat"
			)
				
			// 保存
			val out = FileOutputStream(outFile)
			// The long image is JPEG-compressed without an alpha step; its background was already
			// erased to white.
			longBitmap.compress(format, quality, out)
			out.close()
			
			longBitmap.recycle()
				
				runOnUiThread {
					progressConvert.progress = 100
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					
					// 跳转到结果页面
					val intent = Intent(activity, FileFormatConverterResultActivity::class.java).apply {
						putExtra("converted_file_path", outFile.absolutePath)
						putExtra("original_file_name", fileName)
						putExtra("converted_file_name", "$baseName.$outputFormat")
						putExtra("converted_file_size", outFile.length().toInt())
						putExtra("file_uri", uri.toString())
					}
					startActivity(intent)
				}
				
			} catch (e: Exception) {
				pdfToImageFailed(e)
			} catch (e: OutOfMemoryError) {
				pdfToImageFailed(e)
			} finally {
				// The renderer is closed before the descriptor it reads from.
				pdfRenderer?.close()
				try {
					fileDescriptor?.close()
				} catch (e: Exception) {
					Log.e("FileFormatConverter", "关闭文件描述符失败", e)
				}
			}
		}.start()
	}

	/**
	 * 将 PPT/PPTX 文件转换为 PDF
	 */
	private fun convertPptToPdf(uri: Uri, inputExt: String) {
		// Parses the slideshow with Apache POI and redraws each slide onto an A4 PdfDocument page.
		// Text runs and pictures are placed by their anchors; other shape kinds are not drawn.
		val activity = this
		Thread {
			// Typed as a star-projected SlideShow so the XML (pptx) and binary (ppt) objects can
			// share one holder for closing in finally.
			var slideshow: SlideShow<*, *>? = null
			var pdfDocument: PdfDocument? = null
			
			try {
				runOnUiThread { progressConvert.progress = 10 }
				
				// 打开PPT文件
				val pptStream = contentResolver.openInputStream(uri) ?: throw Exception("无法读取输入文件")
				runOnUiThread { progressConvert.progress = 20 }
				
				// 根据文件扩展名选择合适的解析方式
				val slides: List<Slide<*, *>> = when {
					// The pptx bytes are read fully because they are used twice: once for the
					// WpsPptxMediaCompat checks and again for parsing.
					inputExt == "pptx" -> {
						// 读取原始字节用于分析和解析
						val psBytes = pptStream.readBytes()
						pptStream.close()
						
						// 检测WPS生成或含不受支持媒体描述符的文件
						val isWpsFormat = WpsPptxMediaCompat.isWpsGenerated(psBytes)
						val hasDataDescriptor = WpsPptxMediaCompat.hasUnsupportedMediaDescriptors(psBytes)
						
						// 检查是否需要显示兼容性提示
						if (isWpsFormat || hasDataDescriptor) {
							// 显示确认提示对话框
							val dialogLatch = CountDownLatch(1)
							// Written on the UI thread and read here after await. CountDownLatch
							// makes writes before countDown visible after await returns.
							var shouldContinue = false
							
							// The dialog must be shown on the UI thread while this worker blocks
							// on the latch.
							runOnUiThread {
								AlertDialog.Builder(activity)
									.setTitle("文件兼容性提示")
									.setMessage("检测到此文件包含特殊媒体资源（WPS生成或特殊格式），转换时将仅保留文本和标准图片内容，音视频等特殊媒体将被跳过。")
									.setPositiveButton("继续转换") { _, _ ->
										shouldContinue = true
										dialogLatch.countDown()
									}
									.setNegativeButton("取消") { _, _ ->
										shouldContinue = false
										dialogLatch.countDown()
									}
									.setCancelable(false)
									.show()
							}
							
							// 等待用户选择（最多等待30秒）
							dialogLatch.await(30, TimeUnit.SECONDS)
							
							// If 30 seconds pass with no choice, await returns and shouldContinue
							// is still false, so the conversion is cancelled and refunded.
							if (!shouldContinue) {
								runOnUiThread {
									ChanceManager.refundChance(activity, "file_format_convert", 2, 1)
									sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
									progressConvert.visibility = View.GONE
									btnConvert.visibility = View.VISIBLE
									Toast.makeText(activity, "转换已取消", Toast.LENGTH_SHORT).show()
								}
								return@Thread
							}
						}
						
						// Files flagged by either check go straight to parsePptxWithMediaFilter.
						// Others try the standard OPCPackage route first and fall back to it on
						// any exception.
						val parseResult: XMLSlideShow? = if (isWpsFormat || hasDataDescriptor) {
							// 兼容模式：过滤媒体后解析
							WpsPptxMediaCompat.parsePptxWithMediaFilter(psBytes)
						} else {
							try {
								// 标准顺序：先打开OPCPackage，再创建XMLSlideShow
								val opcPackage = OPCPackage.open(ByteArrayInputStream(psBytes))
								// OPCPackage is opened from the in-memory bytes, because the
								// original stream is already closed.
								XMLSlideShow(opcPackage)
							} catch (e: Exception) {
								// 标准解析失败，使用兼容模式
								Log.w("FileFormatConverter", "标准方式失败，尝试兼容模式", e)
								WpsPptxMediaCompat.parsePptxWithMediaFilter(psBytes)
							}
						}
						// A null result from the compatibility parser becomes an exception,
						// handled by the outer catch.
						val result = parseResult ?: throw Exception("无法解析PPTX文件")
						slideshow = result
						
						// 安全访问slides，处理可能的媒体数据描述符错误
						val tempSlides: List<Slide<*, *>> = try {
							// Exceptions whose message mentions a data descriptor, media or an
							// unsupported feature, or which are a ZipException or
							// UnsupportedOperationException, are turned into an empty list. Any
							// other exception is rethrown.
							result.slides
						} catch (e: Exception) {
							// 如果是媒体相关错误，返回空列表继续
							if (e.message?.contains("data descriptor", ignoreCase = true) == true ||
							    e.message?.contains("media", ignoreCase = true) == true ||
							    e.message?.contains("Unsupported feature", ignoreCase = true) == true ||
							    e is ZipException ||
							    e is UnsupportedOperationException) {
								Log.w("FileFormatConverter", "访问slides时遇到媒体异常，尝试使用空列表继续", e)
								emptyList()
							} else {
								throw e // 其他异常直接抛出
							}
						}
						
						// 如果初次获取为空，尝试再次获取slides
						if (tempSlides.isEmpty()) {
							// An empty first result triggers one more read of result.slides. If
							// that read throws, the error is wrapped with a message.
							try {
								result.slides
							} catch (e: Exception) {
								Log.w("FileFormatConverter", "重新获取slides失败", e)
								throw Exception("无法获取PPTX幻灯片列表: ${e.message}", e)
							}
						} else {
							tempSlides
						}
					}
					else -> {
						// PPT格式使用HSLF
						val hslf = HSLFSlideShow(pptStream)
						// The binary ppt path stores the HSLF object for closing and uses its
						// slides without the media checks.
						slideshow = hslf
						hslf.slides
					}
				}
				
				// An empty list from either path stops the conversion before any PDF is created.
				if (slides.isEmpty()) {
					throw Exception("PPT 文件为空或无法解析")
				}
				
				runOnUiThread { progressConvert.progress = 40 }
				
				// 创建 PDF 文档
				val document = PdfDocument()
				pdfDocument = document
				
				val outFile = File(getExternalFilesDir(null), "file_conv_${System.currentTimeMillis()}.pdf")
				
				// Every slide is drawn on a portrait A4 page with a 50pt margin on each side,
				// leaving a 495x742 drawing area.
				val pageWidth = 595 // A4
				val pageHeight = 842 // A4
				val margin = 50
				
				// 转换每个幻灯片
				slides.forEachIndexed { index, slide ->
					runOnUiThread { progressConvert.progress = 40 + (index * 50 / slides.size) }
					
					// PDF page numbers start at 1.
					val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
					val page = document.startPage(pageInfo)
					val canvas = page.canvas
					canvas.drawColor(Color.WHITE)
					
					val paint = Paint().apply {
						color = Color.BLACK
						textSize = 16f
						isAntiAlias = true
					}
					
					// 提取幻灯片内容
					try {
					val shapes = slide.shapes
					// 通过反射读取数值属性，失败时返回 null
					fun numberOf(target: Any?, name: String): Double? = try { target?.javaClass?.getMethod(name)?.invoke(target) as? Double } catch (_: Exception) { null }
					// Reflection keeps these helpers independent of the concrete slide classes. A
					// missing method or a non-Double result gives null, and callers fall back to
					// defaults.
					fun anchorOf(target: Any): Any? = try { target.javaClass.getMethod("getAnchor").invoke(target) } catch (_: Exception) { null }
					// 幻灯片尺寸，取不到时使用 960x720
					val slideShow = slide.slideShow
					// When the page size or its dimensions cannot be read, 960x720 is used.
					val size = try { slideShow.javaClass.getMethod("getPageSize").invoke(slideShow) } catch (_: Exception) { null }
					val slideWidth = numberOf(size, "getWidth") ?: 960.0
					val slideHeight = numberOf(size, "getHeight") ?: 720.0
					// The smaller axis factor keeps the slide's proportions. For 960x720: scaleX =
					// 495/960 ≈ 0.516, scaleY = 742/720 ≈ 1.031, so scale ≈ 0.516.
					val scaleX = (pageWidth - 2 * margin) / slideWidth.toFloat()
					val scaleY = (pageHeight - 2 * margin) / slideHeight.toFloat()
					val scale = kotlin.math.min(scaleX, scaleY)
					// 按锚点纵坐标从上到下绘制
					val sorted = shapes.sortedBy { numberOf(anchorOf(it), "getY") ?: 0.0 }
					// Shapes are sorted by anchor Y, so drawing goes from the top of the slide
					// downward. Shapes without an anchor sort as Y = 0.
					for (shape in sorted) {
						try {
							val anchor = anchorOf(shape)
							// Slide coordinates are scaled and offset by the margin. A shape at
							// x=100 becomes about 100*0.516 + 50 ≈ 101.6pt.
							val px = ((numberOf(anchor, "getX") ?: 0.0) * scale + margin).toFloat()
							var py = ((numberOf(anchor, "getY") ?: 0.0) * scale + margin).toFloat()
							// A missing width falls back to the full slide width.
							val sw = ((numberOf(anchor, "getWidth") ?: slideWidth) * scale).toFloat()
							when (shape) {
								is PictureShape<*, *> -> {
									try {
										// pictureData errors whose message matches the media
										// keywords give null and the picture is skipped. Other
										// errors are rethrown to the surrounding catch, which logs
										// and skips it.
										val pd = try {
											shape.pictureData
										} catch (e: Exception) {
											// 跳过不支持的媒体数据，其他异常继续抛出
											if (e.message?.contains("data descriptor", ignoreCase = true) == true ||
											    e.message?.contains("media", ignoreCase = true) == true ||
											    e.message?.contains("Unsupported feature", ignoreCase = true) == true) {
												Log.w("FileFormatConverter", "跳过不支持的媒体元素", e)
												null
											} else {
												throw e
											}
										}
										if (pd != null) {
											try {
												val bytes = pd.data
												val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
												if (bmp != null) {
													// The picture width is capped by the shape width and
													// the space left before the right margin. Its height
													// keeps the bitmap ratio: an 800x600 image with maxW
													// 300 gets dh 225.
													val maxW = minOf(sw.toInt(), pageWidth - px.toInt() - margin)
													val dh = ((bmp.height * maxW).toFloat() / bmp.width).toInt()
													// The picture is drawn only if it fits fully inside
													// the top and bottom margins; otherwise it is
													// dropped, not clipped.
													if (dh + py < pageHeight - margin && py >= margin) {
														val scaled = Bitmap.createScaledBitmap(bmp, maxW, dh, true)
														canvas.drawBitmap(scaled, px, py, paint)
														scaled.recycle()
													}
													bmp.recycle()
												}
											} catch (e: Exception) {
												Log.w("FileFormatConverter", "无法读取图片数据，跳过", e)
											}
										}
									} catch (e: Exception) {
										Log.w("FileFormatConverter", "处理图片失败，跳过该图片", e)
									}
								}
								is TextShape<*, *> -> {
									// A run without a font size is drawn at 16pt times the slide
									// scale.
									val baseSize = 16f * scale
									var fontSize = baseSize
									shape.textParagraphs.forEach { p ->
										p.textRuns.forEach { r ->
											val rawText = r.rawText!!
											if (rawText.isNotBlank()) {
												val runFontSize = r.fontSize
												val segmentPaint = Paint(paint).apply {
													// The run size in points is scaled and kept at 10 or
													// more. With scale ≈ 0.516, 24pt becomes ≈ 12.4 and
													// 14pt (≈ 7.2) is raised to 10.
													textSize = if (runFontSize != null) (scale * runFontSize).toFloat().coerceAtLeast(10f) else baseSize
													// fontSize ends up holding the last drawn run's
													// size, which sets the paragraph gap below.
													fontSize = textSize
													color = Color.BLACK
													isFakeBoldText = r.isBold
												}
												// Lines wrap at the shape width or the space left to
												// the right margin, whichever is narrower.
												val wrapped = breakText(rawText, minOf(sw, (pageWidth - px - margin).toFloat()), segmentPaint)
												wrapped.forEach { line ->
													if (py < pageHeight - margin && py >= margin) {
														canvas.drawText(line, px, py, segmentPaint)
														// Lines are 1.3 times the text size apart. Lines
														// that fall below the bottom margin are neither
														// drawn nor advance py.
														py += segmentPaint.textSize * 1.3f
													}
												}
											}
										}
										// Adds half the last run's font size after each paragraph.
										py += fontSize * 0.5f
									}
								}
							}
						} catch (e: Exception) {
							Log.e("FileFormatConverter", "处理形状失败", e)
						}
					}
					} catch (e: Exception) {
						// If reading the shapes fails entirely, the page still gets a slide label
						// at the top-left margin instead of staying blank.
						Log.e("FileFormatConverter", "提取幻灯片内容失败", e)
						// 如果提取失败，至少添加页码
						canvas.drawText("幻灯片 ${index + 1}", margin.toFloat(), margin.toFloat(), paint)
					}
					
					// Every started page is finished, including fallback pages, so the PDF has one
					// page per slide.
					document.finishPage(page)
				}
				
				// For pptx the stream was already closed after readBytes; for ppt this is its
				// first close.
				pptStream.close()
				
				runOnUiThread { progressConvert.progress = 90 }
				
				// 保存 PDF
				FileOutputStream(outFile).use { out ->
					document.writeTo(out)
				}
				
				runOnUiThread {
					progressConvert.progress = 100
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					
					// 跳转到结果页面
					val intent = Intent(activity, FileFormatConverterResultActivity::class.java).apply {
						putExtra("converted_file_path", outFile.absolutePath)
						putExtra("original_file_name", fileName)
						putExtra("converted_file_name", "${fileName.substringBeforeLast('.', fileName)}.pdf")
						putExtra("converted_file_size", outFile.length().toInt())
						putExtra("file_uri", uri.toString())
					}
					startActivity(intent)
				}
				
			} catch (e: Exception) {
				Log.e("FileFormatConverter", "PPT转PDF失败", e)
				runOnUiThread {
					ChanceManager.refundChance(this, "file_format_convert", 2, 1)
					sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					Toast.makeText(this, getString(R.string.convert_failed_with_message, (e.message ?: "")), Toast.LENGTH_LONG).show()
				}
			} finally {
				try {
					// Closing the slideshow is wrapped so its failure does not stop the
					// PdfDocument from being closed.
					slideshow?.close()
				} catch (e: Exception) {
					Log.e("FileFormatConverter", "关闭 PPT 文件失败", e)
				}
				
				pdfDocument?.close()
			}
		}.start()
	}

	/**
	 * 将文本按宽度分割成多行
	 */
	private fun breakText(text: String, maxWidth: Float, paint: Paint): List<String> {
		// Greedy wrap on single spaces: each word joins the current line while the measured width
		// fits maxWidth, and otherwise starts a new line.
		val lines = mutableListOf<String>()
		val words = text.split(" ")
		var currentLine = ""
		
		words.forEach { word ->
			val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
			val width = paint.measureText(testLine)
			
			if (width <= maxWidth) {
				currentLine = testLine
			} else {
				if (currentLine.isNotEmpty()) {
					lines.add(currentLine)
				}
				currentLine = word
				// 无空格的长串（如中文）按字符折行
				while (currentLine.length > 1 && paint.measureText(currentLine) > maxWidth) {
					// A single word wider than maxWidth, such as a run of Chinese text with no
					// spaces, is cut at the character count Paint.breakText says fits. At least
					// one character is taken each time, so the loop always makes progress.
					val count = paint.breakText(currentLine, true, maxWidth, null).coerceAtLeast(1)
					lines.add(currentLine.substring(0, count))
					currentLine = currentLine.substring(count)
				}
			}
		}
		
		// The last partial line is kept; empty input yields one empty-string line because split
		// gives [""].
		if (currentLine.isNotEmpty()) {
			lines.add(currentLine)
		}
		
		return lines
	}

	/**
	 * 本地图片格式转换（JPG/PNG/WEBP之间转换）
	 */
	private fun convertImageFormat(uri: Uri, outputFormat: String) {
		// Re-encodes among JPG, PNG and WEBP by decoding to a Bitmap and compressing to the target
		// format.
		val activity = this
		Thread {
			try {
				runOnUiThread { progressConvert.progress = 10 }
				
				// 读取图片
				val inputStream = contentResolver.openInputStream(uri) ?: throw Exception("无法读取输入文件")
				runOnUiThread { progressConvert.progress = 30 }
				
				// Null from decodeStream means the data could not be decoded, and it becomes an
				// exception below.
				val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
				inputStream.close()
				
				if (bitmap == null) throw Exception("无法解码图片")
				
				runOnUiThread { progressConvert.progress = 60 }
				
				// 确定压缩格式
				val format = when (outputFormat.lowercase()) {
					"jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
					"png" -> Bitmap.CompressFormat.PNG
					"webp" -> Bitmap.CompressFormat.WEBP
					else -> Bitmap.CompressFormat.JPEG
				}
				// Quality 100 for PNG, which ignores it; 90 for JPEG and WEBP.
				val quality = if (outputFormat.lowercase() == "png") 100 else 90
				
				val baseName = fileName.substringBeforeLast('.', fileName)
				// The extension is lowercased here and in the result name, so "JPG" input stays
				// consistent as "jpg".
				val outFile = File(getExternalFilesDir(null), "file_conv_${System.currentTimeMillis()}.${outputFormat.lowercase()}")
				
				// 保存
				FileOutputStream(outFile).use { out ->
					(if (format == Bitmap.CompressFormat.JPEG) ImageFormatConverter.onWhite(bitmap) else bitmap).compress(format, quality, out)
				}
				// The source bitmap is recycled after writing. For JPEG output it first went
				// through ImageFormatConverter.onWhite, while PNG and WEBP compress the decoded
				// bitmap directly.
				bitmap.recycle()
				
				runOnUiThread {
					progressConvert.progress = 100
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					
					// 跳转到结果页面
					val intent = Intent(activity, FileFormatConverterResultActivity::class.java).apply {
						putExtra("converted_file_path", outFile.absolutePath)
						putExtra("original_file_name", fileName)
						putExtra("converted_file_name", "$baseName.${outputFormat.lowercase()}")
						putExtra("converted_file_size", outFile.length().toInt())
						putExtra("file_uri", uri.toString())
					}
					startActivity(intent)
				}
				
			} catch (e: Exception) {
				Log.e("FileFormatConverter", "图片格式转换失败", e)
				runOnUiThread {
					ChanceManager.refundChance(this, "file_format_convert", 2, 1)
					sendBroadcast(android.content.Intent("com.example.myapplication.CHANCE_CHANGED"))
					progressConvert.visibility = View.GONE
					btnConvert.visibility = View.VISIBLE
					Toast.makeText(this, getString(R.string.convert_failed_with_message, (e.message ?: "")), Toast.LENGTH_LONG).show()
				}
			}
		}.start()
	}
}
