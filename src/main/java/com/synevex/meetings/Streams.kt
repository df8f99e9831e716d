/*
 * Reads a whole stream but refuses one that is larger than the limit, so a reply from the network
 * cannot fill memory.
 */
package com.synevex.meetings

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= limit) { "Reply is too large" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
