// A stand-in for the meeting relay and the meeting host, on 127.0.0.1, for tests and the start.
// One meeting: its room and key, admission state, and the host's channel folder that the native
// engine stand-in reads (ended, dropped, host_muted, recording, document, movie, chat.log).
package com.synevex.meetings.relay

import com.synevex.meetings.SetupEnvelope
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import org.json.JSONObject

class Meeting internal constructor(val keysetId: String, withPlan: Boolean) {
    val room: String = (1..16).map { BASE32[random.nextInt(32)] }.joinToString("")
    val key: String = randomHex(32)
    /** 32 hex plan id when the invitation carries an admission plan, else null. */
    val plan: String? = if (withPlan) randomHex(16) else null
    val invitation: String =
        "MEK2.$keysetId.$key." + (plan?.let { "MEI1.$it.${randomHex(16)}.${randomHex(32)}" } ?: room)
    val channel: File = Files.createTempDirectory("meeting-channel").toFile()

    /** With a plan, resolve answers waiting (409) until this is true. */
    @Volatile var hostStarted = false
    /** Join answers 403 while set. */
    @Volatile var refused = false
    /** This many joins answer {"state":"waiting"} before one is approved. */
    @Volatile var holdJoins = 0
    @Volatile var ended = false
        private set
    @Volatile var joined = false
        private set
    @Volatile var member: String? = null
        private set
    @Volatile var name: String? = null
        private set
    @Volatile var token: String? = null
        private set
    /** The opened answer JSON from the last publish. */
    @Volatile var answer: JSONObject? = null
        private set
    /** Set by close (the member left), cleared by a later join. */
    @Volatile var closed = false
        internal set

    fun end() {
        ended = true
        flag("ended", true)
    }

    fun drop() = flag("dropped", true)
    fun hostMute(muted: Boolean) = flag("host_muted", muted)
    fun recording(state: String, speech: Boolean) =
        write("recording", JSONObject().put("state", state).put("speech", speech).toString())
    fun stopRecording() = write("recording", null)
    fun shareDocument(path: String?) = write("document", path)
    fun shareMovie(on: Boolean) = flag("movie", on)
    fun refuse(on: Boolean) { refused = on }
    fun chat(): List<String> =
        File(channel, "chat.log").takeIf { it.exists() }?.readLines()?.filter { it.isNotEmpty() } ?: emptyList()

    internal fun join(body: JSONObject): Pair<Int, JSONObject> {
        if (refused) return fail(403, "Admission denied")
        member = body.optString("member")
        name = body.optString("name")
        token = body.optString("token")
        closed = false
        if (holdJoins > 0) {
            holdJoins -= 1
            return 200 to JSONObject().put("state", "waiting")
        }
        joined = true
        val admission = JSONObject().put("room", room).put("member", member)
            .put("name", name).put("approved", true)
        return 200 to JSONObject().put("state", "approved").put("admission", admission)
    }

    internal fun poll(body: JSONObject): Pair<Int, JSONObject> {
        if (!joined) return 200 to JSONObject().put("description", JSONObject.NULL)
        val offer = JSONObject().put("application", "AudioDemo-8").put("version", 1).put("type", "offer")
            .put("session_init", JSONObject().put("version", 1).put("keyset", keysetId))
            .put("host", JSONObject().put("channel", channel.absolutePath).put("name", "Host").put("id", "host"))
        val envelope = JSONObject().put("version", 1).put("type", "offer").put("application", "ME-Setup-2")
            .put("sealed", SetupEnvelope.seal(key, context(body, "offer"), offer.toString()))
        return 200 to JSONObject().put("description", envelope)
    }

    internal fun publish(body: JSONObject): Pair<Int, JSONObject> {
        val envelope = body.optJSONObject("description")
        if (envelope == null || envelope.optString("application") != "ME-Setup-2" ||
            envelope.optString("type") != "answer"
        ) return fail(400, "Invalid answer")
        answer = try {
            JSONObject(SetupEnvelope.open(key, context(body, "answer"), envelope.getString("sealed")))
        } catch (error: Exception) {
            return fail(400, "Answer did not open")
        }
        return 200 to JSONObject()
    }

    private fun context(body: JSONObject, side: String) =
        SetupEnvelope.context(keysetId, room, SetupEnvelope.hash(body.optString("token")), side)

    private fun flag(file: String, on: Boolean) = write(file, if (on) "" else null)

    // Writes through a temporary file and a rename, so the engine never reads a partial file.
    private fun write(file: String, text: String?) {
        val target = File(channel, file)
        if (text == null) {
            target.delete()
            return
        }
        val temp = File(channel, ".$file.tmp")
        temp.writeText(text)
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private companion object {
        const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val random = SecureRandom()
        fun randomHex(bytes: Int) = SetupEnvelope.hex(ByteArray(bytes).also(random::nextBytes))
    }
}
