/*
 * Declares the JNI entry points into the meetings_core native library. The Kotlin side only
 * declares names and signatures, and every call crosses into native code. The live functions take
 * and return plain strings, byte arrays and sample buffers.
 */
package com.synevex.meetings

object NativeCore {
    /**
     * Runs once, on the first use of NativeCore; if loadLibrary throws UnsatisfiedLinkError, the
     * object fails to initialize and every later call fails too.
     */
    init { System.loadLibrary("meetings_core") }
    external fun selfTest(directory: String): String
    external fun mediaTest(): String
    external fun engineTest(keyset: String, vectors: String): String
    external fun controlsTest(): String
    external fun speechTest(): String
    external fun packetTest(): String
    external fun validateKeyset(path: String): String
    external fun liveStart(directory: String): String
    external fun liveStop()
    external fun liveMute(muted: Boolean)
    external fun liveUi(): String
    external fun liveChat(text: ByteArray): Boolean
    external fun liveFileSend(record: ByteArray): Boolean
    /**
     * May return null, so callers must handle that case.
     */
    external fun liveFileReceive(): ByteArray?
    external fun liveFileBackgroundReady(): Boolean
    external fun liveSpeechVolume(id: ByteArray, percent: Int): Boolean
    external fun testDropVideo(sequence: Long): Boolean
    external fun livePlayback(samples: ShortArray, played: Long, deviceNs: Long): Int
    external fun livePlaybackState(): String
    external fun liveMoviePlayback(epoch: Long, samples: ShortArray, timing: LongArray): Long
    external fun liveMovieClock(epoch: Long, played: Long, sequence: Long, samples: Int, reset: Boolean): Long
    external fun liveMediaStatus(): String
    external fun liveDiagnostics(playback: String)
    external fun liveCapture(samples: ShortArray)
    external fun liveDocumentAck(epoch: Long, sequence: Long)
    external fun liveEchoRequest(): Long
    external fun liveEchoResult(revision: Long, supported: Boolean, enabled: Boolean, error: String)
    /**
     * May also return null instead of a frame.
     */
    external fun liveVideoFrame(epoch: Long, maxMs: Long): ByteArray?
    external fun liveStatus(): String
    external fun liveSecurityTest(directory: String): String
}
