/*
 * The meeting's speech audio: one paced thread that every 20 ms plays the speech that
 * NativeCore.livePlayback mixes through an AudioTrack and hands 20 ms of microphone input to
 * NativeCore.liveCapture; the microphone opens once the RECORD_AUDIO permission is held. With
 * synthetic speech a 440 Hz tone stands in for the microphone; silence mutes the track's output
 * for tests. error holds the reason the audio stopped, empty while it runs.
 */
package com.synevex.meetings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.sin

class SpeechAudio(
    private val context: Context,
    private val synthetic: Boolean,
    private val routing: AudioRouting?,
    private val silence: Boolean,
) {
    val microphoneAvailable get() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    @Volatile var playbackFrames = 0L; private set
    @Volatile var capturedFrames = 0L; private set
    @Volatile var error = ""; private set
    @Volatile private var running = false
    private var thread: Thread? = null
    private var track: AudioTrack? = null
    @Volatile private var recorder: AudioRecord? = null
    private var microphoneOpened = false

    fun start() {
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(FRAME * 2 * 8)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().apply { play() }
        running = true
        thread = Thread({ loop() }, "ME speech audio").apply { start() }
    }

    private fun loop() {
        val played = ShortArray(FRAME)
        val captured = ShortArray(FRAME)
        var phase = 0L
        var next = SystemClock.elapsedRealtime()
        try {
            while (running) {
                val count = NativeCore.livePlayback(played, playbackFrames, System.nanoTime())
                if (count > 0) {
                    if (silence) played.fill(0, 0, count)
                    track?.setVolume(routing?.outputGain(1f) ?: 1f)
                    track?.write(played, 0, count, AudioTrack.WRITE_NON_BLOCKING)
                    playbackFrames += count
                }
                if (!synthetic && !microphoneOpened && microphoneAvailable) {
                    microphoneOpened = true
                    recorder = try {
                        @Suppress("MissingPermission")
                        AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, FRAME * 2 * 8).apply { startRecording() }
                    } catch (failure: Exception) { null }
                }
                val input = recorder
                if (synthetic) {
                    for (i in captured.indices) captured[i] = (sin(2 * PI * 440 * (phase + i) / RATE) * 6000).toInt().toShort()
                    phase += FRAME
                    NativeCore.liveCapture(captured); capturedFrames += FRAME
                } else if (input != null && input.read(captured, 0, FRAME, AudioRecord.READ_NON_BLOCKING) > 0) {
                    NativeCore.liveCapture(captured); capturedFrames += FRAME
                }
                next += 20
                val wait = next - SystemClock.elapsedRealtime()
                if (wait > 0) Thread.sleep(wait) else next = SystemClock.elapsedRealtime()
            }
        } catch (_: InterruptedException) {
        } catch (failure: Exception) {
            error = failure.message ?: "Speech audio failed"
        }
    }

    fun report(): JSONObject = JSONObject()
        .put("sample_rate", RATE)
        .put("synthetic", synthetic)
        .put("microphone", recorder != null)
        .put("playback_frames", playbackFrames)
        .put("captured_frames", capturedFrames)
        .put("error", error)

    fun close() {
        running = false
        thread?.interrupt(); thread?.join(1000); thread = null
        recorder?.run { try { stop() } catch (_: Exception) {}; release() }; recorder = null
        track?.run { try { stop() } catch (_: Exception) {}; release() }; track = null
    }

    private companion object {
        const val RATE = 48_000
        const val FRAME = 960
    }
}
