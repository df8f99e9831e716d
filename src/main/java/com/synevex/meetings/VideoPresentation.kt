/*
 * Shows a shared video surface, or a shared document image, in one black layer that floats over a
 * scrolling page. The layer sits exactly on a placeholder view, or fills the root in full screen.
 * Root global-layout events and scroll events drive layout(), which keeps the layer's margins and
 * size matched to that slot and letterboxes the SurfaceView to the source size held in width and
 * height. Once setContentVisible starts it, a probe repeats every second and feeds VisiblePicture
 * either the document bitmap or a copyPicture copy of the surface into probeBitmap. probePending
 * keeps these copies from overlapping. An auto-hiding control bar forwards mute, leave and boost
 * actions to the constructor callbacks, and close recycles bitmaps, cancels posted work and
 * detaches both tree listeners.
 */
package com.synevex.meetings

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The layer is added to root as a 1×1 child and positioned by margins, scroll is hidden in full
 * screen, and placeholder reserves the slot the layer covers in the normal view.
 */
class VideoPresentation(
    private val activity: Activity,
    private val root: FrameLayout,
    private val scroll: ScrollView,
    private val placeholder: View,
    private val mute: () -> Unit,
    private val leave: () -> Unit,
    private val volumeChanged: (Int) -> Unit
) {
    /**
     * Every posted runnable (probe, hide, sampleNow's attempts, layout) runs on the main thread,
     * so probePending, sampling and the views are only touched there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val layer = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
    /**
     * Starts as a centred 1×1 child, and layout() later resizes it to the letterboxed picture
     * size.
     */
    val view = SurfaceView(activity)
    /**
     * Fills the whole layer above the surface and stays GONE until showDocument receives a
     * non-null bitmap.
     */
    internal val document = DocumentView(activity).apply {
        visibility = View.GONE
        setBackgroundColor(Color.BLACK)
        contentDescription = "Shared document"
    }
    private val visiblePicture = VisiblePicture()
    /**
     * One fixed-size bitmap is reused for every surface copy, which is why only one copy may be in
     * flight, and close recycles it.
     */
    private val probeBitmap = Bitmap.createBitmap(240, 150, Bitmap.Config.ARGB_8888)
    /**
     * The scheduled variant: each run reposts itself after 1000 ms while sampling is on and the
     * layer is visible.
     */
    private val probe = Runnable { captureVisible(true, null) }
    private var sampling = false
    /**
     * True from the start of a copyPicture call until its callback or exception, and it blocks
     * both new probes and sampleNow attempts.
     */
    private var probePending = false
    private val controls = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(0xD9222222.toInt())
    }
    private val recordingBadge = TextView(activity).apply {
        tag = "recording-status"
        textSize = 12f
        setTextColor(Color.WHITE); setBackgroundColor(0xDD990000.toInt())
        setPadding(dp(6), dp(3), dp(6), dp(3)); visibility = View.GONE
    }
    private val formatLabel = TextView(activity).apply {
        textSize = 13f; setTextColor(Color.WHITE); setPadding(dp(6), 0, dp(6), 0)
        setSingleLine(); visibility = View.GONE; tag = "overlay-format"
    }
    private val muteButton = Button(activity).apply {
        text = "Mic muted"
        tag = "overlay-mute"
        contentDescription = "Mute or unmute microphone"
        setOnClickListener { mute(); showControls(true) }
    }
    private val mediaMute = CheckBox(activity).apply {
        text = "Mute media"; setTextColor(Color.WHITE); contentDescription = "Mute shared media only"
        setOnCheckedChangeListener { _, checked ->
            activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putBoolean("soundMuted", checked).apply()
        }
    }
    private val boostLabel = TextView(activity).apply {
        text = "Boost 1×"; setTextColor(Color.WHITE); setPadding(dp(8), 0, 0, 0)
    }
    /**
     * The range is 0..300, and updateBoost maps a gain into it through MediaBoost.progress rather
     * than using the gain directly.
     */
    val volume = SeekBar(activity).apply {
        max = 300
        progress = 0
        contentDescription = "Media boost, 1 to 8 times"
    }
    private val exitButton = Button(activity).apply {
        text = "Exit full screen"
        setOnClickListener { setFullScreen(false) }
    }
    private val fitButton = Button(activity).apply {
        text = "Fit document"; visibility = View.GONE
        setOnClickListener { document.fit(); showControls(true) }
    }
    /**
     * Posted 5000 ms after the bar is shown, and any interaction with the bar cancels it or
     * reposts it.
     */
    private val hide = Runnable { controls.visibility = View.GONE }
    /**
     * Both listeners are kept as fields so that close can remove the same instances it registered.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { layout() }
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { layout() }
    /**
     * The source size defaults to 1280×720 and setSize accepts only positive values, so the
     * divisions in layout() never divide by zero.
     */
    private var width = 1280
    private var height = 720
    private var previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    @Volatile var surface: Surface? = null; private set
    /**
     * These counters only count callbacks, and snapshot() reports them.
     */
    var surfaceCreates = 0; private set
    var surfaceDestroys = 0; private set
    private var documentBitmap: Bitmap? = null
    var fullScreen = false; private set

    init {
        // Children draw in the order they are added: surface, document, controls, then the
        // recording badge on top.
        layer.addView(view, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        layer.addView(document, FrameLayout.LayoutParams(-1, -1))
        document.setOnClickListener { showControls(controls.visibility != View.VISIBLE) }
        document.onImageDrawn = { MeetingSession.documentDisplayed() }
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), 0, dp(8), 0) }
        row.addView(formatLabel)
        row.addView(muteButton)
        row.addView(mediaMute)
        row.addView(Button(activity).apply {
            text = "Participants"
            setOnClickListener { (activity as? MainActivity)?.panels?.showParticipants() }
        })
        row.addView(boostLabel)
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user-driven changes reach volumeChanged and cancel the hide timer while
            // dragging, so progress set by updateBoost or Reset is not echoed back.
            override fun onProgressChanged(s: SeekBar?, v: Int, user: Boolean) { if (user) { volumeChanged(v); handler.removeCallbacks(hide) } }
            override fun onStartTrackingTouch(s: SeekBar?) { handler.removeCallbacks(hide) }
            // Releasing the thumb restarts the 5-second hide timer.
            override fun onStopTrackingTouch(s: SeekBar?) { showControls(true) }
        })
        row.addView(volume, LinearLayout.LayoutParams(dp(112), dp(48)))
        // Setting progress from code is not user-driven, so the listener stays silent and
        // volumeChanged(0) is called explicitly.
        row.addView(Button(activity).apply { text = "Reset"; setOnClickListener { volume.progress = 0; volumeChanged(0) } })
        row.addView(fitButton)
        row.addView(exitButton)
        row.addView(Button(activity).apply { text = "Leave"; setOnClickListener { leave() } })
        row.addView(Button(activity).apply { text = "Hide"; setOnClickListener { showControls(false) } })
        // CheckBox is a Button subclass, so mediaMute is restyled too, while the TextViews and the
        // SeekBar keep their own sizing.
        for (i in 0 until row.childCount) (row.getChildAt(i) as? Button)?.let {
            it.textSize = 12f
            it.isAllCaps = false
            it.minWidth = 0
            it.minimumWidth = 0
            it.setPadding(dp(10), 0, dp(10), 0)
            it.minHeight = dp(48)
            it.minimumHeight = dp(48)
        }
        controls.addView(row)
        controls.visibility = View.GONE
        layer.addView(controls, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        layer.addView(recordingBadge, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        view.holder.addCallback(object : SurfaceHolder.Callback {
            // Surface creation stores the surface for captureVisible, and surface destruction
            // clears it, so probes report false while no surface exists.
            override fun surfaceCreated(h: SurfaceHolder) { surface = h.surface; surfaceCreates++ }
            override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) { surface = h.surface }
            override fun surfaceDestroyed(h: SurfaceHolder) { surface = null; surfaceDestroys++ }
        })
        view.contentDescription = "Shared video. Tap to show or hide controls."
        view.setOnClickListener { showControls(controls.visibility != View.VISIBLE) }
        layer.setOnClickListener { showControls(controls.visibility != View.VISIBLE) }
        // The layer starts 1×1 and gets its real size only once root has a nonzero size and
        // layout() runs from the listeners below.
        root.addView(layer, FrameLayout.LayoutParams(1, 1))
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        scroll.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Hiding leaves full screen first so that scroll and orientation are restored. Removing the
     * pending probe before posting again keeps a single probe chain running.
     */
    fun setContentVisible(value: Boolean) {
        if (!value && fullScreen) setFullScreen(false); layer.visibility = if (value) View.VISIBLE else View.GONE
        sampling = value; handler.removeCallbacks(probe); if (value) handler.post(probe)
    }
    fun visibleReport(): JSONObject = visiblePicture.report()
    /**
     * Blocks the calling thread for up to 3 seconds while a one-off capture runs on the main
     * looper, so it must be called off the main thread. A timeout throws IllegalStateException
     * through check.
     */
    internal fun sampleNow(): Boolean {
        val completed = CountDownLatch(1); val observed = AtomicBoolean(false)
        // Retries on the main thread until no other probe copy is in flight.
        fun attempt() {
            handler.post {
                // If a scheduled copy is still outstanding, the attempt tries again every 40 ms
                // instead of reporting false.
                if (probePending) { handler.postDelayed(::attempt, 40); return@post }
                captureVisible(false) { visible -> observed.set(visible); completed.countDown() }
            }
        }
        attempt()
        check(completed.await(3, TimeUnit.SECONDS)) { "Visible sample timed out" }
        return observed.get()
    }

    /**
     * Stops the probe chain but, unlike setContentVisible(false), leaves the layer and full-screen
     * state untouched.
     */
    internal fun pauseSampling() {
        sampling = false; handler.removeCallbacks(probe)
    }

    /**
     * A visible document bitmap takes priority over the surface. Otherwise the surface is copied
     * asynchronously. When schedule is true, each path repeats the same reschedule condition, so a
     * failure does not end the one-second chain.
     */
    private fun captureVisible(schedule: Boolean, done: ((Boolean) -> Unit)?) {
        val image = documentBitmap
        if (document.visibility == View.VISIBLE && image != null) {
            visiblePicture.observe(image)
            done?.invoke(true)
            if (schedule && sampling && layer.visibility == View.VISIBLE) handler.postDelayed(probe, 1000)
            return
        }
        val target = surface
        // An invalid or missing surface, or a copy already using probeBitmap, is reported as not
        // visible, and no copy is started.
        if (target == null || !target.isValid || probePending) {
            done?.invoke(false)
            if (schedule && sampling && layer.visibility == View.VISIBLE) handler.postDelayed(probe, 1000)
            return
        }
        // Set before the call so that a synchronous throw from copyPicture is cleared again in the
        // catch below.
        probePending = true
        try {
            copyPicture(view, probeBitmap, handler) { copied ->
                probePending = false
                if (copied) visiblePicture.observe(probeBitmap)
                done?.invoke(copied)
                if (schedule && sampling && layer.visibility == View.VISIBLE) handler.postDelayed(probe, 1000)
            }
        } catch (_: Throwable) {
            probePending = false
            done?.invoke(false)
            if (schedule && sampling && layer.visibility == View.VISIBLE) handler.postDelayed(probe, 1000)
        }
    }

    /**
     * Makes the placeholder visible, restarts content and sampling, and forces a layout pass, so
     * the layer gets a slot before any source size has arrived.
     */
    fun forceSurfaceSlot() { placeholder.visibility = View.VISIBLE; setContentVisible(true); if (width <= 0 || height <= 0) { width = 1280; height = 720 }; layout(); layer.requestLayout(); view.requestLayout() }

    fun updateBoost(gain: Float) {
        volume.progress = MediaBoost.progress(gain)
        // For example, a gain of 2.5 shows "Boost 2.5×", formatted with the default locale.
        boostLabel.text = String.format("Boost %.1f×", gain)
    }
    /**
     * Takes ownership of the bitmap: the previous one is recycled only after the view has switched
     * to the new one, and only if it is a different instance. Passing the same bitmap again keeps
     * it alive. A non-null bitmap also becomes the source size for layout().
     */
    fun showDocument(bitmap: Bitmap?) {
        val old = documentBitmap
        documentBitmap = bitmap
        document.show(bitmap)
        fitButton.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        document.visibility = if (bitmap == null) View.GONE else View.VISIBLE; if (bitmap != null) setSize(bitmap.width, bitmap.height)
        if (old !== bitmap) old?.recycle()
    }

    /**
     * For example, roster.recording {state: "recording", speech: true} while connected gives "●
     * Recording · includes speech". A missing object counts as stopped, and being disconnected
     * always clears the badge.
     */
    fun updateRecording(ui: JSONObject, connected: Boolean) {
        val recording = try { ui.optJSONObject("roster")?.optJSONObject("recording") } catch (_: Exception) { null }
        val state = recording?.optString("state") ?: "stopped"
        val next = when {
            !connected -> ""; state == "paused" -> "Recording paused"
            state == "recording" && recording?.optBoolean("speech") == true -> "● Recording · includes speech"
            state == "recording" -> "● Recording · shared media only"; else -> ""
        }
        // Accessibility services announce only a change to a non-empty text, so repeated updates
        // with the same state stay silent.
        if (recordingBadge.text.toString() != next) next.takeIf { it.isNotEmpty() }?.let(recordingBadge::announceForAccessibility)
        recordingBadge.text = next
        recordingBadge.visibility = if (next.isEmpty()) View.GONE else View.VISIBLE
    }

    fun updateFormat(value: String) { formatLabel.text = value; formatLabel.contentDescription = value; formatLabel.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE }
    fun setSize(w: Int, h: Int) { if (w > 0 && h > 0) { width = w; height = h; layout() } }
    /**
     * Showing restarts the 5-second hide timer, and hiding cancels it.
     */
    fun showControls(show: Boolean) { handler.removeCallbacks(hide); controls.visibility = if (show) View.VISIBLE else View.GONE; if (show) handler.postDelayed(hide, 5000) }

    /**
     * Repeated calls with the same value return early, so previousOrientation is saved only on
     * entry. The posted layout() runs again after the orientation and inset changes have settled.
     */
    fun setFullScreen(value: Boolean) {
        if (value == fullScreen) return; fullScreen = value; showControls(false)
        if (value) {
            previousOrientation = activity.requestedOrientation
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(root.windowToken, 0)
            activity.currentFocus?.clearFocus()
            scroll.visibility = View.GONE
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            scroll.visibility = View.VISIBLE
            activity.requestedOrientation = previousOrientation
        }
        systemBars()
        layout(); root.post(::layout)
    }

    fun systemBars() {
        // API 30 and later use the insets controller, with bars revealed temporarily by a swipe,
        // and older versions use the deprecated immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.window.setDecorFitsSystemWindows(!fullScreen)
            val controller = activity.window.insetsController
            if (controller != null) {
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (fullScreen) controller.hide(WindowInsets.Type.systemBars()) else controller.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = if (fullScreen) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else View.SYSTEM_UI_FLAG_VISIBLE
        }
    }
    fun updateMute(muted: Boolean, forced: Boolean) {
        muteButton.text = if (forced) "Host muted" else if (muted) "Unmute mic" else "Mute mic"
        muteButton.isEnabled = !forced
        // Setting isChecked fires the checkbox listener, which only writes the same stored value
        // back.
        mediaMute.isChecked = activity.getSharedPreferences("profile", Context.MODE_PRIVATE)
            .getBoolean("soundMuted", false)
    }

    /**
     * Example: placeholder width 1080 and source 1280×720 give desired = 607. The first pass sets
     * that height and returns, and a later pass copies the placeholder's position. A 720×1280
     * source in a 1080×607 container first gives drawHeight 1920, which is too tall, so drawHeight
     * becomes 607 and drawWidth becomes 607×720/1280 = 341.
     */
    private fun layout() {
        if (root.width == 0 || root.height == 0) return
        val stableWidth = root.width - root.paddingLeft - root.paddingRight
        val stableHeight = root.height - root.paddingTop - root.paddingBottom
        val containerWidth: Int
        val containerHeight: Int
        val left: Int
        val top: Int
        if (!fullScreen) {
            // The placeholder has not been measured yet, so the layer takes the full width with a
            // height from the aspect ratio, clamped to the root's usable height.
            if (placeholder.width <= 0) {
                if (placeholder.visibility != View.VISIBLE) return
                containerWidth = stableWidth.coerceAtLeast(1)
                // The multiplication is done in Long so that large sizes cannot overflow Int
                // before the division.
                containerHeight = ((containerWidth.toLong() * height / width).toInt())
                    .coerceIn(1, stableHeight.coerceAtLeast(1))
                left = 0; top = 0
            } else {
                // Match the placeholder to the source aspect ratio first; the next layout pass places the layer over it.
                val desired = placeholder.width * height / width
                if (placeholder.layoutParams.height != desired) {
                    placeholder.layoutParams = placeholder.layoutParams.apply { height = desired }
                    return
                }
                val rootLocation = IntArray(2)
                val placeholderLocation = IntArray(2)
                placeholder.getLocationInWindow(placeholderLocation)
                root.getLocationInWindow(rootLocation)
                // The root padding is subtracted because FrameLayout margins are measured from
                // inside the padding, so the layer lands exactly over the placeholder.
                left = placeholderLocation[0] - rootLocation[0] - root.paddingLeft
                top = placeholderLocation[1] - rootLocation[1] - root.paddingTop
                containerWidth = placeholder.width
                containerHeight = placeholder.height
            }
        } else {
            left = 0
            top = 0
            containerWidth = stableWidth
            containerHeight = stableHeight
        }
        // layoutParams are assigned only on a real change, because each assignment starts another
        // layout pass that calls layout() again through layoutListener.
        val frame = layer.layoutParams as FrameLayout.LayoutParams
        if (frame.width != containerWidth || frame.height != containerHeight ||
            frame.leftMargin != left || frame.topMargin != top) {
            frame.width = containerWidth
            frame.height = containerHeight
            frame.leftMargin = left
            frame.topMargin = top
            layer.layoutParams = frame
        }
        var drawWidth = containerWidth
        var drawHeight = (containerWidth.toLong() * height / width).toInt()
        if (drawHeight > containerHeight) {
            drawHeight = containerHeight
            drawWidth = (containerHeight.toLong() * width / height).toInt()
        }
        val surface = view.layoutParams as FrameLayout.LayoutParams
        if (surface.width != drawWidth || surface.height != drawHeight) {
            surface.width = drawWidth
            surface.height = drawHeight
            view.layoutParams = surface
        }
        // The exit button exists only in full screen, and normal mode leaves through other paths
        // such as setContentVisible(false).
        exitButton.visibility = if (fullScreen) View.VISIBLE else View.GONE
    }

    /**
     * Positions are reported relative to root's position in the window. format_fully_visible is
     * true only when the whole label is on screen and not clipped.
     */
    fun snapshot(): JSONObject {
        val container = IntArray(2); val rootLocation = IntArray(2); layer.getLocationInWindow(container); root.getLocationInWindow(rootLocation)
        val placeholderLocation = IntArray(2); placeholder.getLocationInWindow(placeholderLocation); val visible = Rect()
        val fullyVisible = formatLabel.getGlobalVisibleRect(visible) && visible.width() == formatLabel.width && visible.height() == formatLabel.height
        return JSONObject().put("placeholder_left", placeholderLocation[0] - rootLocation[0]).put("placeholder_top", placeholderLocation[1] - rootLocation[1])
            .put("placeholder_height", placeholder.height).put("placeholder_visibility", visibilityName(placeholder.visibility)).put("layer_visibility", visibilityName(layer.visibility)).put("font_scale", activity.resources.configuration.fontScale)
            .put("format_fully_visible", fullyVisible).put("format_label", formatLabel.text.toString()).put("format_visible", formatLabel.visibility == View.VISIBLE)
            .put("root_width", root.width).put("root_height", root.height).put("container_left", container[0] - rootLocation[0]).put("container_top", container[1] - rootLocation[1])
            .put("placeholder_width", placeholder.width).put("source_width", width).put("source_height", height)
            .put("document_visible", document.visibility == View.VISIBLE).put("full_screen", fullScreen)
            .put("controls_visible", controls.visibility == View.VISIBLE).put("surface_creates", surfaceCreates)
            .put("surface_destroys", surfaceDestroys).put("video_width", view.width).put("video_height", view.height)
            .put("container_width", layer.width).put("container_height", layer.height).put("has_surface", surface != null)
            .put("orientation", activity.resources.configuration.orientation)
    }

    /**
     * Values outside the three known constants are reported by their number.
     */
    private fun visibilityName(value: Int) = when (value) {
        View.VISIBLE -> "VISIBLE"; View.INVISIBLE -> "INVISIBLE"; View.GONE -> "GONE"; else -> value.toString()
    }

    /**
     * showDocument(null) recycles the current document bitmap and hides the document. Clearing the
     * handler then stops the probe chain, the hide timer and any pending attempts before
     * probeBitmap is recycled and the listeners are detached.
     */
    fun close() {
        showDocument(null)
        handler.removeCallbacksAndMessages(null)
        if (!probeBitmap.isRecycled) probeBitmap.recycle()
        root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        scroll.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
    }
}
