/*
 * Draws a solid white triangle that fills the drawable's size, with its apex at the top centre and
 * its base along the bottom edge. The path is rebuilt from bounds on every draw, so it follows
 * resizes. Alpha and color filter calls have no effect.
 */
package com.valtanex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class GroupModeTriangleDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        path.reset()
        // For 20x10 bounds the points are (10,0), (0,10) and (20,10), measured from the canvas
        // origin rather than from bounds.left and bounds.top.
        path.moveTo(bounds.width() / 2f, 0f)
        path.lineTo(0f, bounds.height().toFloat())
        path.lineTo(bounds.width().toFloat(), bounds.height().toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
