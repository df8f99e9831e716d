/*
 * Stores the participant picture as a Base64 JPEG string in the "profile" shared preferences and
 * accepts only 96×96 images of at most 6144 bytes. choose shows the stored picture and opens a
 * document picker with REQUEST. receive takes a picked Uri, copies and decodes it on the worker
 * executor, then hands the bitmap to edit on the UI thread. edit opens a crop dialog whose Save
 * renders, encodes and saves the result. Each activity tracks at most its newest dialog, so
 * opening one dismisses the previous one, and every bitmap is recycled when its dialog closes.
 */
package com.synevex.meetings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.Executor

internal object ParticipantPicture {
    const val REQUEST = 75
    private const val KEY = "participantPicture"
    /**
     * Weak keys let a destroyed activity's entry drop out even if close is never called.
     */
    private val dialogs = WeakHashMap<Activity, AlertDialog>()

    /**
     * The dismiss listeners then find the entry already removed and only free their bitmaps.
     */
    fun close(activity: Activity) { dialogs.remove(activity)?.dismiss() }

    /**
     * Returns null instead of throwing for empty text, text over 8192 characters, bad Base64, or
     * any image that is not exactly 96×96 within 6144 bytes. 8192 Base64 characters decode to 6144
     * bytes (8192 / 4 × 3), so the length check bounds the data before decoding.
     */
    fun decode(value: String): Bitmap? = try {
        if (value.isEmpty() || value.length > 8192) null else {
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            // This first pass reads only the header, so the size is checked before any pixels are
            // allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bytes.size <= 6144 && bounds.outWidth == 96 && bounds.outHeight == 96)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            else null
        }
    } catch (e: Exception) { null }

    /**
     * A stored value that no longer decodes yields "" through the early return. A valid one is
     * returned after its probe bitmap is recycled, because recycle gives Unit, which is not null.
     */
    fun load(context: Context): String =
        context.getSharedPreferences("profile", Context.MODE_PRIVATE)
            .getString(KEY, "").orEmpty().also { decode(it)?.recycle() ?: return "" }

    /**
     * An empty value clears the picture without validation. commit writes synchronously, so a
     * failed write throws here, and edit's Save handler turns that into a toast.
     */
    fun save(context: Context, value: String) {
        if (value.isNotEmpty()) (decode(value) ?: throw IllegalArgumentException("Invalid picture")).recycle()
        if (!context.getSharedPreferences("profile", Context.MODE_PRIVATE)
                .edit().putString(KEY, value).commit()) throw IllegalStateException("Could not save picture")
    }

