/*
 * Runs one incoming and one outgoing file transfer over the live meeting's file channel. After
 * start, one scheduled thread polls the native channel every 10 ms and passes each received packet
 * to both the sender and the receiver. It then ticks both and publishes their snapshots as status
 * and outgoing. sendFile copies the chosen document into private storage on a separate preparation
 * thread, then hands the copy to the scheduler thread to be offered. stop, cancelOutgoing and each
 * sendFile bump a generation counter, which lets an in-flight preparation see that it has been
 * superseded.
 */
package com.synevex.meetings

import org.json.JSONObject

object ReceivedFiles {
    /**
     * A single thread, so file copies run one at a time and never on the scheduler thread.
     */
    private val preparation = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * sendFile captures the value after incrementing it. A later stop, cancelOutgoing or sendFile
     * changes it, and the copy loop and the offer step then throw "Cancelled".
     */
    private val generation = java.util.concurrent.atomic.AtomicLong()
    /**
     * Held in a field so that stop and cancelOutgoing can close the source being copied from
     * another thread.
     */
    @Volatile private var sourceDescriptor: android.content.res.AssetFileDescriptor? = null
    /**
     * True from the moment sendFile claims the slot until the offer step or the copy fails. While
     * true, a second send is refused and the scheduler leaves outgoing alone.
     */
    @Volatile private var preparing = false
    /**
     * When non-null, the failure's cancelled JSON stays in outgoing instead of being replaced by
     * the sender snapshot. start and sendFile clear it.
     */
    @Volatile private var preparationFailure: String? = null
    private lateinit var receiver: IncomingFile; private lateinit var sender: OutgoingFile
    private var executor: java.util.concurrent.ScheduledExecutorService? = null
    @Volatile var status = JSONObject().put("state", "idle"); private set
    @Volatile var outgoing = JSONObject().put("state", "idle"); private set
    // Samples live media loss at most once a second; new loss marks two seconds of pressure.
    private fun mediaPressure(): Boolean {
        // Milliseconds from the monotonic clock, so wall-clock changes do not affect the sampling
        // window.
        val now = System.nanoTime() / 1_000_000
        if (now - pressureSample >= 1000) {
            pressureSample = now
            val root = JSONObject(NativeCore.liveStatus())
            val media = root.optJSONObject("media"); val speech = root.optJSONObject("speech")
            val speechReceiver = speech?.optJSONObject("receiver"); val movie = media?.optJSONObject("movie")
            // Missing objects or keys count as 0 in the sum.
            val loss = (media?.optLong("missing_frames") ?: 0L) + (media?.optLong("overflow") ?: 0L) +
                (speechReceiver?.optLong("concealed") ?: 0L) + (movie?.optLong("concealed") ?: 0L)
            // A priorLoss of -1 makes the first sample only a baseline. For example, readings of
            // 10 and then 13 set pressureUntil to now + 2000, so true is returned for the next two
            // seconds even between samples.
            if (priorLoss >= 0 && loss > priorLoss) pressureUntil = now + 2000
            priorLoss = loss
        }
        return now < pressureUntil
    }
    /**
     * start resets all three fields before each meeting.
     */
    private var priorLoss = -1L; private var pressureUntil = 0L; private var pressureSample = 0L
    @Synchronized fun initialize(context: android.content.Context) {
        // Idempotent: later calls return once the receiver exists.
        if (::receiver.isInitialized) return
        val directory = java.io.File(context.noBackupFilesDir, "incoming-files").apply { mkdirs() }
        // The receiver's send callback throws when liveFileSend returns false. The sender's
        // callback passes the boolean through instead.
        receiver = IncomingFile(directory, { file, _ -> "Imported: " + Keysets(context).importApproved(Keysets.bounded(file.inputStream())).name }) { if (!NativeCore.liveFileSend(it)) throw IllegalStateException("File channel unavailable") }
        sender = OutgoingFile({ NativeCore.liveFileSend(it) }, { NativeCore.liveFileBackgroundReady() })
        // Deletes leftover outgoing copies from earlier runs, matching the prefix and suffix that
        // createTempFile uses below.
        java.io.File(context.noBackupFilesDir, "outgoing-files").listFiles()
            ?.filter { it.name.startsWith("outgoing-") && it.name.endsWith(".part") }
            ?.forEach { it.delete() }
        // restore runs before the cleanup so that receiver.file names the partial file to keep;
        // every other received-*.part file is deleted.
        receiver.restore()
        directory.listFiles()
            ?.filter { it.name.startsWith("received-") && it.name.endsWith(".part") &&
                it != receiver.file }
            ?.forEach { it.delete() }
        status = receiver.snapshot()
    }
    @Synchronized fun start(context: android.content.Context) {
        // stop shuts down any previous scheduler and cancels the old sender. A fresh sender then
        // replaces it.
        stop(); initialize(context)
        sender = OutgoingFile({ NativeCore.liveFileSend(it) }, { NativeCore.liveFileBackgroundReady() })
        preparationFailure = null; priorLoss = -1L; pressureUntil = 0L; pressureSample = 0L
        executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor().also { scheduler ->
            scheduler.scheduleWithFixedDelay({
                try {
                    // This lock is shared with action and save, so those never overlap a polling
                    // pass.
                    synchronized(receiver) {
                        // At most 64 packets per pass, so tick still runs on every pass. Both
                        // objects see every packet.
                        repeat(64) { NativeCore.liveFileReceive()?.let { bytes ->
                            sender.receive(bytes); receiver.receive(bytes) } }
                        receiver.tick(); sender.tick(mediaPressure())
                    }
                } catch (error: Exception) {
                    // The nested try keeps a failing cancel from escaping; an exception thrown out
                    // of a scheduleWithFixedDelay task would suppress all later runs.
                    try { receiver.cancel(error.message ?: "Transfer failed"); sender.cancel(error.message ?: "Transfer failed") } catch (_: Exception) {}
                }
                status = receiver.snapshot()
                // Left untouched while preparing or after a preparation failure, so that progress
                // or error messages stay visible.
                if (!preparing && preparationFailure == null) outgoing = sender.snapshot()
            }, 0, 10, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }
    @Synchronized fun action(value: String) {
        // Without a scheduler, only discard is honoured, and it runs on the caller's thread.
        // accept and cancel are ignored. If the receiver was never initialized, status becomes
        // empty JSON.
        if (executor == null) { if (value == "discard") { if (::receiver.isInitialized) receiver.discard(); status = if (::receiver.isInitialized) receiver.snapshot() else JSONObject() }; return }
        // Queued on the scheduler thread so that it runs between polling passes.
        executor?.execute { try { synchronized(receiver) { when (value) {
            "accept" -> receiver.accept()
            "discard" -> receiver.discard()
            "cancel" -> receiver.cancel()
        } } } catch (error: Exception) { receiver.cancel(error.message ?: "Transfer failed"); sender.cancel(error.message ?: "Transfer failed") }; status = receiver.snapshot() }
    }
    @Synchronized fun stop() {
        // Bumped first, so a running copy aborts at its next chunk.
        generation.incrementAndGet()
        try { sourceDescriptor?.close() } catch (_: Exception) {}
        // Waits up to 5 s for the current pass. A null executor then makes sendFile refuse and
        // action fall back.
        executor?.shutdown(); executor?.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS); executor = null
        if (::sender.isInitialized) { sender.cancel("Meeting ended") }
        if (!preparing && ::sender.isInitialized) { outgoing = sender.snapshot() }
        // Only offered or receiving transfers are cancelled; a completed file stays available to
        // save.
        if (::receiver.isInitialized) { if (receiver.state == "offered" || receiver.state == "receiving") receiver.cancel("Meeting ended"); status = receiver.snapshot() }
    }
    @Synchronized fun save(context: android.content.Context, uri: android.net.Uri) {
        val received = if (::receiver.isInitialized) receiver else throw IllegalStateException("No received file")
        if (received.state != "complete") throw IllegalStateException("Check failed.")
        // Holding the receiver lock stalls the polling loop for the whole copy.
        synchronized(received) { context.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
            java.io.FileInputStream(received.file!!).use { it.copyTo(output) } } }
    }
    @Synchronized fun cancelOutgoing() {
        generation.incrementAndGet()
        try { sourceDescriptor?.close() } catch (_: Exception) {}
        // When no scheduler is running, cancelling amounts to the generation bump and closing the
        // descriptor.
        executor?.execute { if (::sender.isInitialized) { sender.cancel() }
            if (!preparing) { outgoing = if (::sender.isInitialized) sender.snapshot() else JSONObject().put("state", "cancelled") } }
    }
    fun sendFile(context: android.content.Context, uri: android.net.Uri) {
        // The check and the claim happen together under the object lock. sending receives the
        // incremented generation.
        val sending = synchronized(this) {
            if (executor == null) throw IllegalStateException("Join a meeting first")
            if (preparing || (::sender.isInitialized && sender.active))
                throw IllegalStateException("A file is already being sent")
            preparing = true; preparationFailure = null
            outgoing = JSONObject().put("state", "preparing").put("message", "Preparing file")
            generation.incrementAndGet()
        }
        preparation.execute {
            var copied: java.io.File? = null
            try {
                val dir = java.io.File(context.noBackupFilesDir, "outgoing-files").apply { mkdirs() }
                var name = ""
                // name stays empty if the provider returns no row. It still goes through safeName.
                context.contentResolver.query(uri, arrayOf(android.provider
                    .OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) name = it.getString(0).orEmpty()
                }
                if (!IncomingFile.safeName(name)) {
                    throw IllegalArgumentException("Choose a file with a supported name")
                }
                // The outgoing- prefix and .part suffix match initialize's cleanup pattern.
                copied = java.io.File.createTempFile("outgoing-", ".part", dir)
                sourceDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                    ?: throw IllegalStateException("Cannot open file")
                sourceDescriptor!!.use { descriptor ->
                    descriptor.createInputStream().use { input ->
                        java.io.FileOutputStream(copied!!).use { output ->
                            val buffer = ByteArray(65536); var total = 0L
                            while (true) {
                                // Checked once per 64 KiB read.
                                if (generation.get() != sending) throw IllegalStateException("Cancelled")
                                val count = input.read(buffer); if (count < 0) break
                                // 1 GiB is 1,073,741,824 bytes. The check runs after adding the
                                // chunk, so a file one byte larger fails.
                                total += count; if (total > IncomingFile.LIMIT)
                                    throw IllegalArgumentException("Files must be 1 GiB or smaller")
                                // Needs more free space than the chunk plus a 32 MiB reserve. A
                                // full 65,536-byte chunk needs over 33,619,968 usable bytes.
                                if (dir.usableSpace <= count + 33_554_432L)
                                    throw IllegalArgumentException("Not enough storage")
                                output.write(buffer, 0, count)
                                outgoing = JSONObject().put("state", "preparing").put("name", name)
                                    .put("size", total).put("message", "Preparing file")
                            }
                        }
                    }
                }
                sourceDescriptor = null
                val finished = copied
                // If the meeting stopped during the copy, this throws to the outer catch, which
                // deletes the copy.
                val currentExecutor = executor ?: throw IllegalStateException("Meeting ended")
                currentExecutor.execute {
                    try {
                        // A second check on the scheduler thread catches a cancellation that
                        // arrives between the end of the copy and the offer.
                        if (generation.get() != sending) throw IllegalStateException("Cancelled")
                        sender.offer(finished, name)
                    } catch (error: Exception) {
                        finished.delete(); preparationFailure = error.message ?: "Cannot send file"
                        outgoing = JSONObject().put("state", "cancelled")
                            .put("message", error.message)
                    } finally { preparing = false
                        if (::sender.isInitialized && sender.active) outgoing = sender.snapshot() }
                }
            } catch (error: Exception) {
                // Deletes the partial copy and releases the preparing claim so a new send can
                // start.
                copied?.delete(); preparing = false
                preparationFailure = error.message ?: "Cannot prepare file"
                outgoing = JSONObject().put("state", "cancelled")
                    .put("message", error.message ?: "Cannot prepare file")
            } finally { sourceDescriptor = null }
        }
    }
}
