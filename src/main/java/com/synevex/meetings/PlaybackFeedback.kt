/*
 * The playback figures that the app sends back to the native core with liveDiagnostics: what the
 * movie player presented, dropped and resynchronised, and what the visible-picture probe saw.
 */
package com.synevex.meetings

import org.json.JSONObject

object PlaybackFeedback {
    private val counters = listOf(
        "epoch", "video_presented", "video_late", "surface_rendered", "decoder_errors",
        "documents", "movie_underruns", "movie_audio_resync", "movie_samples_written",
        "movie_clock_ms",
    )

    fun snapshot(movie: JSONObject, visible: JSONObject?): JSONObject {
        val feedback = JSONObject()
        for (name in counters) if (movie.has(name)) feedback.put(name, movie.optLong(name))
        visible?.let { feedback.put("visible", it) }
        return feedback
    }
}
