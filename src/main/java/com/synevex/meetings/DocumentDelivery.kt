/*
 * Hands document bitmaps from the meeting thread to the main thread in rounds. begin opens a
 * round and returns its mailbox; offer posts a bitmap to deliver, which runs only while that round
 * is still current, and a stale bitmap is recycled instead. end closes the round.
 */
package com.synevex.meetings

import android.graphics.Bitmap
import android.os.Handler
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class DocumentDelivery(private val handler: Handler, private val deliver: (Bitmap?) -> Unit) {
    private val round = AtomicLong()
    @Volatile private var open = false
    private val offered = AtomicLong()
    private val delivered = AtomicLong()
    private val dropped = AtomicLong()

    fun begin(): Long { open = true; return round.incrementAndGet() }

    fun end() { open = false; round.incrementAndGet() }

    fun offer(mailbox: Long, bitmap: Bitmap?) {
        offered.incrementAndGet()
        handler.post {
            if (open && mailbox == round.get()) {
                delivered.incrementAndGet(); deliver(bitmap)
            } else {
                dropped.incrementAndGet(); bitmap?.recycle()
            }
        }
    }

    fun report(): JSONObject = JSONObject()
        .put("offered", offered.get())
        .put("delivered", delivered.get())
        .put("dropped", dropped.get())
}
