/*
 * Plays a live shared movie by pulling encoded video frames, document images and decoded audio
 * from NativeCore and presenting them on a caller-supplied Surface and an AudioTrack. start
 * launches two worker threads. The audio loop writes PCM to the track and publishes an
 * epoch-tagged audio clock. The video loop feeds H.264 frames to a MediaCodec and releases each
 * decoded buffer once that clock reaches its presentation time. Both loops poll
 * NativeCore.livePlaybackState about every 10 ms and tear down their decoder or track when the
 * epoch changes; each rebuilds a JSON status string about every 100 ms, which report merges and
 * close stops by joining both threads.
 */
/*
 * Works out the visible size of a decoded video frame from a MediaFormat. The crop keys give
 * inclusive pixel bounds, and the coded size is used whenever they are absent or out of range.
 */
package com.synevex.meetings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The surface supplier is polled on every video tick, pictureSize receives dimensions whenever a
 * decoder starts, the output format changes or a document is shown, and documentPicture receives
 * each decoded document bitmap and null on an epoch change; a positive testVideoWorkDelayMs makes
 * the video loop sleep about once per second.
 */
internal class MoviePlayback(
    private val surface: () -> Surface?,
    private val pictureSize: (Int, Int) -> Unit,
    private val documentPicture: (Bitmap?) -> Unit = { it?.recycle() },
    private val routes: AudioRouting? = null,
    private val testVideoWorkDelayMs: Long = 0,
) : AutoCloseable {
    // Epoch and position live in one immutable value, so the video thread reads a matching pair
    // from a single volatile write; -1 in either field means no usable clock.
    private data class AudioClock(val epoch: Long = -1, val position: Long = -1)
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    private var audioThread: Thread? = null
    @Volatile private var reportText = "{}"
    @Volatile var volume = 1f
    @Volatile var error = ""; private set

    @Volatile private var audioClock = AudioClock()
    @Volatile private var audioReportText = "{}"

    // Audio-thread state: the epoch the current AudioTrack belongs to, compared each tick with the
    // polled state.
    private var audioEpoch = -1L
    // Set by the video thread each tick: 1800 ms when movie jitter is at least 2000 ms in video
    // mode, otherwise 150 ms.
    private var decodeAheadMs = 150L

    private val queueStats = OutputQueueStats()
    private var decoder: MediaCodec? = null
    private var decoderSurface: Surface? = null
    private var decoderGeneration = -1L
    // The audio epoch the video thread expects; clockMs ignores an audio clock stamped with any
    // other epoch.
    private var expectedAudioEpoch = -1L
    private var epoch = -1L
    // A frame taken from NativeCore but not yet queued, kept when the codec has no free input
    // buffer and retried on the next tick.
    private var pending: ByteArray? = null
    // Index of one decoded buffer held until the clock reaches outputPts; -1 when none is held.
    private var outputIndex = -1
    private var outputPts = 0L
    private var lastPresented = 0L
    private var lateFrames = 0L
    private val pcm = ShortArray(968)
    // timing[0] and timing[1] carry the track's frame position and timestamp time into
    // liveMoviePlayback, and timing[2] returns the number of samples it wrote into pcm.
    private val timing = LongArray(3)
    private val audioTimestamp = AudioTimestamp()
    private var audio: AudioTrack? = null
    // pcmOffset equal to pcmCount means the current packet is fully written, so starting both at
    // 960 makes the first movieAudio call fetch a packet.
    private var pcmOffset = 960
    private var pcmCount = 960
    private var written = 0L
    // Stays -1 until the first packet after a track is built; deviceClockMs only checks its sign,
    // so it marks that the device clock has been anchored.
    private var clockBase = -1L
    private var epochWritten = 0L
    private var decoderName = ""
    private var width = 0
    private var height = 0
    private var decodeWorkUs = 0L
    private var inputFrames = 0L
    private var outputFrames = 0L
    // Atomic because the render callback increments it on the main looper while the video thread
    // reads it for the report.
    private val rendered = AtomicLong()
    private var shareResets = 0L
    private var previousSequence = -1L
    private var lastDecoderError = ""
    // True after every drop, so a new decoder starts only from a key frame.
    private var waitingKey = true
    private var decoderResets = 0L
    private var decoderErrors = 0L
    private var documents = 0L
    private var underruns = 0
    private var sumPresentationDelta = 0L
    private var maxPresentationDelta = 0L
    private var audioResyncs = 0L
    private var videoWorkMaxNs = 0L
    private var audioWorkMaxNs = 0L
    private var videoGapMaxNs = 0L
    private var audioGapMaxNs = 0L
    private var videoPreviousNs = 0L
    private var videoPriority = 0
    private var audioPriority = 0
    private var decoderInputs = 0L
    private var decoderOutputs = 0L
    private var decoderOutstandingMax = 0L
    private var sharedAudio = true
    // Position from the playback state, used as the clock when shared audio is off.
    private var silentPosition = -1L
    private var testVideoStalls = 0L
    private var testStallsWithAudioProgress = 0L
    private var nextTestStall = 0L

    // stop can throw when the codec is already in an error state; it is swallowed so release still
    // runs. Clearing waitingKey and the input/output counts makes the next decoder start at a key
    // frame with fresh outstanding-buffer tracking.
    private fun dropDecoder() {
        decoder?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        decoder = null
        decoderSurface = null
        outputIndex = -1
        waitingKey = true
        decoderInputs = 0
        decoderOutputs = 0
    }

    // The track's underrun count and head position are folded into running totals before release,
    // since they vanish with the track. Resetting pcmOffset and pcmCount to equal values and
    // previousSequence to -1 makes the next packet start a fresh track without being taken for a
    // sequence regression.
    private fun dropAudio() {
        audio?.let {
            queueStats.observe(it.playbackHeadPosition.toLong())
            queueStats.resetDevice()
            underruns += it.underrunCount
            it.pause()
            it.flush()
            it.release()
        }
        audio = null
        clockBase = -1
        epochWritten = 0
        pcmOffset = 960
        pcmCount = 960
        previousSequence = -1
    }

    // Builds a 48 kHz mono 16-bit streaming track with a buffer of at least 3840 bytes, which is
    // 1920 samples or 40 ms. The state check throws if the device refused the format, and play
    // starts the track at once so later non-blocking writes go straight to the device.
    private fun makeAudio() {
        val minimum = AudioTrack.getMinBufferSize(
            48000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) throw IllegalStateException("Movie audio format unavailable")
        audio = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, 3_840))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        checkNotNull(audio).run {
            check(state == AudioTrack.STATE_INITIALIZED)
            play()
        }
    }

    // Returns the shared-state position when shared audio is off; otherwise the audio clock only
    // when its epoch matches expectedAudioEpoch, else -1, which video treats as no clock.
    private fun clockMs(): Long {
        if (!sharedAudio) return silentPosition
        val clock = audioClock
        return if (clock.epoch == expectedAudioEpoch) clock.position else -1
    }

    // The head position is masked to an unsigned 32-bit value before NativeCore converts it;
    // sequence 0, count 0 and no reset distinguish this query from the packet registration in
    // movieAudio.
    private fun deviceClockMs(): Long =
        if (audio == null || clockBase < 0) -1
        else NativeCore.liveMovieClock(
            audioEpoch, audio!!.playbackHeadPosition.toLong() and 0xffff_ffffL,
            0, 0, false,
        )

    private fun publishAudioReport() {
        audioReportText = JSONObject()
            .put("output_queue", queueStats.report())
            .put("audio_epoch", audioEpoch)
            .put("movie_samples_written", written)
            .put("movie_clock_ms", deviceClockMs())
            .put("movie_audio_resync", audioResyncs)
            .put("movie_playback_head_samples", audio?.playbackHeadPosition?.toLong()?.and(0xffff_ffffL) ?: 0L)
            .put("movie_play_state", audio?.playState ?: 0)
            .put("routed_output_type", audio?.routedDevice?.type ?: 0)
            .put("movie_underruns", underruns + (audio?.underrunCount ?: 0))
            .put("audio_tick_gap_max_ms", audioGapMaxNs / 1_000_000.0)
            .put("audio_work_max_ms", audioWorkMaxNs / 1_000_000.0)
            .put("separate_media_workers", true)
            .toString()
    }

    // One tick every 2 ms: refresh the cached state at most every 10 ms, rebuild the track on an
    // epoch change, write audio if shared, then publish the clock. On failure while running, the
    // error is recorded and the track dropped; the finally block drops it again and clears the
    // clock so video stops following it.
    private fun audioLoop() {
        audioPriority = Process.getThreadPriority(Process.myTid())
        var state = JSONObject().put("epoch", 0).put("mode", "none")
        var lastTickNs = 0L
        var nextStateNs = 0L
        var nextReportNs = 0L
        try {
            while (running.get()) {
                val nowNs = System.nanoTime()
                if (lastTickNs != 0L) audioGapMaxNs = maxOf(audioGapMaxNs, nowNs - lastTickNs)
                if (nowNs >= nextStateNs) {
                    state = JSONObject(NativeCore.livePlaybackState())
                    nextStateNs = nowNs + 10_000_000L
                }
                // audio_epoch falls back to epoch when the state omits it.
                val nextEpoch = state.optLong("audio_epoch", state.getLong("epoch"))
                if (nextEpoch != audioEpoch) {
                    // The clock is cleared before the track is dropped, so the video thread stops
                    // using positions from the old epoch first.
                    audioClock = AudioClock()
                    dropAudio()
                    audioEpoch = nextEpoch
                }
                // shared_audio defaults to true only in video mode.
                if (state.optBoolean("shared_audio", state.getString("mode") == "video")) movieAudio()
                // Published every tick; without a track or an anchored clock the position is -1.
                audioClock = AudioClock(audioEpoch, deviceClockMs())
                audioWorkMaxNs = maxOf(audioWorkMaxNs, System.nanoTime() - nowNs)
                if (nowNs >= nextReportNs) {
                    publishAudioReport()
                    nextReportNs = nowNs + 100_000_000L
                }
                Thread.sleep(2)
                lastTickNs = nowNs
            }
        } catch (error: Throwable) {
            if (running.get()) {
                lastDecoderError = error.message ?: "Movie audio failed"
                dropAudio()
            }
        } finally {
            publishAudioReport()
            dropAudio()
            audioClock = AudioClock()
        }
    }

    // Each call ensures a track, applies route gain and device, fetches one packet if the last one
    // is drained, then writes as much as the track accepts without blocking.
    private fun movieAudio() {
        if (audio == null) makeAudio()
        audio!!.apply {
            queueStats.observe(playbackHeadPosition.toLong())
            // Track volume comes only from the route gain; the volume field is applied to the
            // samples by MediaBoost.
            setVolume(routes?.outputGain(1f) ?: 1f)
            if (preferredDevice?.id != routes?.outputDevice?.id) setPreferredDevice(routes?.outputDevice)
        }
        if (pcmOffset == pcmCount) {
            val hasTimestamp = audio!!.getTimestamp(audioTimestamp)
            timing[0] = if (hasTimestamp) audioTimestamp.framePosition else 0
            timing[1] = if (hasTimestamp) audioTimestamp.nanoTime else 0
            // A result below -1 is a decode failure and throws to audioLoop; -1 means no packet is
            // ready, so nothing is written this tick.
            val sequence = NativeCore.liveMoviePlayback(audioEpoch, pcm, timing)
            if (sequence < -1) throw IllegalStateException("Movie Opus decoding failed")
            if (sequence < 0) return
            // A sequence not above the previous one, such as 50 after 50, means the stream went
            // back, so the track is rebuilt to discard queued samples; a jump such as 50 to 53 is
            // only counted as a resync.
            if (previousSequence >= 0 && sequence <= previousSequence) {
                dropAudio()
                makeAudio()
                audioResyncs += 1
            }
            if (previousSequence >= 0 && sequence > previousSequence + 1) audioResyncs += 1
            var clockReset = false
            // At 20 ms per sequence, sequence 150 gives a base of 3000 ms; the reset flag tells
            // NativeCore this packet anchors a new track.
            if (clockBase < 0) {
                clockBase = sequence * 20
                clockReset = true
            }
            pcmCount = timing[2].toInt()
            MediaBoost.apply(pcm, pcmCount, volume)
            NativeCore.liveMovieClock(audioEpoch, 0, sequence, pcmCount, clockReset)
            previousSequence = sequence
            pcmOffset = 0
        }
        val writeStarted = System.nanoTime()
        // A non-blocking write may accept only part of the packet; the rest is written from
        // pcmOffset on later ticks. A negative count is an error, so the track is rebuilt and the
        // packet's remainder skipped.
        val count = audio!!.write(pcm, pcmOffset, pcmCount - pcmOffset, AudioTrack.WRITE_NON_BLOCKING)
        queueStats.wrote(count, pcmCount - pcmOffset, System.nanoTime() - writeStarted)
        if (count < 0) {
            dropAudio()
            makeAudio()
            audioResyncs += 1
            return
        }
        pcmOffset += count
        written += count
        epochWritten += count
    }

    // The image starts after the 48-byte header. Bounds are read first without allocating pixels
    // and must lie within 1920 by 1200. RGB_565 is tried first, then ARGB_8888 if that returns
    // null; on out-of-memory, one RGB_565 retry follows a GC, and a final failure throws to the
    // video loop.
    private fun showDocument(data: ByteArray) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 48, data.size - 48, bounds)
        check(bounds.outWidth in 1..1920 && bounds.outHeight in 1..1200) { "Invalid document dimensions" }
        fun decodeImage(format: Bitmap.Config): Bitmap? =
            BitmapFactory.decodeByteArray(
                data,
                48,
                data.size - 48,
                BitmapFactory.Options().apply {
                    inPreferredConfig = format
                    inMutable = false
                },
            )

        val image = try {
            decodeImage(Bitmap.Config.RGB_565) ?: decodeImage(Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) {
            System.gc()
            try {
                decodeImage(Bitmap.Config.RGB_565)
            } catch (_: OutOfMemoryError) {
                null
            }
        }
        if (image == null) throw IllegalStateException("Document decode failed")
        width = image.width
        height = image.height
        pictureSize(width, height)
        documentPicture(image)
        documents += 1
    }

    // One video tick: fetch or keep a pending frame, route documents to showDocument, queue video
    // input, and release at most one decoded buffer against the clock.
    private fun video(mode: String) {
        val target = surface()?.takeIf { it.isValid }
        // With no valid surface in video mode the decoder is dropped and the frame fetched with a
        // deadline of clock plus 150 ms, or -1 without a clock, is discarded.
        if (target == null && mode == "video") {
            decoder?.run { dropDecoder() }
            pending = null
            val clock = clockMs()
            NativeCore.liveVideoFrame(epoch, if (clock >= 0) clock + 150 else -1)
            return
        }
        // A codec is configured for one surface, so a changed surface forces a new decoder.
        if (decoder != null && decoderSurface !== target) dropDecoder()
        val current = clockMs()
        // In video mode the deadline is clock plus decodeAheadMs, for example 10000 + 150 = 10150,
        // or -1 without a clock; other modes pass Long.MAX_VALUE.
        if (pending == null) {
            pending = NativeCore.liveVideoFrame(
                epoch,
                if (mode == "video") {
                    if (current >= 0) current + decodeAheadMs else -1
                } else Long.MAX_VALUE,
            )
        }
        pending?.let { frame ->
            // 48-byte header: epoch, generation, pts, key flag, width, height, document flag, document id
            val wrapped = ByteBuffer.wrap(frame)
            val frameEpoch = wrapped.getLong()
            val generation = wrapped.getLong()
            val pts = wrapped.getLong()
            val keyFrame = wrapped.getInt() != 0
            val frameWidth = wrapped.getInt()
            val frameHeight = wrapped.getInt()
            val document = wrapped.getInt() != 0
            if (frameEpoch != epoch) {
                pending = null
                return
            }
            // Three longs and four ints fill 40 bytes, so the document id is the long at offset
            // 40. The ack sits in finally, so NativeCore is acknowledged even when decoding
            // throws.
            if (document) {
                dropDecoder()
                val ack = ByteBuffer.wrap(frame).getLong(40)
                try {
                    showDocument(frame)
                } finally {
                    NativeCore.liveDocumentAck(epoch, ack)
                }
                pending = null
                return
            }
            // Reached only outside video mode without a surface; video frames cannot be shown, so
            // they are discarded.
            if (target == null) {
                pending = null
                return
            }
            // A new generation means a new stream, so the old decoder cannot be reused.
            if (decoderGeneration != generation) {
                dropDecoder()
                decoderGeneration = generation
            }
            if (waitingKey && !keyFrame) {
                pending = null
                return
            }
            // The decoder is sized from the frame header, allows 1 MiB inputs, and prefers the
            // codec named by DecoderCapabilities when one is set.
            if (decoder == null) {
                val format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight,
                )
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1_048_576)
                val named = DecoderCapabilities.decoderName?.let(MediaCodec::createByCodecName)
                decoder = named ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                decoderName = decoder!!.name
                decoder!!.configure(format, target, null, 0)
                decoder!!.setOnFrameRenderedListener(
                    { _, _, _ -> rendered.incrementAndGet() },
                    Handler(Looper.getMainLooper()),
                )
                decoder!!.start()
                decoderSurface = target
                waitingKey = false
                decoderResets += 1
                width = frameWidth
                height = frameHeight
                pictureSize(width, height)
            }
            // Zero timeout: with no free input buffer the frame stays pending. An oversized frame
            // throws, which the loop turns into a decoder drop; pts is in milliseconds and the
            // codec expects microseconds.
            val input = decoder!!.dequeueInputBuffer(0)
            if (input >= 0) {
                val destination = decoder!!.getInputBuffer(input)!!
                check(destination.capacity() >= frame.size - 48) { "Video input exceeds codec buffer" }
                destination.clear()
                destination.put(frame, 48, frame.size - 48)
                decoder!!.queueInputBuffer(input, 0, frame.size - 48, pts * 1_000, 0)
                inputFrames += 1
                decoderInputs += 1
                decoderOutstandingMax = maxOf(decoderOutstandingMax, decoderInputs - decoderOutputs)
                pending = null
            }
        }
        // Only one output buffer is held at a time; a format change updates the reported size
        // instead of yielding a buffer.
        decoder?.let { codec ->
            if (outputIndex < 0) {
                val info = MediaCodec.BufferInfo()
                val index = codec.dequeueOutputBuffer(info, 0)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val (nextWidth, nextHeight) = videoDisplaySize(codec.outputFormat)
                        width = nextWidth
                        height = nextHeight
                        pictureSize(width, height)
                    }
                    index >= 0 -> {
                        outputIndex = index
                        decoderOutputs += 1
                        outputPts = info.presentationTimeUs / 1_000
                    }
                }
            }
            // A buffer is released once the clock reaches its pts and rendered only if at most 150
            // ms late: clock 5100 with pts 5000 renders, clock 5200 drops it as late. A clock of
            // -1 holds any buffer whose pts is 0 or more.
            if (outputIndex >= 0 && current >= outputPts) {
                val delta = current - outputPts
                val render = delta <= 150
                codec.releaseOutputBuffer(outputIndex, render)
                outputIndex = -1
                if (render) {
                    lastPresented = outputPts
                    outputFrames += 1
                    sumPresentationDelta += delta
                    maxPresentationDelta = maxOf(maxPresentationDelta, delta)
                } else lateFrames += 1
            }
        }
    }

    // A second start fails the check; audio and video run on separate threads so a stall in one
    // does not block the other.
    fun start() {
        check(running.compareAndSet(false, true))
        audioThread = Thread(::audioLoop, "ME movie audio").apply { start() }
        thread = Thread({
            try {
                var state = JSONObject().put("epoch", 0).put("mode", "none")
                var nextReportNs = 0L
                var nextStateNs = 0L
                videoPriority = Process.getThreadPriority(Process.myTid())
                try {
                    while (running.get()) {
                        val nowNs = System.nanoTime()
                        if (videoPreviousNs != 0L) {
                            videoGapMaxNs = maxOf(videoGapMaxNs, nowNs - videoPreviousNs)
                        }
                        videoPreviousNs = nowNs
                        if (nowNs >= nextStateNs) {
                            state = JSONObject(NativeCore.livePlaybackState())
                            nextStateNs = nowNs + 10_000_000L
                        }
                        expectedAudioEpoch = state.optLong("audio_epoch", state.getLong("epoch"))
                        val nextEpoch = state.getLong("epoch")
                        val mode = state.getString("mode")
                        sharedAudio = state.optBoolean("shared_audio", mode == "video")
                        silentPosition = state.optLong("playback_position_ms", -1)
                        val movieJitter = state.optLong("movie_jitter_ms", 500)
                        // High jitter widens the decode-ahead window so frames are fetched further
                        // before their time.
                        decodeAheadMs = if (mode == "video" && movieJitter >= 2_000) 1_800 else 150
                        // An epoch change clears the decoder, the shown document and any pending
                        // frame, and resets the generation so the next frame builds a new decoder.
                        if (nextEpoch != epoch) {
                            dropDecoder()
                            documentPicture(null)
                            pending = null
                            epoch = nextEpoch
                            decoderGeneration = -1
                            shareResets += 1
                        }
                        if (mode != "none") {
                            try {
                                val started = System.nanoTime()
                                try {
                                    // The injected stall runs at most once per second and sleeps
                                    // at most 1 s; a stall is counted as audio progress when the
                                    // audio clock kept its epoch and advanced at least 100 ms
                                    // meanwhile.
                                    if (
                                        testVideoWorkDelayMs > 0 &&
                                        started >= nextTestStall
                                    ) {
                                        nextTestStall = started + 1_000_000_000L
                                        testVideoStalls += 1
                                        val before = audioClock
                                        Thread.sleep(testVideoWorkDelayMs.coerceAtMost(1_000L))
                                        val after = audioClock
                                        if (before.epoch == after.epoch && before.position >= 0 &&
                                            after.position - before.position >= 100
                                        ) {
                                            testStallsWithAudioProgress += 1
                                        }
                                    }
                                    video(mode)
                                } finally {
                                    // Timing runs in finally, so work time is counted even when
                                    // video throws.
                                    val ended = System.nanoTime() - started
                                    decodeWorkUs += ended / 1_000
                                    videoWorkMaxNs = maxOf(videoWorkMaxNs, ended)
                                }
                            } catch (error: Throwable) {
                                decoderErrors += 1
                                lastDecoderError = error.message ?: "Video decoder failed"
                                dropDecoder()
                                pending = null
                            }
                        }
                        if (nowNs >= nextReportNs) {
                            nextReportNs = nowNs + 100_000_000L
                            reportText = JSONObject()
                                .put("epoch", epoch)
                                .put("mode", mode)
                                .put("share_resets", shareResets)
                                .put("movie_volume", volume.toDouble())
                                .put("decoder", decoderName)
                                .put("width", width)
                                .put("height", height)
                                .put("decode_work_us", decodeWorkUs)
                                .put("video_input", inputFrames)
                                .put("video_presented", outputFrames)
                                .put("surface_rendered", rendered.get())
                                .put("last_presented_ms", lastPresented)
                                .put("video_late", lateFrames)
                                .put("decoder_resets", decoderResets)
                                .put("decoder_errors", decoderErrors)
                                .put("last_decoder_error", lastDecoderError)
                                .put("documents", documents)
                                .put("video_work_max_ms", videoWorkMaxNs / 1_000_000.0)
                                .put("video_tick_gap_max_ms", videoGapMaxNs / 1_000_000.0)
                                .put("decode_ahead_ms", decodeAheadMs)
                                .put("decoder_outstanding_max", decoderOutstandingMax)
                                .put("video_thread_priority", videoPriority)
                                .put("audio_thread_priority", audioPriority)
                                .put("test_video_stalls", testVideoStalls)
                                .put(
                                    "test_stalls_with_audio_progress",
                                    testStallsWithAudioProgress,
                                )
                                .put("presentation_delta_max_ms", maxPresentationDelta)
                                .put(
                                    "presentation_delta_mean_ms",
                                    if (outputFrames > 0) sumPresentationDelta.toDouble() / outputFrames
                                    else 0,
                                )
                                .put("clock", if (sharedAudio) "movie AudioTrack playback head" else "monotonic share clock")
                                .put("error", error)
                                .toString()
                        }
                        Thread.sleep(2)
                    }
                } catch (error: Throwable) {
                    if (running.get()) {
                        lastDecoderError = error.message ?: "Movie playback failed"
                        dropDecoder()
                    }
                }
            } finally {
                // Releases the codec however the loop ends.
                dropDecoder()
            }
        }, "ME movie playback").apply { start() }
    }

    // Audio keys overwrite same-named video keys, the three visible-report counts are added when a
    // visible report exists, and error is written last.
    fun report(): JSONObject =
        JSONObject(reportText).also { combined ->
            val audio = JSONObject(audioReportText)
            for (name in audio.keys()) combined.put(name, audio.get(name))
            MeetingSession.visibleReport?.invoke()?.let { visible ->
                for (name in listOf("visible_samples", "visible_changes", "visible_unchanged_ms")) {
                    combined.put(name, visible.optLong(name))
                }
            }
            combined.put("error", error)
        }

    // Clearing running first lets both loops leave after their current tick; the joins wait until
    // their finally blocks have released the codec and track.
    override fun close() {
        running.set(false)
        thread?.join()
        audioThread?.join()
    }
}

/**
 * Visible frame size taken from the format's crop keys. Falls back to the coded
 * width and height when the crop keys are missing or describe an invalid area.
 */
fun videoDisplaySize(format: MediaFormat): Pair<Int, Int> {
    val codedWidth = format.getInteger(MediaFormat.KEY_WIDTH)
    val codedHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
    val keys = listOf(
        "crop-left",
        "crop-right",
        "crop-top",
        "crop-bottom"
    )
    // If any one of the four keys is missing, the crop is ignored.
    if (!keys.all(format::containsKey)) return codedWidth to codedHeight
    val left = format.getInteger(keys[0])
    val right = format.getInteger(keys[1])
    val top = format.getInteger(keys[2])
    val bottom = format.getInteger(keys[3])
    if (left < 0 || top < 0 || right < left || bottom < top ||
        right >= codedWidth || bottom >= codedHeight
    ) return codedWidth to codedHeight
    // The bounds are inclusive: coded 1920x1088 with left 0, right 1919, top 0, bottom 1079 gives
    // 1920x1080.
    return (right - left + 1) to (bottom - top + 1)
}
