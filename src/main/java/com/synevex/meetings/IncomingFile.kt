/*
 * Receives one file at a time over a record channel. Records tagged 1 carry JSON control messages
 * and records tagged 2 carry a transfer id, a start offset and file bytes. An offer sets state to
 * "offered", accept opens a temporary ".part" file and a SHA-256 hash, data records are appended
 * in order and acknowledged, and finish checks length and hash before writing a receipt through
 * AtomicFile. Replies go out through send in the same tagged-JSON framing. Files ending in
 * ".mekeys" go to imported and are then deleted, and restore rebuilds a finished state from the
 * receipt by rehashing the stored file.
 */
package com.synevex.meetings

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONObject

class IncomingFile(
    private val directory: File,
    private val imported: ((File, String) -> String)? = null,
    private val send: (ByteArray) -> Unit,
) {
    /**
     * Monotonic time of the last accept or data record, which tick compares against its timeout.
     */
    private var activity = System.nanoTime()
    private var digest: MessageDigest? = null
    private var output: FileOutputStream? = null
    var file: File? = null; private set
    var id = 0L; private set
    var offset = 0L; private set
    var size = 0L; private set
    var name = ""; private set
    var message = ""; private set
    /**
     * Takes the values "idle", "offered", "receiving", "complete", "imported" and "cancelled".
     */
    var state = "idle"; private set

    fun snapshot() = JSONObject()
        .put("state", state)
        .put("name", name)
        .put("size", size)
        .put("received", offset)
        .put("message", message)

    fun accept() {
        check(state == "offered")
        // Requires the offered size plus a 32 MiB margin to be free, so a 100 MiB offer needs more
        // than 132 MiB usable.
        check(directory.usableSpace > size + 32L * 1024 * 1024) { "Not enough storage" }
        file = File.createTempFile("received-", ".part", directory)
        output = FileOutputStream(file!!)
        digest = MessageDigest.getInstance("SHA-256")
        offset = 0
        state = "receiving"
        activity = System.nanoTime()
        reply("accept")
    }

    fun cancel(reason: String = "Cancelled") {
        if (state == "offered" || state == "receiving") {
            // The peer is told only while a transfer is pending, and runCatching keeps a failing
            // send from stopping the cleanup below.
            runCatching { reply("cancel", payload = { it.put("sender", false) }) }
        }
        output?.close(); output = null; digest = null
        // A verified complete file and its receipt survive cancel.
        if (state != "complete") {
            file?.delete()
            AtomicFile(File(directory, RECORD)).delete()
        }
        if (state != "complete") {
            file = null; state = "cancelled"; message = reason
        }
    }

    /**
     * Unlike cancel, removes the receipt and the file whatever the state and returns to "idle".
     */
    fun discard() {
        File(directory, RECORD).delete()
        output?.close(); output = null
        file?.delete(); file = null; digest = null
        state = "idle"; message = ""
    }

    // Cancels a receiving transfer after five minutes without activity.
    fun tick() {
        if (state == "receiving" && System.nanoTime() - activity > 5 * 60_000_000_000L) {
            cancel("Transfer timed out")
        }
    }

    fun receive(record: ByteArray) {
        // A record must hold the tag byte plus at least one byte.
        require(record.size in 2..16384) { "Invalid file record" }
        when (record[0]) {
            1.toByte() -> handle(JSONObject(String(record.copyOfRange(1, record.size), Charsets.UTF_8)))
            2.toByte() -> {
                // The 17-byte header (tag, 8-byte transfer id, 8-byte start) leaves 1 to 1024 data
                // bytes.
                require(record.size in 18..1041)
                val packet = ByteBuffer.wrap(record, 1, record.size - 1)
                val transfer = packet.long
                val start = packet.long
                // Data records for another transfer or outside "receiving" are ignored without
                // error.
                if (state == "receiving" && transfer == id) {
                    val data = record.size - 17
                    // Chunks must be contiguous and may not pass size; with size 3000 and offset
                    // 2048, a 1024-byte chunk fails because only 952 bytes remain.
                    require(start == offset && data <= size - offset) { "Unexpected file position" }
                    output!!.write(record, 17, data)
                    digest!!.update(record, 17, data)
                    offset += data
                    activity = System.nanoTime()
                    reply("ack") { it.put("offset", offset) }
                }
            }
            else -> error("Unknown file record")
        }
    }

    /**
     * Frames a JSON object holding type, id and any payload fields behind the tag byte 1.
     */
    private fun reply(type: String, id: Long = this.id, payload: (JSONObject) -> Unit = {}) {
        val header = JSONObject().put("type", type).put("id", id).also(payload).toString().toByteArray(Charsets.UTF_8)
        send(byteArrayOf(1) + header)
    }

    private fun handle(packet: JSONObject) {
        val packetId = packet.getLong("id")
        // Because id starts at 0, a zero packet id could match an unset transfer, so it is
        // refused.
        require(packetId != 0L)
        when (packet.getString("type")) {
            "offer" -> {
                val offeredName = packet.getString("name")
                val offeredSize = packet.getLong("size")
                // An offer is taken only when no transfer is pending or complete, the size is
                // within LIMIT and the name passes safeName; a ".mekeys" offer also needs an
                // importer and at most 3 MiB.
                val accepted = state !in listOf("offered", "receiving", "complete") &&
                    offeredSize in 0..LIMIT && safeName(offeredName) &&
                    (!offeredName.endsWith(".mekeys", true) ||
                        (imported != null && offeredSize <= Keysets.MAX_PACKAGE))
                if (accepted) {
                    id = packetId; name = offeredName; size = offeredSize; offset = 0; message = ""
                    state = "offered"
                } else {
                    reply("cancel", packetId) { it.put("sender", false) }
                    // While a transfer is busy, declining a second offer leaves its message alone.
                    if (state !in listOf("offered", "receiving", "complete")) {
                        message = if (offeredName.endsWith(".mekeys", true))
                            "Keyset offer declined" else "File offer declined"
                    }
                }
            }
            "finish" -> if (packetId == id && state == "receiving") {
                // Renders the hash as lowercase hex, the form compared with the sender's "sha256".
                val actual = digest!!.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                require(offset == size && actual == packet.getString("sha256")) { "File integrity check failed" }
                // The data is synced to disk before the receipt is written, so a receipt only
                // names a file whose bytes are stored.
                output!!.flush(); output!!.fd.sync(); output!!.close(); output = null; digest = null
                val destination = AtomicFile(File(directory, RECORD))
                val record = JSONObject()
                    .put("name", name).put("size", size).put("file", file!!.name).put("sha256", actual)
                val bytes = record.toString().toByteArray(Charsets.UTF_8)
                val stream = destination.startWrite()
                try {
                    stream.write(bytes)
                    destination.finishWrite(stream)
                } catch (exception: Exception) {
                    destination.failWrite(stream)
                    throw exception
                }
                // The importer's return value becomes message, and the keyset file and receipt are
                // removed after import.
                if (name.endsWith(".mekeys", true) && imported != null) {
                    message = imported.invoke(file!!, name)
                    destination.delete(); file!!.delete(); file = null; state = "imported"
                } else {
                    state = "complete"
                }
                reply("complete")
            }
            "cancel" -> if (packetId == id && packet.optBoolean("sender") &&
                state in listOf("offered", "receiving")) cancel("Sender cancelled")
            "pressure" -> Unit
        }
    }

    /**
     * Returns true after restoring from a valid receipt; any failed check deletes the receipt and
     * returns false.
     */
    fun restore(): Boolean {
        val receipt = AtomicFile(File(directory, RECORD))
        if (!receipt.baseFile.exists()) return false
        return try {
            require(receipt.baseFile.length() <= 4096)
            val record = receipt.openRead().use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
            val restoredName = record.getString("file")
            // The stored name must match the temp-file pattern without path separators, so it
            // resolves inside directory.
            require(restoredName.matches(Regex("received-[a-zA-Z0-9-]+\\.part")))
            val restored = File(directory, restoredName)
            val restoredSize = record.getLong("size")
            require(restoredSize in 0..LIMIT && restored.length() == restoredSize && restored.isFile)
            val restoredDisplayName = record.getString("name")
            require(safeName(restoredDisplayName))
            val actual = MessageDigest.getInstance("SHA-256")
            restored.inputStream().use { input ->
                val chunk = ByteArray(65536)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    actual.update(chunk, 0, count)
                }
            }
            val hash = actual.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            require(hash == record.getString("sha256"))
            // offset equals size so snapshot reports the file as fully received.
            file = restored; name = restoredDisplayName; size = restoredSize; offset = restoredSize
            state = if (restoredDisplayName.endsWith(".mekeys", true)) {
                require(imported != null && restoredSize <= Keysets.MAX_PACKAGE)
                message = imported.invoke(restored, name)
                receipt.delete(); restored.delete(); file = null
                "imported"
            } else "complete"
            true
        } catch (exception: Exception) {
            receipt.delete(); false
        }
    }

    companion object {
        const val LIMIT = 1024L * 1024 * 1024
        private const val RECORD = "verified.json"

        /**
         * Names must be non-blank, at most 240 UTF-8 bytes, not "." or "..", and free of control
         * and reserved path characters.
         */
        fun safeName(name: String) = name.isNotBlank() && name.toByteArray(Charsets.UTF_8).size <= 240 &&
            name != "." && name != ".." && name.none { it < ' ' } &&
            name.none { it in "/\\:*?\"<>|\u007f" }
    }
}
