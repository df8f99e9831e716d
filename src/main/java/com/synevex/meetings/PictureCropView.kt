/*
 * Draws a bitmap behind a white square frame whose side is 90% of the view's shorter edge. The
 * user drags to pan, zooms 1–8×, and rotates in clockwise quarter turns. The pan offsets x and y
 * are in view pixels, and clampPan keeps them within the picture's overhang after every change.
 * render repeats the same drawing into a 96×96 bitmap, so the saved picture matches what the frame
 * shows.
 */
package com.synevex.meetings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

internal class PictureCropView(context: Context, private val bitmap: Bitmap) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * quarter counts quarter turns from 0 to 3. x and y offset the picture's centre from the
     * frame's centre.
     */
    private var quarter = 0; private var x = 0f; private var y = 0f
    var zoom = 1f
        set(value) { field = value.coerceIn(1f, 8f); clampPan(); invalidate() }
    private var lastX = 0f; private var lastY = 0f
    init { contentDescription = "Drag picture within square crop"; isFocusable = true }
    private val side get() = min(width, height).toFloat().coerceAtLeast(1f) * .9f
    private val rotatedWidth get() = if (quarter % 2 == 0) bitmap.width else bitmap.height
    private val rotatedHeight get() = if (quarter % 2 == 0) bitmap.height else bitmap.width
    /**
     * Takes the larger ratio so the picture covers the frame. With side 900 and a 1600×1200
     * bitmap, the scale is max(0.5625, 0.75) = 0.75, giving 1200×900 at zoom 1.
     */
    private val scale get() = maxOf(side / rotatedWidth, side / rotatedHeight) * zoom
    fun rotate() { quarter = (quarter + 1) % 4; x = 0f; y = 0f; zoom = 1f; invalidate() }
    fun reset() { quarter = 0; x = 0f; y = 0f; zoom = 1f; invalidate() }
    internal fun pan(dx: Float, dy: Float) { x += dx; y += dy; clampPan(); invalidate() }
    private fun clampPan() {
        // In that example the overhang is 1200 − 900 = 300, so x stays within ±150 and y stays at
        // 0.
        val maxX = max(0f, rotatedWidth * scale - side) / 2f
        val maxY = max(0f, rotatedHeight * scale - side) / 2f
        x = x.coerceIn(-maxX, maxX); y = y.coerceIn(-maxY, maxY)
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // side follows min(w, h), so the pan is scaled by the same ratio to keep the crop in
        // place.
        if (oldw > 0 && oldh > 0) { val ratio = min(w, h).toFloat() / min(oldw, oldh); x *= ratio; y *= ratio }
        clampPan()
    }
    private fun drawPicture(canvas: Canvas, size: Float, cx: Float, cy: Float) {
        // ratio converts view-space offsets to the target size. In render, with side 900, an x of
        // 150 becomes 16 px.
        val ratio = size / side
        canvas.save()
        canvas.clipRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2)
        canvas.translate(cx + x * ratio, cy + y * ratio); canvas.scale(scale * ratio, scale * ratio)
        // Drawing the bitmap centred on the origin makes the rotation and scaling pivot on its
        // centre.
        canvas.rotate(quarter * 90f); canvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, paint)
        canvas.restore()
    }
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.DKGRAY); drawPicture(canvas, side, width / 2f, height / 2f)
        canvas.drawRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2,
            Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f * resources.displayMetrics.density })
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stops the ScrollView in edit from taking over a drag.
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; parent?.requestDisallowInterceptTouchEvent(true) }
            MotionEvent.ACTION_MOVE -> { pan(event.x - lastX, event.y - lastY); lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_UP -> { parent?.requestDisallowInterceptTouchEvent(false); performClick() }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    fun render(): Bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also {
        // This uses the same drawPicture as onDraw, only at size 96 centred on 48,48.
        val canvas = Canvas(it); canvas.drawColor(Color.BLACK); drawPicture(canvas, 96f, 48f, 48f)
    }
}
