/*
 * Watches what the shared media layer shows. observe samples a grid of the picture's pixels and
 * counts the samples and the changes between them; report gives those counts and how long the
 * picture has stayed unchanged. copyPicture copies a SurfaceView's picture into a bitmap.
 */
package com.synevex.meetings

import android.graphics.Bitmap
import android.os.Handler
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import org.json.JSONObject

class VisiblePicture {
    private var samples = 0L
    private var changes = 0L
    private var signature: Long? = null
    private var changedAt = SystemClock.elapsedRealtime()

    fun observe(bitmap: Bitmap) {
        var next = 17L
        for (row in 0 until GRID) for (column in 0 until GRID) {
            val x = (bitmap.width - 1) * column / (GRID - 1)
            val y = (bitmap.height - 1) * row / (GRID - 1)
            next = next * 31 + bitmap.getPixel(x, y)
        }
        samples += 1
        if (signature != null && signature != next) changes += 1
        if (signature != next) changedAt = SystemClock.elapsedRealtime()
        signature = next
    }

    fun report(): JSONObject = JSONObject()
        .put("visible_samples", samples)
        .put("visible_changes", changes)
        .put("visible_unchanged_ms", if (samples == 0L) 0 else SystemClock.elapsedRealtime() - changedAt)

    private companion object { const val GRID = 8 }
}

fun copyPicture(view: SurfaceView, bitmap: Bitmap, handler: Handler, callback: (Boolean) -> Unit) =
    PixelCopy.request(view, bitmap, { result -> callback(result == PixelCopy.SUCCESS) }, handler)
