/*
 * Holds the state of the single active meeting as a process-wide singleton and passes it to the UI
 * through the observer callback. start builds a LiveMeeting, stores its invitation and starts
 * MeetingService; execute then runs that meeting on a background thread and posts the report to
 * the service. finished and fail tear the state down, but only for the meeting that is still
 * current. Callbacks from LiveMeeting are posted to the main thread and dropped once generation
 * has moved on.
 */
package com.synevex.meetings

import android.os.Handler
import android.os.Looper

object MeetingSession {
    /**
     * Non-null only while a meeting is active; start sets it, and fail, finished and start's own
     * failure path clear it.
     */
    @Volatile var call: LiveMeeting? = null
        private set
    @Volatile var status = ""; private set
    @Volatile var lastReport: org.json.JSONObject? = null
        private set
    @Volatile var connected = false
        private set
    @Volatile var surface: (() -> android.view.Surface?)? = null
    @Volatile var visibleReport: (() -> org.json.JSONObject?)? = null
    /**
     * Replaced as a whole by each UI callback and reset to an empty object by start.
     */
    var ui = org.json.JSONObject(); private set
    /**
     * Starts as muted until the microphone callback reports otherwise.
     */
    var muted = true; private set
    var hostMuted = false; private set
    var document: android.graphics.Bitmap? = null
        private set
    /**
     * Counts documentDisplayed calls since the last start, which resets it to zero.
     */
    private val documentDraws = java.util.concurrent.atomic.AtomicLong()

    // Each meeting increments this generation. Callbacks capture it at
    // registration time and ignore themselves once it has advanced, so a late
    // callback from an earlier meeting cannot overwrite the current state.
    private var generation = 0L
    /**
     * Set by start and cleared by execute, so only one execute can take a given meeting.
     */
    private var invitation: String? = null
    private var duration = 0

    var shareFormat = ""
        private set

    // Current decoded-video dimensions.
    var width = 1280
        private set
    var height = 720
        private set

    /**
     * Invoked by notifyUi after every state change made here.
     */
    var observer: (() -> Unit)? = null
    /**
     * Kept after a failed meeting so rejoin can restart it; cancel clears it, and so does finished
     * for any report whose state is not "failed".
     */
    private var retryInvitation: String? = null
    private var retryName: String = ""
    private val main = Handler(Looper.getMainLooper())
    fun documentDisplayed() { documentDraws.incrementAndGet() }
    fun documentDrawCount(): Long = documentDraws.get()
    // Delivered document bitmaps replace the current one, which is recycled.
    private val documents = DocumentDelivery(main, { bitmap ->
        document?.recycle()
        document = bitmap
        notifyUi()
    })
    fun documentDeliveryReport(): org.json.JSONObject = documents.report()
    /**
     * Hands the bitmap to the caller and clears the field, so a later delivery or teardown will
     * not recycle it.
     */
    fun takeDocument(): android.graphics.Bitmap? =
        document.also { document = null }

    // Must be called on the main thread with no meeting active.
    fun start(
        context: android.content.Context,
        input: String,
        name: String,
        synthetic: Boolean = false,
        seconds: Int = 0
    ) {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        check(call == null) { "A meeting is already active" }
        // A fresh meeting always starts with the sound unmuted.
        context.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("soundMuted", false).apply()
        val id = generation + 1
        generation = id
        documentDraws.set(0)
        // Open a new document delivery round for this meeting.
        val mailbox = documents.begin()
        shareFormat = ""
        retryInvitation = input; retryName = name
        lastReport = null
        connected = false
        ui = org.json.JSONObject()
        document?.recycle(); document = null
        muted = true; hostMuted = false
        status = "Connecting…"
        invitation = input
        duration = seconds
        val live = LiveMeeting(context.applicationContext) { message ->
            main.post { if (generation == id) { status = message; notifyUi() } }
        }
        live.displayName = name
        live.syntheticSpeech = synthetic
        // The provider is read on each call, so the surface can be attached or replaced after
        // start.
        live.videoSurface = { surface?.invoke() }
        live.onUi = { state, isConnected ->
            main.post {
                if (generation == id) { ui = state; connected = isConnected; notifyUi() }
            }
        }
        live.onMicState = { nowMuted, byHost ->
            main.post { if (generation == id) { muted = nowMuted; hostMuted = byHost; notifyUi() } }
        }
        live.onFormat = { format ->
            main.post { if (generation == id) { shareFormat = format; notifyUi() } }
        }
        live.onVideoSize = { w, h ->
            main.post { if (generation == id) { width = w; height = h; notifyUi() } }
        }
        // Bitmaps are offered under this meeting's delivery round.
        live.onDocument = { bitmap -> documents.offer(mailbox, bitmap) }
        call = live
        try {
            context.startForegroundService(android.content.Intent(context, MeetingService::class.java))
        } catch (failure: Exception) {
            // The service could not be started: tear the meeting down again and
            // pass the error on to the caller.
            generation += 1
            documents.end()
            call = null; invitation = null
            status = "Could not start meeting"
            notifyUi()
            throw failure
        }
        notifyUi()
    }

