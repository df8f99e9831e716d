/*
 * Records periodic playback statistics to a per-instance text log and keeps a readable summary of
 * the newest sample. Construction prunes old logs and writes a header. sample then throttles
 * calls, filters the raw stats through sanitize, adds elapsed time and interval throughput,
 * appends the JSON and refreshes the shared latest summary. Companion functions export a log to a
 * content URI or find the newest one.
 */
package com.synevex.meetings

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Sanitized playback diagnostics log and share-friendly summary. */
class PlaybackDiagnostics(context: Context) {
    /**
     * The same path is rebuilt in latestFile, so the two must change together.
     */
    private val directory = File(context.filesDir, "playback-logs").apply { mkdirs() }
    val file = File(directory, "playback-${System.currentTimeMillis()}.txt")
    private val started = SystemClock.elapsedRealtime()
    /**
     * Earliest uptime for the next unforced sample; starting at 0 lets the first call write.
     */
    private var next = 0L
    /**
     * Counter and time of the previous written sample, used as the baseline for the next rate.
     */
    private var lastBytes = 0L
    private var lastTime = started

    init {
        // Drop playback logs older than 30 days.
        directory.listFiles()?.filter { it.name.startsWith("playback-") && it.extension == "txt" && it.lastModified() < System.currentTimeMillis() - 30L * 86_400_000L }?.forEach { it.delete() }
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        file.writeText(
            "ME Meetings Android playback diagnostics\n" +
                "Version ${info.versionName} (${info.longVersionCode})\n" +
                "Device ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}\n" +
                "Started ${Date()}\n" +
                "Cumulative counters; five-second samples. Media epoch identifies sharing resets.\n\n",
        )
    }

    /**
     * Unless force is set, writes at most once per five seconds of uptime; skipped calls change no
     * state.
     */
    fun sample(source: JSONObject, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now < next) return
        next = now + 5_000L
        val safe = sanitize(source)
        val bytes = source.optLong("authenticated_bytes")
        safe.put("elapsed_seconds", (now - started) / 1_000.0)
        // The rate is skipped when no time has passed or the counter went down, as after a sharing
        // reset, but the baselines still move. Example: 1,250,000 bytes over 5,000 ms gives
        // 1,250,000 × 0.008 / 5,000 = 2.0 Mbps.
        if (now > lastTime && bytes >= lastBytes) {
            // Bytes per millisecond to megabits per second.
            safe.put("received_Mbps_interval", (bytes - lastBytes) * 0.008 / (now - lastTime))
        }
        lastTime = now
        lastBytes = bytes
        file.appendText(safe.toString(2) + "\n\n")
        // Written to the volatile companion field, which all instances share.
        latest = summary(safe)
    }

    companion object {
        @Volatile
        var latest = "No playback report yet."

        /**
         * Keeps only the two counters as longs, six named sections reduced to numbers and
         * booleans, and state and path when they match a listed word; anything else is left out.
         */
        fun sanitize(source: JSONObject): JSONObject {
            // Strings, arrays and nulls are dropped at every depth: {concealed:3, codec:x,
            // receiver:{late_arrival:1}} becomes {concealed:3, receiver:{late_arrival:1}}.
            fun numeric(source: JSONObject): JSONObject {
                val clean = JSONObject()
                source.keys().forEach { key ->
                    when (val value = source.get(key)) {
                        is Number, is Boolean -> clean.put(key, value)
                        is JSONObject -> clean.put(key, numeric(value))
                    }
                }
                return clean
            }
            val safe = JSONObject()
            listOf("authenticated_packets", "authenticated_bytes").forEach { if (source.has(it)) safe.put(it, source.optLong(it)) }
            listOf("speech", "media", "receive_timing", "movie_playback", "audio_device", "audio_routing").forEach {
                source.optJSONObject(it)?.let { section -> safe.put(it, numeric(section)) }
            }
            source.optString("state").takeIf { it in listOf("connected", "connecting", "ended", "cancelled", "failed", "idle") }?.let { safe.put("state", it) }
            source.optString("path").takeIf { it in listOf("direct", "relay") }?.let { safe.put("path", it) }
            return safe
        }

        /**
         * count prints a dash for an absent key, so a missing counter reads differently from a
         * real zero; a missing rate prints 0.00.
         */
        fun summary(s: JSONObject): String {
            val movie = s.optJSONObject("movie_playback") ?: JSONObject()
            val media = s.optJSONObject("media") ?: JSONObject()
            val speech = s.optJSONObject("speech")?.optJSONObject("receiver") ?: JSONObject()
            val movieMedia = media.optJSONObject("movie") ?: JSONObject()
            fun count(source: JSONObject, key: String) = if (source.has(key)) "${source.optLong(key)}" else "—"
            return "Elapsed: ${s.optDouble("elapsed_seconds", 0.0).toInt()} s\n" +
                "Received: ${String.format(Locale.US, "%.2f", s.optDouble("received_Mbps_interval", 0.0))} Mbps\n\n" +
                "Movie audio\n" +
                "Concealed: ${count(movieMedia, "concealed")}  Late: ${count(movieMedia, "late_arrival")}\n" +
                "Device underruns: ${count(movie, "movie_underruns")}\n" +
                "Audio resyncs: ${count(movie, "movie_audio_resync")}\n\n" +
                "Video\n" +
                "Presented: ${count(movie, "video_presented")}  Late: ${count(movie, "video_late")}\n" +
                "Missing: ${count(media, "missing_frames")}  Overflow: ${count(media, "overflow")}\n" +
                "Decoder errors: ${count(movie, "decoder_errors")}\n\n" +
                "Speech\n" +
                "Concealed: ${count(speech, "concealed")}  Late: ${count(speech, "late_arrival")}"
        }

        /**
         * Mode wt truncates the target document, and both streams close even if the copy fails.
         */
        fun export(context: Context, source: File, uri: Uri) {
            context.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output) }
            }
        }

        /**
         * Null when the directory is missing or holds no matching log.
         */
        fun latestFile(context: Context): File? = File(context.filesDir, "playback-logs").listFiles()
            ?.filter { it.name.startsWith("playback-") && it.extension == "txt" }
            ?.maxByOrNull { it.lastModified() }
    }
}
