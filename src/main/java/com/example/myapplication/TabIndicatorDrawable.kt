/*
 * Draws one filled, anti-aliased indicator shape in a single color, centred in the drawable's
 * bounds: a rounded triangle, a circle or a rounded square. draw picks the shape from shapeType
 * and scales it from size, and getIntrinsicWidth and getIntrinsicHeight both report size × 8.
 * Alpha and color-filter changes go straight to the shared Paint and then invalidate the drawable.
 */
package com.example.myapplication

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.sqrt

/**
 * 标签指示器Drawable
 * 支持圆角三角形、圆形、圆角方形三种形状
 */
class TabIndicatorDrawable(
    private val shapeType: ShapeType,
    private val color: Int,
    private val size: Float = 16f // 基础大小
) : Drawable() {

    /**
     * 标签指示器形状类型
     */
    enum class ShapeType {
        TRIANGLE,  // 圆角三角形
        CIRCLE,    // 圆形
        SQUARE     // 圆角方形
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    private val cornerRadius = size * 0.2f // 圆角半径
    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val centerX = bounds.centerX().toFloat()
        val centerY = bounds.centerY().toFloat()

        when (shapeType) {
            // With the default size of 16, the triangle radius is 56 and the circle radius and
            // square half-side are 44. All three fit the 128 × 128 intrinsic box, whose half-side
            // is 64.
            ShapeType.TRIANGLE -> drawRoundedTriangle(canvas, centerX, centerY, size * 3.5f)
            ShapeType.CIRCLE -> drawRoundedCircle(canvas, centerX, centerY, size * 2.75f)
            ShapeType.SQUARE -> drawRoundedSquare(canvas, centerX, centerY, size * 2.75f)
        }
    }

    /**
     * 绘制圆角三角形
     * 设计标准：三个顶点都带有圆角的三角形
     */
    private fun drawRoundedTriangle(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        // 创建路径
        val path = Path()

        // 计算三个顶点的位置
        val topX = centerX
        // The top vertex sits 0.85·radius above the centre rather than a full radius. The lower
        // corners use the cos/sin 30° factors 0.866 and 0.5, so at radius 56 the top is 47.6 up
        // and the base corners are 28 down and about 48.5 to each side.
        val topY = centerY - radius * 0.85f

        val leftX = centerX - radius * 0.866f
        val leftY = centerY + radius * 0.5f

        val rightX = centerX + radius * 0.866f
        val rightY = centerY + radius * 0.5f

        // 控制点偏移量，控制圆角大小
        val controlOffset = radius * 0.25f

        // 上顶点到左顶点的方向（用于起点）
        val topToLeftX = leftX - topX
        val topToLeftY = leftY - topY
        // Each edge vector is divided by its length, which makes controlOffset a distance measured
        // along that edge.
        val topToLeftLength = sqrt(topToLeftX * topToLeftX + topToLeftY * topToLeftY)

        // 起点：从上顶点沿左边缘偏移
        val startX = topX + topToLeftX / topToLeftLength * controlOffset
        // The path starts and ends at this point, controlOffset down the left edge from the top
        // vertex.
        val startY = topY + topToLeftY / topToLeftLength * controlOffset

        // 上顶点到右顶点的方向（用于终点）
        val topToRightX = rightX - topX
        val topToRightY = rightY - topY
        val topToRightLength = sqrt(topToRightX * topToRightX + topToRightY * topToRightY)

        // 左顶点到上顶点的方向
        val leftToTopX = topX - leftX
        val leftToTopY = topY - leftY
        val leftToTopLength = sqrt(leftToTopX * leftToTopX + leftToTopY * leftToTopY)

        // 左顶点到右顶点的方向
        val leftToRightX = rightX - leftX
        val leftToRightY = rightY - leftY
        val leftToRightLength = sqrt(leftToRightX * leftToRightX + leftToRightY * leftToRightY)

        // 右顶点到上顶点的方向
        val rightToTopX = topX - rightX
        val rightToTopY = topY - rightY
        val rightToTopLength = sqrt(rightToTopX * rightToTopX + rightToTopY * rightToTopY)

        // 右顶点到左顶点的方向
        val rightToLeftX = leftX - rightX
        val rightToLeftY = leftY - rightY
        // The path runs straight down each edge and rounds every corner with a quadratic curve
        // whose control point is the vertex itself. Each curve starts and ends controlOffset
        // (radius × 0.25, which is 14 at radius 56) away from the vertex on both adjoining edges.
        val rightToLeftLength = sqrt(rightToLeftX * rightToLeftX + rightToLeftY * rightToLeftY)

        // 移动到起点
        path.moveTo(startX, startY)

        // 沿左边直线到左顶点附近
        path.lineTo(
            leftX + leftToTopX / leftToTopLength * controlOffset,
            leftY + leftToTopY / leftToTopLength * controlOffset
        )

        // 圆角连接到底边
        path.quadTo(
            leftX, leftY,
            leftX + leftToRightX / leftToRightLength * controlOffset,
            leftY + leftToRightY / leftToRightLength * controlOffset
        )

        // 绘制底边到右顶点附近
        path.lineTo(
            rightX + rightToLeftX / rightToLeftLength * controlOffset,
            rightY + rightToLeftY / rightToLeftLength * controlOffset
        )

        // 圆角连接到右边
        path.quadTo(
            rightX, rightY,
            rightX + rightToTopX / rightToTopLength * controlOffset,
            rightY + rightToTopY / rightToTopLength * controlOffset
        )

        // 沿右边直线到上顶点附近
        path.lineTo(
            topX + topToRightX / topToRightLength * controlOffset,
            topY + topToRightY / topToRightLength * controlOffset
        )

        // 圆角连接回起点
        path.quadTo(topX, topY, startX, startY)

        // 闭合路径
        path.close()

        // 绘制三角形
        canvas.drawPath(path, paint)
    }

    /**
     * 绘制圆形
     */
    private fun drawRoundedCircle(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    /**
     * 绘制圆角方形
     */
    private fun drawRoundedSquare(canvas: Canvas, centerX: Float, centerY: Float, halfSize: Float) {
        val rect = RectF(
            centerX - halfSize,
            centerY - halfSize,
            centerX + halfSize,
            centerY + halfSize
        )
        // The corner radius is 0.3 of the half-side, for example 13.2 when the half-side is 44.
        val radius = halfSize * 0.3f
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        // invalidateSelf asks the drawable's callback to redraw with the new alpha.
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * The drawable reports TRANSLUCENT whatever the color's own alpha.
     */
    @Deprecated(message = "Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    /**
     * The intrinsic size is 128 for the default size of 16. The shapes are centred on the actual
     * bounds, so larger bounds do not change how big they are drawn.
     */
    override fun getIntrinsicWidth(): Int = (size * 8).toInt()

    override fun getIntrinsicHeight(): Int = (size * 8).toInt()
}
