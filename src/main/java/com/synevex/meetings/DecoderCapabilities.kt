/*
 * The device's H.264 decoders, written to decoder.json for the native core, and the decoder that
 * MoviePlayback prefers: the first hardware decoder, or null to let MediaCodec choose.
 */
package com.synevex.meetings

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import org.json.JSONArray
import org.json.JSONObject

object DecoderCapabilities {
    private fun decoders(): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
            !info.isEncoder &&
                info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
        }

    val decoderName: String? get() = decoders().firstOrNull { it.isHardwareAccelerated }?.name

    fun report(): JSONObject = JSONObject()
        .put("mime", MediaFormat.MIMETYPE_VIDEO_AVC)
        .put("decoders", JSONArray(decoders().map {
            JSONObject().put("name", it.name).put("hardware", it.isHardwareAccelerated)
        }))
        .put("preferred", decoderName ?: JSONObject.NULL)
}
