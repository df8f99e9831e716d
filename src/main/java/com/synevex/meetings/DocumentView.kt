/*
 * Draws a shared document image fitted and centred in the view. Drag pans, pinch zooms (1 to 8
 * times), fit puts it back, and a tap counts as a click. onImageDrawn runs once for each new image
 * the first time it is drawn.
 */
package com.synevex.meetings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class DocumentView(context: Context) : View(context) {
    var onImageDrawn: (() -> Unit)? = null
    private var bitmap: Bitmap? = null
    private var drawn = false
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean = performClick()
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            panX -= dx; panY -= dy; invalidate(); return true
        }
    })
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 8f); invalidate(); return true
        }
    })

    fun show(image: Bitmap?) {
        if (image !== bitmap) drawn = false
        bitmap = image
        invalidate()
    }

    fun fit() {
        zoom = 1f; panX = 0f; panY = 0f
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        return gestures.onTouchEvent(event) || super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = bitmap?.takeIf { !it.isRecycled } ?: return
        if (width == 0 || height == 0) return
        val scale = minOf(width.toFloat() / image.width, height.toFloat() / image.height) * zoom
        canvas.save()
        canvas.translate((width - image.width * scale) / 2 + panX, (height - image.height * scale) / 2 + panY)
        canvas.scale(scale, scale)
        canvas.drawBitmap(image, 0f, 0f, paint)
        canvas.restore()
        if (!drawn) { drawn = true; onImageDrawn?.invoke() }
    }
}