    /**
     * Tries quality 80, 60, 40, then 20 and keeps the first result of at most 6144 bytes. That
     * size encodes to at most 8192 characters, so any returned string passes decode's limits.
     */
    fun encode(bitmap: Bitmap): String {
        require(bitmap.width == 96 && bitmap.height == 96)
        for (quality in intArrayOf(80, 60, 40, 20)) {
            val out = ByteArrayOutputStream()
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
            if (out.size() <= 6144) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
        throw IllegalStateException("Could not make a small picture")
    }

    // Decodes in software, downscaled so the longer edge is at most 1600 px.
    internal fun decodeSource(file: File): Bitmap =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
            val width = info.size.width.toLong(); val height = info.size.height.toLong()
            // Runs on the header before decoding. Long arithmetic keeps width × height from
            // overflowing, and anything above 100 million pixels is refused.
            if (width <= 0 || height <= 0 || width * height > 100_000_000)
                throw IllegalArgumentException("Picture is too large")
            // For example, 4000×3000 gives a scale of 0.4 and a target of 1600×1200, while smaller
            // images keep a scale of 1. coerceAtLeast(1) stops a 10000×1 image from collapsing to
            // a height of 0.
            val scale = minOf(1.0, 1600.0 / maxOf(width, height))
            decoder.setTargetSize((width * scale).toInt().coerceAtLeast(1),
                (height * scale).toInt().coerceAtLeast(1))
            // A software bitmap can be drawn onto the plain Canvas that PictureCropView.render
            // creates.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

    /**
     * ImageDecoder reads from a temporary file in cacheDir, and the finally deletes that file
     * whether decoding succeeds or throws.
     */
    private fun read(context: Context, uri: Uri): Bitmap {
        val file = File.createTempFile("picture-", ".image", context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri).use { source ->
                val input = source ?: throw IllegalArgumentException("Cannot open picture")
                // Copy to a temporary file, refusing anything over 32 MiB.
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024); var total = 0L
                    while (true) {
                        val count = input.read(buffer); if (count < 0) break
                        total += count
                        // The check runs before the write, so the temporary file never grows past
                        // 32 MiB.
                        if (total > 32L * 1024 * 1024) throw IllegalArgumentException("Picture file is too large")
                        output.write(buffer, 0, count)
                    }
                }
            }
            return decodeSource(file)
        } finally { file.delete() }
    }

    /**
     * If the stored picture is missing or invalid, the preview is empty. Its bitmap is recycled on
     * dismiss.
     */
    fun choose(activity: Activity, changed: () -> Unit) {
        val current = decode(load(activity))
        val preview = ImageView(activity).apply {
            setImageBitmap(current); minimumHeight = (120 * resources.displayMetrics.density).toInt()
            adjustViewBounds = true; contentDescription = "Current participant picture"
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Your picture")
            .setMessage("For your next meeting.").setView(preview)
            .setPositiveButton("Choose picture") { _, _ ->
                try {
                    activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
                    }, REQUEST)
                } catch (e: Exception) { Toast.makeText(activity, "Cannot open pictures", Toast.LENGTH_SHORT).show() }
            }.setNegativeButton("Cancel", null)
            .setNeutralButton("Remove picture") { _, _ -> save(activity, ""); changed() }.create()
        close(activity); dialogs[activity] = dialog
        // The identity check stops this dialog's dismissal from removing a newer dialog that
        // replaced it in the map.
        dialog.setOnDismissListener { if (dialogs[activity] == dialog) dialogs.remove(activity)
            preview.setImageDrawable(null); current?.recycle() }
        dialog.show()
    }

    /**
     * read runs on the worker thread. If the activity is finishing or destroyed by the time the
     * result arrives, the bitmap is recycled because no dialog will own it.
     */
    fun receive(activity: Activity, uri: Uri, worker: Executor, changed: () -> Unit) {
        worker.execute {
            try {
                val bitmap = read(activity, uri)
                activity.runOnUiThread {
                    if (!activity.isDestroyed && !activity.isFinishing) edit(activity, bitmap, changed)
                    else bitmap.recycle()
                }
            } catch (e: Exception) { activity.runOnUiThread { if (!activity.isDestroyed)
                Toast.makeText(activity, "Could not open picture", Toast.LENGTH_LONG).show() } }
        }
    }

    /**
     * The crop dialog owns bitmap and recycles it on dismiss.
     */
    internal fun edit(activity: Activity, bitmap: Bitmap, changed: () -> Unit): AlertDialog {
        val density = activity.resources.displayMetrics.density
        val crop = PictureCropView(activity, bitmap)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
            addView(crop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (260 * density).toInt()))
            addView(TextView(activity).apply { text = "Drag to crop · Zoom" })
            val zoom = android.widget.SeekBar(activity).apply {
                max = 700; contentDescription = "Picture zoom"
                setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                    // Progress 0–700 maps to zoom 1–8, the same range PictureCropView clamps to.
                    // For example, 350 gives 4.5.
                    override fun onProgressChanged(s: android.widget.SeekBar?, p: Int, user: Boolean) { crop.zoom = 1f + p / 100f }
                    override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}
                    override fun onStopTrackingTouch(s: android.widget.SeekBar?) {}
                })
            }
            addView(zoom)
            val buttons = LinearLayout(activity)
            buttons.addView(Button(activity).apply { text = "Rotate"; contentDescription = "Rotate picture clockwise"
                // rotate already resets the view's zoom. Setting progress to 0 brings the slider
                // back in line with it.
                setOnClickListener { crop.rotate(); zoom.progress = 0 } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            buttons.addView(Button(activity).apply { text = "Reset"; setOnClickListener { crop.reset(); zoom.progress = 0 } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(buttons)
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Crop picture").setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
        close(activity); dialogs[activity] = dialog
        dialog.setOnDismissListener { if (dialogs[activity] == dialog) dialogs.remove(activity); bitmap.recycle() }
        dialog.show()
        // getButton works only after show. Installing this listener replaces the default
        // auto-dismiss, so the dialog stays open when saving fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The cropped bitmap is recycled even when encode throws.
            try { val cropped = crop.render(); val encoded = try { encode(cropped) } finally { cropped.recycle() }
                save(activity, encoded)
                changed(); dialog.dismiss() } catch (e: Exception) { Toast.makeText(activity, "Could not save picture", Toast.LENGTH_SHORT).show() }
        }
        return dialog
    }
}
