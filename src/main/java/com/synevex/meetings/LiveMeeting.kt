package com.synevex.meetings

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.Surface
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class LiveMeeting(private val context: Context, private val show: (String) -> Unit) {
    private val service = System.getProperty("meetings.relay") ?: "https://meeting-relay.example"
    @Volatile private var activeRequest: HttpsURLConnection? = null
    @Volatile private var audio: SpeechAudio? = null
    @Volatile var routing: AudioRouting? = null
        private set
    private var movie: MoviePlayback? = null
    @Volatile var movieVolume = 1f
    private var room = ""
    private var token = SetupEnvelope.hex(SetupEnvelope.random())
    @Volatile var keysetId = ""
        private set
    val cancelled = AtomicBoolean(false)
    private var joined = false
    private var transportStage = 0
    var silenceTestOutput = false
    var testMicrophone = false
    var syntheticSpeech = false
    internal var testVideoWorkDelayMs = 0L
    var videoSurface: (() -> Surface?)? = null
    var onUi: (JSONObject, Boolean) -> Unit = { _, _ -> }
    var onMicState: (Boolean, Boolean) -> Unit = { _, _ -> }
    var onDocument: (Bitmap?) -> Unit = { it?.recycle() }
    var onFormat: (String) -> Unit = {}
    var onVideoSize: (Int, Int) -> Unit = { _, _ -> }
    var displayName: String? = Build.MODEL
    var displayPicture: String = ParticipantPicture.load(context)

    fun setSpeechVolume(id: String, percent: Int) =
        NativeCore.liveSpeechVolume(id.toByteArray(Charsets.UTF_8), percent)

    fun sendChat(text: String) =
        NativeCore.liveChat(text.toByteArray(Charsets.UTF_8))

    fun playbackReport(): JSONObject =
        JSONObject()
            .put("audio", audio?.report())
            .put("movie", movie?.report())
            .put("routing", routing?.report())

    fun setMicMuted(muted: Boolean) {
        if (!muted) {
            if (routing?.focused == false) {
                show("Audio interrupted")
                return
            }
            val speech = audio ?: return
            if (!speech.microphoneAvailable && !syntheticSpeech) {
                show("Microphone permission is required to speak.")
                return
            }
// No local unmute through server mute.
            if (JSONObject(NativeCore.liveStatus()).optJSONObject("speech")
                    ?.optBoolean("host_muted") == true
            ) {
                show("Microphone muted by host")
                return
            }
        }
NativeCore.liveMute(muted)
    }

    fun toggleMute() {
        val speech = JSONObject(NativeCore.liveStatus()).optJSONObject("speech") ?: return
        setMicMuted(!speech.optBoolean("muted", true))
    }

    fun cancel() {
        cancelled.set(true)
        activeRequest?.disconnect()
    }

    private fun pause(ms: Long) {
        val deadline = System.nanoTime() + ms * 1_000_000L
        while (System.nanoTime() < deadline) {
            if (cancelled.get()) error("Cancelled")
            Thread.sleep(100)
        }
    }

    private fun request(
        action: String,
        extra: JSONObject = JSONObject(),
        admission: Boolean = false,
    ): JSONObject {
        if (cancelled.get() && action != "close") error("Cancelled")
        val body = JSONObject().put("action", action).put("code", room).put("token", token)
        val fields = extra.keys()
        while (fields.hasNext()) {
            val field = fields.next()
            body.put(field, extra.get(field))
        }
        val connection = URL(service + if (admission) "/v2/admission" else "/v4/meeting")
            .openConnection() as HttpsURLConnection
        activeRequest = connection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytesLimited(65536) } ?: ByteArray(0)
            val result = JSONObject(bytes.toString(Charsets.UTF_8).ifEmpty { "{}" })
            if (admission && status == 409 &&
                result.optString("error") == "Host has not started this meeting"
            ) return JSONObject().put("waiting", true)
            if (status !in 200..299) {
                error(
                    when (status) {
                        403 -> "Admission denied or participant removed."
                        404, 410 -> "Meeting ended or invitation unavailable. " +
                            "Ask the host for a current invitation."
                        409 -> "Meeting is full or this invitation is already in use."
                        423 -> "Meeting is locked."
                        else -> "Setup request failed (HTTP $status)."
                    },
                )
            }
            return result
        } finally {
            activeRequest = null
            connection.disconnect()
        }
    }

    fun run(input: String, seconds: Int = 0): JSONObject {
// Retry with a fresh token while the direct transport fails, up to two more times.
        transportStage = 0
        while (true) {
            val result = runAttempt(input, seconds)
            if (cancelled.get() || !willRetry(result)) {
                return result.put("transport_attempts", transportStage + 1)
            }
            transportStage += 1
            token = SetupEnvelope.hex(SetupEnvelope.random())
            joined = false
            show("Retrying connection…")
            try {
                pause(500)
            } catch (error: Exception) {
                if (!cancelled.get()) throw error
                return result
                    .put("state", "cancelled")
                    .put("error", "You left the meeting.")
                    .put("transport_attempts", transportStage)
            }
        }
    }

    // A failed direct transport is retried while fewer than three attempts have run.
    private fun willRetry(report: JSONObject) =
        report.optBoolean("direct_failed") && transportStage < 2

    private fun runAttempt(input: String, seconds: Int): JSONObject {
        val directory = File(context.noBackupFilesDir, "live").apply { mkdirs() }
        val scratch = File(directory, "session").apply { mkdirs() }
        File(scratch, "live-result.json").delete()
        var report = JSONObject().put("state", "failed")
val diagnostics = try { PlaybackDiagnostics(context) } catch (_: Exception) { null }

        try {
require(Invitation.valid(input)) { "Paste a complete protected invitation." }
        val invitation = Invitation.normalize(input) ?: error("Invalid invitation")
        val (_, keysetId, key, roomPart) = invitation.split('.', limit = 4)
        this.keysetId = keysetId
        val keysetBytes = Keysets(context).resolve(keysetId)
        if (roomPart.startsWith("MEI1")) {
            // The room part carries an admission plan that the host resolves to a room.
            while (true) {
                show("Waiting for the host… Cancel is available.")
                val planFields = roomPart.split('.')
                val resolved = request(
                    "resolve",
                    JSONObject().put("plan", planFields[1]).put("invitation", roomPart),
                    admission = true,
                )
                if (!resolved.optBoolean("waiting")) {
                    room = resolved.getString("room")
                    break
                }
                pause(5_000)
            }
        } else {
            room = roomPart
        }
        require(room.matches(Regex("[A-Z2-7]{16}")))
        // Member id persists per service and room across attempts.
        val memberFile = File(directory, "${SetupEnvelope.hash("$service|$room")}.member")
        if (!memberFile.exists()) {
            memberFile.outputStream().use {
                it.write(SetupEnvelope.hex(SetupEnvelope.random()).toByteArray())
            }
        }
        val member = memberFile.readText()
        require(member.matches(Regex("[a-f0-9]{64}")))
        val joinExtra = JSONObject()
            .put("member", member)
            .put("name", displayName)
            // Tells the host which transport retry stage this attempt is in.
            .put(
                "transport_retry",
                JSONObject()
                    .put("stage", transportStage)
                    .put("repaired", false),
            )
        if (roomPart.startsWith("MEI1")) joinExtra.put("invitation", roomPart)
        while (true) {
            show("Requesting admission…")
            val joinResult = request("join", joinExtra)
            joined = true
            if (joinResult.optString("state") == "approved") {
                File(scratch, "admission.json").writeText(joinResult.getJSONObject("admission").toString())
                break
            }
            show("Waiting for host approval…")
            pause(2_000)
        }
val sas = SetupEnvelope.hash(token)
        show("Waiting for the host connection…")
        var poll = request("poll")
        while (poll.isNull("description")) {
            pause(2_000)
            show("Waiting for the host connection…")
            poll = request("poll")
        }
        val envelope = poll.getJSONObject("description")
        require(
            envelope.getString("application") == "ME-Setup-2" &&
                envelope.getString("type") == "offer",
        )
        val offer = JSONObject(
            SetupEnvelope.open(
                key,
                SetupEnvelope.context(keysetId, room, sas, "offer"),
                envelope.getString("sealed")
            ),
        )
        require(
            offer.getString("application") == "AudioDemo-8" &&
                offer.getInt("version") == 1 && offer.getString("type") == "offer",
        )
        val sessionInit = offer.getJSONObject("session_init")
        require(
            sessionInit.getInt("version") == 1 &&
                sessionInit.getString("keyset") == keysetId,
        )
// Stage inputs before ownership transfers to native code.
        File(scratch, "profile.json").writeText(JSONObject()
            .put("name", displayName).put("picture", displayPicture).toString())
        File(scratch, "keyset.bin").writeBytes(keysetBytes)
        File(scratch, "session.json").writeText(sessionInit.toString())
        File(scratch, "offer.json").writeText(offer.toString())
        File(scratch, "decoder.json")
            .writeText(DecoderCapabilities.report().toString())
        show("Initializing SyneVex and connecting…")
val liveJson = JSONObject(NativeCore.liveStart(scratch.absolutePath))
        if (liveJson.has("error")) error(liveJson.optString("error"))
        if (cancelled.get()) error("Cancelled")
        val answerEnvelope = JSONObject()
            .put("version", 1)
            .put("type", "answer")
            .put("application", "ME-Setup-2")
        answerEnvelope.put(
            "sealed",
            SetupEnvelope.seal(
                key,
                SetupEnvelope.context(keysetId, room, sas, "answer"),
                liveJson.toString(),
            ),
        )
        ReceivedFiles.start(context)
val newRouting = AudioRouting(context)
        newRouting.start()
        routing = newRouting
        val speech = SpeechAudio(context, syntheticSpeech, routing, silenceTestOutput)
        speech.start()
        audio = speech
// The test video work delay applies only to debuggable builds.
val debuggable = context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        videoSurface?.let {
            MoviePlayback(
                it, onVideoSize, onDocument, routing,
                if (debuggable) testVideoWorkDelayMs else 0L,
            )
                .also { playback -> playback.start(); movie = playback }
        }
        request("publish", JSONObject().put("description", answerEnvelope))
        listOf("session.json", "offer.json", "admission.json")
            .forEach { File(scratch, it).delete() }
        val start = System.nanoTime()
        var enabledTestSpeech = false
        while (true) {
            if (cancelled.get()) break
            report = JSONObject(NativeCore.liveStatus())
            val state = report.getString("state")
            onUi(JSONObject(NativeCore.liveUi()), state == "connected")
            // Test modes unmute once, on the first connected status.
            if (!enabledTestSpeech && state == "connected") {
                if (syntheticSpeech || testMicrophone) NativeCore.liveMute(false)
                enabledTestSpeech = true
            }
            routing?.let { report.put("audio_routing", it.report()) }
            audio?.let {
                report.put("audio_device", it.report())
                    .put("speech_playback", it.playbackFrames > 0)
                if (it.error.isNotEmpty()) error(it.error)
            }
            movie?.let { playback ->
                playback.volume = movieVolume
                report.put("movie_playback", playback.report())
            }
            val activeMedia = report.optJSONObject("media") ?: JSONObject()
            val movieStatus = report.optJSONObject("movie_playback") ?: JSONObject()
// Prefer the decoder shown during the selected source's current share epoch.
            val selectedVideo = when {
                state != "connected" -> "none"
                !report.optBoolean("share_video", true) ->
                    "none"

                else -> activeMedia.optString("mode")
            }
val displayedMedia = when {
                selectedVideo != "document" && selectedVideo != "display" -> activeMedia
                movieStatus.optLong(
                    "epoch",
                    -1,
                ) == activeMedia.optLong("epoch", -2) -> movieStatus

                else -> activeMedia
            }
            onFormat(
                ShareFormat.label(
                    selectedVideo,
                    displayedMedia.optInt("width"),
                    displayedMedia.optInt("height"),
                    activeMedia.optInt("fps"),
                ),
            )
diagnostics?.let { try { it.sample(report) } catch (_: Exception) {} }
            if (state == "connected") {
                NativeCore.liveDiagnostics(
                    PlaybackFeedback.snapshot(movieStatus, null)
                        .put("documents_drawn", MeetingSession.documentDrawCount())
                        .put("visible_samples", movieStatus.optLong("visible_samples"))
                        .put("visible_changes", movieStatus.optLong("visible_changes"))
                        .put(
                            "visible_unchanged_ms",
                            movieStatus.optLong("visible_unchanged_ms"),
                        )
                        .toString(),
                )
            }
            val speechStatus = report.optJSONObject("speech")
            val micMuted = speechStatus?.optBoolean("muted", true) ?: true
            val hostMuted = speechStatus?.optBoolean("host_muted", false) ?: false
            onMicState(micMuted, hostMuted)
val micText = when {
                speechStatus?.optBoolean("host_muted", false) == true ->
                    "Microphone muted by host"

                speechStatus != null ->
                    if (speechStatus.optBoolean("muted", true)) "Microphone muted"
                    else "Microphone live"

                else -> "Microphone muted"
            }
            show(
                when {
                    state != "connected" -> "Connection: $state"
                    routing?.focused == false -> "Audio interrupted • Mic muted"
                    else -> "Connected • $micText"
                },
            )
            if (state == "failed") {
                report.put(
                    "error",
                    if (willRetry(report)) {
                        "Retrying connection…"
                    } else {
                        "Connection lost. The meeting link dropped."
                    },
                )
            }
            if (state in listOf("failed", "ended", "cancelled")) break
            if (seconds > 0 && (System.nanoTime() - start) / 1_000_000_000L >= seconds) break
            pause(500)
        }
        if (cancelled.get() && report.optString("state") !in listOf("failed", "ended")) {
            report.put("state", "cancelled").put("error", "You left the meeting.")
        }
    } catch (error: Exception) {
val status = if (cancelled.get()) "cancelled" else "failed"
        report.put("state", status)
        report.put(
            "error",
            if (cancelled.get()) {
                "You left the meeting."
            } else {
                error.message ?: "Connection failed"
            },
        )
        show(report.optString("error"))
    } finally {
val steps = CleanupSteps()
        steps.run("format") { onFormat("") }
        steps.run("files") { ReceivedFiles.stop() }
        steps.run("file-report") {
            val file = ReceivedFiles.outgoing
            report.put(
                "file_send",
                JSONObject()
                    .put("state", file.optString("state"))
                    .put("sent", file.optLong("sent"))
                    .put("acked", file.optLong("acked"))
                    .put("media_pauses", file.optLong("media_pauses")),
            )
            val transfer = ReceivedFiles.status
            report.put(
                "file_transfer",
                JSONObject()
                    .put("state", transfer.optString("state"))
                    .put("size", transfer.optLong("size"))
                    .put("received", transfer.optLong("received")),
            )
        }
steps.run("ui") { onUi(JSONObject(NativeCore.liveUi()), false) }
        val playback = movie
        movie = null
        steps.run("movie-close") { playback?.close() }
        steps.run("movie-report") { playback?.let { report.put("movie_playback", it.report()) } }
        val speech = audio
        audio = null
        steps.run("speech-report") { speech?.let { report.put("audio_device", it.report()) } }
        steps.run("speech-close") { speech?.close() }
        val duplex = routing
        routing = null
        steps.run("routing") { duplex?.close() }
        steps.run("native") { NativeCore.liveStop() }
// Preserve native close records unless cancellation already owns the status.
        report.put("cleanup_errors", steps.errors)
        val nativeReport = File(scratch, "live-result.json")
        if (nativeReport.exists()) {
            try {
                val nativeStatus = JSONObject(nativeReport.readText())
                if (nativeStatus.has("shutdown")) {
                    report.put("shutdown", nativeStatus.getJSONObject("shutdown"))
                }
                if (
                    nativeStatus.has("state") &&
                    report.optString("state") != "cancelled"
                ) {
                    when (val nativeState = nativeStatus.optString("state")) {
                        "failed", "ended", "cancelled" ->
                            report.put("state", nativeState)
                    }
                }
                if (nativeStatus.optJSONObject("speech")
                        ?.optJSONObject("receiver")
                        ?.optJSONObject("arrival_trace")
                        ?.has("windows") == true
                ) {
                    report.put(
                        "native_speech_trace",
                        nativeStatus.getJSONObject("speech"),
                    )
                }
            } catch (_: Exception) {
            }
        }
// Keep failure priority; otherwise map native close to user choice.
        if (
            cancelled.get() &&
            report.optString("state") != "failed"
        ) {
            report.put("state", "cancelled")
                .put("error", "You left the meeting.")
        }
        report.put("end_message", MeetingSession.endMessage(report))
// Release the admission once joined.
        if (joined) try { request("close") } catch (_: Exception) {}
        listOf("session.json", "offer.json", "admission.json", "keyset.bin", "profile.json", "decoder.json").forEach {
            File(scratch, it).delete()
        }
        report.put("app", AppVersion.metadata(context))
        File(context.filesDir, "live-report.json").writeText(report.toString(2))
diagnostics?.let { try { it.sample(report, true) } catch (_: Exception) {} }
    }
        return report
    }
}
