/*
 * Builds a left-side popup menu and shows it as soon as the object is constructed, so callers
 * never call a show method. It inflates the menu layout and waits until the anchor button has been
 * laid out. It then places the popup at the left edge, level with the button's top, and animates
 * the button into a close icon. Each menu row starts its own activity and dismisses the popup.
 * Every dismissal path runs the reverse animation through the dismiss listener. Failures in setup,
 * display or launching are caught, logged and usually shown as a toast rather than thrown.
 */
package com.example.myapplication

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * The anchor must be an ImageButton. Otherwise the cast below throws, the outer catch logs and
 * toasts, and neither the posted show nor the click listeners are ever set up.
 */
class LeftMenuPopupWindow(private val ctx: Context, private val anchor: View) : PopupWindow(ctx) {

    /**
     * Refers to the same view as anchor. It is kept as an ImageButton so that animateMenuButton
     * can swap its image and colour filter.
     */
    private lateinit var menuButton: ImageButton
    private var isMenuOpen = false

    init {
        try {
            Log.d("LeftMenuPopupWindow", "Creating LeftMenuPopupWindow...")

            // Inflated with a null parent, so the layout's own root size parameters are ignored.
            // The popup's size comes from the WRAP_CONTENT values set below.
            val v = LayoutInflater.from(ctx).inflate(R.layout.menu_left_popup, null)
            Log.d("LeftMenuPopupWindow", "Layout inflated successfully")

            setContentView(v)
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Focusable lets the popup take key events such as back. Together with
            // isOutsideTouchable, a touch outside also dismisses it.
            isFocusable = true
            setBackgroundDrawable(ContextCompat.getDrawable(ctx, android.R.color.transparent))
            elevation = 16f

            // 获取菜单按钮引用
            menuButton = anchor as ImageButton
            Log.d("LeftMenuPopupWindow", "Menu button reference obtained")

            // 延迟显示，确保anchor已经布局完成
            anchor.post {
                try {
                    // 计算显示位置
                    val location = IntArray(2)
                    // This runs inside post, after the anchor has been laid out. Reading the
                    // location any earlier could return zeros instead of the real screen position.
                    anchor.getLocationOnScreen(location)

                    // 从menuButton的位置开始显示
                    val x = 0 // 从左边缘开始
                    val y = location[1] // 与按钮顶部对齐

                    // 添加左间距
                    val leftMargin = (8 * ctx.resources.displayMetrics.density).toInt() // 8dp
                    val adjustedX = x + leftMargin

                    // The offsets are measured from the screen's top-start corner. The popup sits
                    // 8dp from the left, with its top on the anchor's top, so it can overlap the
                    // button.
                    showAtLocation(anchor, Gravity.TOP or Gravity.START, adjustedX, y)
                    Log.d("LeftMenuPopupWindow", "PopupWindow shown at y=$y")

                    // 动画：将菜单按钮变为关闭按钮
                    animateMenuButton(true)

                    // 显示关闭按钮和"更多功能"标题
                    val closeIcon = contentView.findViewById<ImageView>(R.id.iv_close_icon)
                    // The lookup may return null if the layout lacks this id; the safe call then
                    // skips the styling.
                    closeIcon?.apply {
                        setImageResource(R.drawable.ic_close)
                        // 图标颜色：深色模式显示白色，否则显示蓝色
                        val isDarkMode =
                            androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                        val blueColor = android.graphics.Color.parseColor("#0A36FF") // 固定蓝色
                        val iconColor =
                            if (isDarkMode) android.graphics.Color.WHITE else blueColor
                        setColorFilter(iconColor)
                        visibility = View.VISIBLE
                        alpha = 1f
                    }

                    val moreFunctionsText =
                        contentView.findViewById<TextView>(R.id.tv_more_functions)
                    moreFunctionsText?.apply {
                        visibility = View.VISIBLE
                        alpha = 1f
                    }

                } catch (e: Exception) {
                    // A failure here leaves the popup hidden and the button unanimated; the user
                    // sees only the toast.
                    Log.e("LeftMenuPopupWindow", "Error showing popup", e)
                    Toast.makeText(ctx, "显示菜单失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            // 关闭按钮
            val closeIcon = v.findViewById<ImageView>(R.id.iv_close_icon)
            closeIcon?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "Close button clicked")
                // Dismissing also fires the dismiss listener set below, which turns the button
                // back into the menu icon.
                dismiss()
            }

            // 设置各个菜单项的点击事件
            val formatConverter = v.findViewById<TextView>(R.id.tv_format_converter)
            // The menu rows all follow the same pattern. dismiss is reached only if startActivity
            // returns normally. On any exception, such as an activity missing from the manifest,
            // the popup stays open. A toast then shows the "developing" string filled with that
            // row's name.
            formatConverter?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "Format converter clicked")
                try {
                    val intent = Intent(ctx, FormatConverterActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting FormatConverterActivity", e)
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.toast_developing, ctx.getString(R.string.format_converter)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            val batchRename = v.findViewById<TextView>(R.id.tv_batch_rename_extension)
            batchRename?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "Batch rename extension clicked")
                try {
                    val intent = Intent(ctx, BatchRenameExtensionActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting BatchRenameExtensionActivity", e)
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.toast_developing, ctx.getString(R.string.batch_rename_extension)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            val qualityCompress = v.findViewById<TextView>(R.id.tv_quality_compress)
            qualityCompress?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "Quality compress clicked")
                try {
                    val intent = Intent(ctx, QualityCompressActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting QualityCompressActivity", e)
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.toast_developing, ctx.getString(R.string.quality_compress)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            val moreFormatConverter = v.findViewById<TextView>(R.id.tv_more_format_converter)
            moreFormatConverter?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "More format converter clicked")
                try {
                    val intent = Intent(ctx, MoreFormatConverterActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting MoreFormatConverterActivity", e)
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.toast_developing, ctx.getString(R.string.more_format_converter)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            val imageToPdf = v.findViewById<TextView>(R.id.tv_image_to_pdf)
            imageToPdf?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "Image to PDF clicked")
                try {
                    val intent = Intent(ctx, ImageToPdfActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting ImageToPdfActivity", e)
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.toast_developing, ctx.getString(R.string.image_to_pdf)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // 更多功能选项点击事件
            val moreFunctionsOption = v.findViewById<LinearLayout>(R.id.ll_more_functions_option)
            // Unlike the other rows, this failure toast shows the raw exception message instead of
            // the formatted "developing" string.
            moreFunctionsOption?.setOnClickListener {
                Log.d("LeftMenuPopupWindow", "More functions option clicked")
                try {
                    val intent = Intent(ctx, MoreFunctionsActivity::class.java)
                    ctx.startActivity(intent)
                    dismiss()
                } catch (e: Exception) {
                    Log.e("LeftMenuPopupWindow", "Error starting MoreFunctionsActivity", e)
                    Toast.makeText(ctx, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            // 设置外部点击关闭
            isOutsideTouchable = true

            // 添加关闭动画监听器
            setOnDismissListener {
                // Runs on every kind of dismissal: the close icon, a successful launch, an outside
                // touch or the back key. So the reverse animation never needs to be triggered
                // anywhere else.
                Log.d("LeftMenuPopupWindow", "PopupWindow dismissed")
                // 动画：将关闭按钮变回菜单按钮
                animateMenuButton(false)
            }

            Log.d("LeftMenuPopupWindow", "LeftMenuPopupWindow created successfully")

        } catch (e: Exception) {
            Log.e("LeftMenuPopupWindow", "Error in LeftMenuPopupWindow constructor", e)
            Toast.makeText(ctx, "创建菜单失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Does a two-stage flip. It rotates the button 0→180, and partway through a delayed task swaps
     * the drawable, reapplies the tint and starts a 180→0 rotation. Opening uses 300 ms rotations
     * with the swap at 150 ms. Closing uses 200 ms rotations with the swap at 100 ms.
     */
    private fun animateMenuButton(toClose: Boolean) {
        try {
            if (toClose) {
                Log.d("LeftMenuPopupWindow", "Animating menu button to close icon")
                // 变为关闭按钮：旋转180度，然后切换图标
                val rotateAnimator = ObjectAnimator.ofFloat(menuButton, "rotation", 0f, 180f)
                rotateAnimator.duration = 300
                rotateAnimator.interpolator = AccelerateDecelerateInterpolator()
                rotateAnimator.start()

                // 在旋转过程中切换图标
                menuButton.postDelayed({
                    // Posted for 150 ms, the midpoint of the 300 ms rotation. With the
                    // accelerate-decelerate curve the button is near 90° there, so it is edge-on
                    // when the icon changes.
                    menuButton.setImageResource(R.drawable.ic_close)
                    // 图标颜色：深色模式显示白色，否则显示蓝色
                    val isDarkMode =
                        androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                    val blueColor = android.graphics.Color.parseColor("#0A36FF") // 固定蓝色
                    val iconColor =
                        if (isDarkMode) android.graphics.Color.WHITE else blueColor
                    menuButton.setColorFilter(iconColor)

                    // 完成旋转动画
                    val rotateBackAnimator =
                        ObjectAnimator.ofFloat(menuButton, "rotation", 180f, 0f)
                    rotateBackAnimator.duration = 300
                    rotateBackAnimator.interpolator = AccelerateDecelerateInterpolator()
                    rotateBackAnimator.start()
                }, 150)
            } else {
                Log.d("LeftMenuPopupWindow", "Animating menu button to menu icon")
                // 变回菜单按钮：旋转180度，然后切换图标
                val rotateAnimator = ObjectAnimator.ofFloat(menuButton, "rotation", 0f, 180f)
                rotateAnimator.duration = 200
                rotateAnimator.interpolator = AccelerateDecelerateInterpolator()
                rotateAnimator.start()

                // 在旋转过程中切换图标
                menuButton.postDelayed({
                    // Posted for 100 ms, the midpoint of the 200 ms closing rotation.
                    menuButton.setImageResource(R.drawable.ic_menu)
                    // 图标颜色：深色模式显示白色，否则显示蓝色
                    val isDarkMode =
                        androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                    val blueColor = android.graphics.Color.parseColor("#0A36FF") // 固定蓝色
                    val iconColor =
                        if (isDarkMode) android.graphics.Color.WHITE else blueColor
                    menuButton.setColorFilter(iconColor)

                    // 完成旋转动画
                    val rotateBackAnimator =
                        ObjectAnimator.ofFloat(menuButton, "rotation", 180f, 0f)
                    rotateBackAnimator.duration = 200
                    rotateBackAnimator.interpolator = AccelerateDecelerateInterpolator()
                    rotateBackAnimator.start()
                }, 100)
            }
        } catch (e: Exception) {
            // Animation errors are only logged, with no toast. This includes menuButton never
            // having been set because the anchor cast failed.
            Log.e("LeftMenuPopupWindow", "Error in animateMenuButton", e)
        }
    }
}
