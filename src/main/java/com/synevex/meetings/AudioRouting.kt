/*
 * Audio focus and output routing for a meeting. start asks the AudioManager for focus for voice
 * communication; focused tells whether the meeting holds it. outputDevice is the speaker or headset
 * in use, and outputGain lowers a track while focus is lost to a transient ducking request.
 */
package com.synevex.meetings

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import org.json.JSONObject

class AudioRouting(context: Context) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile var focused = false; private set
    @Volatile private var ducked = false
    private var focusChanges = 0L
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        )
        .setOnAudioFocusChangeListener { change ->
            focusChanges += 1
            focused = change == AudioManager.AUDIOFOCUS_GAIN ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            ducked = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
        }
        .build()

    fun start() {
        focused = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /** The gain a track should use now: reduced while ducked, silent without focus. */
    fun outputGain(gain: Float): Float = when {
        !focused -> 0f
        ducked -> gain * 0.2f
        else -> gain
    }

    /** Prefers a wired or Bluetooth headset, else the built-in speaker, else the system choice. */
    val outputDevice: AudioDeviceInfo?
        get() {
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            return devices.firstOrNull {
                it.type in listOf(
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET,
                )
            } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        }

    fun report(): JSONObject = JSONObject()
        .put("focused", focused)
        .put("ducked", ducked)
        .put("focus_changes", focusChanges)
        .put("output", outputDevice?.productName?.toString() ?: "default")

    fun close() {
        manager.abandonAudioFocusRequest(request)
        focused = false
    }
}