    /**
     * Does nothing unless run is the current call, so a stale meeting cannot tear down a newer
     * one; retryInvitation is kept, so canRejoin becomes true.
     */
    fun fail(run: LiveMeeting?, error: String) {
        if (call != run) return
        generation += 1
        documents.end()
        document?.recycle(); document = null
        run?.cancel()
        call = null
        invitation = null
        status = error
        connected = false
        notifyUi()
    }

    /**
     * Runs the pending meeting on its own thread and hands the report back to
     * the service on the main thread; stops the service if nothing is pending.
     */
    fun execute(service: MeetingService) {
        // Reading and clearing invitation here means a second execute for the same meeting stops
        // the service.
        val active = call; val invitation = invitation; this.invitation = null
        if (active == null || invitation == null) { service.stopSelf(); return }
        Thread({
            // run blocks until the meeting ends, so it stays off the main thread; the report is
            // posted back.
            val report = active.run(invitation, duration)
            main.post { service.complete(report) }
        }, "ME meeting session").start()
    }

    fun finished(run: LiveMeeting?, report: org.json.JSONObject?) {
        if (call != run) return
        generation += 1
        documents.end()
        // Attach the document delivery summary when there is a report.
        report?.put("document_delivery", documents.report())
        shareFormat = ""
        lastReport = report; call = null; connected = false
        invitation = null
        // For example, state "ended" clears the retry and state "failed" keeps it for rejoin.
        if (report?.optString("state") != "failed") retryInvitation = null
        status = endMessage(report)
        document?.recycle(); document = null
        notifyUi()
    }

    internal fun endMessage(report: org.json.JSONObject?): String {
        if (report == null) return "The meeting ended."
        val state = report.optString("state")
        val outcome = report.optJSONObject("shutdown")?.optString("outcome").orEmpty()
        val error = report.optString("error")
        // Order matters: a cancelled or left meeting reads "You left the meeting." even when an
        // error is set, for example state "cancelled" with error "X".
        return when {
            state == "cancelled" ||
                outcome == "host_closed_after_leave" ||
                outcome == "leave_timeout" -> "You left the meeting."
            outcome == "host_requested" -> "The host ended the meeting."
            state == "ended" -> "The host ended the meeting."
            // An error such as "Connection failed" or one starting with "Retrying" falls back to
            // the generic text; any other non-empty error is shown as it is.
            state == "failed" || outcome == "transport_failed" ->
                if (error.isNotEmpty() &&
                    !error.startsWith("Connection lost") &&
                    !error.startsWith("Meeting cancelled") &&
                    error != "Connection failed" &&
                    !error.startsWith("Retrying")
                ) {
                    error
                } else {
                    "Connection lost. The meeting link dropped."
                }
            error.isNotEmpty() -> error
            else -> "The meeting ended."
        }
    }

    /**
     * Clearing the retry first makes canRejoin false after the meeting the user cancelled ends.
     */
    fun cancel() {
        retryInvitation = null
        call?.cancel()
    }

    val canRejoin: Boolean get() = call == null && retryInvitation != null

    /**
     * Returns silently with no retry pending; otherwise it restarts with synthetic false and
     * seconds 0, and start's checks still apply.
     */
    fun rejoin(context: android.content.Context) {
        val invitation = retryInvitation ?: return
        start(context, invitation, retryName)
    }

    private fun notifyUi() { observer?.invoke() }
}
