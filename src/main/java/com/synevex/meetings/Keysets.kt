/*
 * Manages meeting keysets that arrive as JSON packages, checking them and storing approved copies
 * under a directory that is excluded from backup. Each package carries a base64 keyset whose
 * SHA-256 hex digest must equal its Fingerprint; version 2 packages also carry a header signed by
 * an RSA issuer key. inspect does the checking and is used on import and on every read back from
 * disk. Approved files are named "<fingerprint>.approved" and deletion leaves a
 * "<fingerprint>.deleted" tombstone, which both listing and resolving honour. A single lock shared
 * by all instances keeps the file-changing operations from interleaving.
 */
package com.synevex.meetings

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.time.Instant
import org.json.JSONObject

/**
 * The directory defaults to "meeting-keysets" inside noBackupFilesDir and is only created when
 * something is written there.
 */
class Keysets(private val context: Context, private val directory: File = File(context.noBackupFilesDir, "meeting-keysets")) {
    /**
     * header is null for version 1 packages, and json keeps the whole package so that it can be
     * stored and re-inspected later.
     */
    data class Entry(val name: String, val fingerprint: String, val host: String, val group: String, val description: String, val header: JSONObject?, val json: JSONObject) {
        fun summary(): String = listOf(name, host, group, description).filter(String::isNotEmpty).joinToString("\n")
    }

    /**
     * Hashes the bundled Public keyset so that it can be compared with fingerprints; it is never
     * stored as an approved file.
     */
    fun publicId(): String = context.assets.open("Public-v1.bin").use { hash(it.readBytes()) }

    /**
     * Checks the package in this order: size, version and kind, name, fingerprint hash, header,
     * then the optional native check; any failure throws.
     */
    fun inspect(bytes: ByteArray, validate: Boolean = true): Entry {
        require(bytes.size <= MAX_PACKAGE) { "Keyset file is too large" }
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        val version = root.getInt("Version")
        require(version == 1 || version == 2) { "Unsupported keyset package" }
        require(root.getString("Kind") == "SyneVex meeting keyset")
        val name = root.getString("Name").text(80)
        val fingerprint = id(root.getString("Fingerprint"))
        val keyset = Base64.decode(root.getString("Keyset"), Base64.DEFAULT)
        try {
            // A keyset outside 76 bytes to 2 MiB is reported with the same mismatch message as a
            // wrong hash.
            require(keyset.size in 76..2097152) { "Keyset fingerprint mismatch" }
            require(hash(keyset) == fingerprint) { "Keyset fingerprint mismatch" }
            val header = root.optJSONObject("Header")
            // Version 2 requires a signed header and version 1 must have none, so a header cannot
            // be added to or removed from a package without failing here.
            if (version == 2) { require(header != null); verifyHeader(header, name, fingerprint) } else require(header == null)
            if (validate) {
                // The native validator takes a file path, so the keyset is written to a temporary
                // ".pending" file, which the finally block deletes whatever the result.
                directory.mkdirs(); val pending = File.createTempFile("validate-", ".pending", directory)
                try { pending.writeBytes(keyset); val result = NativeCore.validateKeyset(pending.absolutePath); require(result == "PASS") { result.removePrefix("FAIL: ") } } finally { pending.delete() }
            }
            // Version 1 entries show "Legacy keyset" as their host and empty group and description
            // fields.
            return Entry(name, fingerprint, header?.getString("HostName") ?: "Legacy keyset", header?.getString("GroupName") ?: "", header?.getString("Description") ?: "", header, root)
        } finally { keyset.fill(0) }
    }

    /**
     * Checks every header field's format before verifying the signature over name, fingerprint and
     * header fields, so any edit to them is rejected.
     */
    private fun verifyHeader(h: JSONObject, name: String, fingerprint: String) {
        require(h.getInt("Version") == 1) { "Unsupported keyset header" }
        val hostId = id(h.getString("HostId")); require(h.getString("GroupId").matches(Regex("""[a-f0-9]{32}"""))); h.getString("HostName").text(80); h.getString("GroupName").text(120); h.getString("Description").text(500, false)
        require(h.getString("CreatedUtc").matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\.[0-9]{7}Z""")))
        // HostId must be the SHA-256 of the exact PublicKey text, which ties the issuer identity
        // to the key itself.
        Instant.parse(h.getString("CreatedUtc")); val key = h.getString("PublicKey"); require(key.length <= 2048 && hash(key.toByteArray(Charsets.UTF_8)) == hostId) { "Invalid issuer identifier" }
        val m = Regex("""^<RSAKeyValue><Modulus>([A-Za-z0-9+/=]+)</Modulus><Exponent>([A-Za-z0-9+/=]+)</Exponent></RSAKeyValue>$""").matchEntire(key) ?: error("Invalid issuer key")
        val modulus = Base64.decode(m.groupValues[1], Base64.DEFAULT); val exponent = Base64.decode(m.groupValues[2], Base64.DEFAULT)
        // A 256-byte modulus with a bit length of 2048 needs its top bit set, so leading-zero or
        // shorter moduli are refused.
        require(modulus.size == 256 && BigInteger(1, modulus).bitLength() == 2048 && exponent.size in 1..4)
        // Re-encoding must reproduce the original text, so only one base64 spelling of each number
        // is accepted.
        require(Base64.encodeToString(modulus, Base64.NO_WRAP) == m.groupValues[1] && Base64.encodeToString(exponent, Base64.NO_WRAP) == m.groupValues[2])
        val boundExponent = BigInteger(1, exponent)
        // Requires an odd exponent of at least 3, for example 65537.
        require(boundExponent >= BigInteger.valueOf(3) && boundExponent.testBit(0))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger(1, exponent)))
        // The signature covers a canonical JSON object built from these fields in this order
        val valuesMap = linkedMapOf<String, Any>("Domain" to "SyneVex keyset metadata v1", "Version" to 1, "Name" to name, "Fingerprint" to fingerprint)
        for (property in listOf("HostId", "HostName", "GroupId", "GroupName", "Description", "CreatedUtc", "PublicKey")) valuesMap[property] = h.getString(property)
        // Version is written bare and every other value is quoted, e.g. {"Domain":"SyneVex
        // keyset metadata v1","Version":1,"Name":"Team",...}.
        val canonicalValues = valuesMap.entries.joinToString(",", "{", "}") { "${quote(it.key)}:${when (val value = it.value) { is Int -> value.toString(); else -> quote(value.toString()) }}" }
        val signature = h.getString("Signature"); require(signature.length <= 1024)
        require(Signature.getInstance("SHA256withRSA").run { initVerify(publicKey); update(canonicalValues.toByteArray(Charsets.UTF_8)); verify(Base64.decode(signature, Base64.DEFAULT)) }) { "Keyset metadata signature mismatch" }
    }

    /**
     * Skips tombstoned and unreadable files and any file whose name differs from its content's
     * fingerprint, then sorts case-insensitively by group, host and name.
     */
    fun entries(): List<Entry> = synchronized(lock) {
        directory.listFiles()?.filter { it.name.matches(Regex("""[a-f0-9]{64}\.approved""")) && !path(it.name.removeSuffix(".approved"), ".deleted").exists() }.orEmpty().mapNotNull { file ->
            val entry = try { inspect(bounded(FileInputStream(file)), false) } catch (exception: Exception) { null }
            entry?.takeIf { it.fingerprint + ".approved" == file.name }
        }.sortedWith(compareBy({ it.group.lowercase() }, { it.host.lowercase() }, { it.name.lowercase() }))
    }

    /**
     * Runs inspect without native validation, then enforces the store rules under the lock.
     */
    fun importApproved(bytes: ByteArray): Entry {
        val entry = inspect(bytes, false)
        synchronized(lock) {
            require(entry.fingerprint != publicId()) { "The Public keyset is already built in" }
            require(!path(entry.fingerprint, ".deleted").exists()) { "This keyset was deleted. Ask the host for a new keyset." }
            val existing = entries()
            // Re-importing a fingerprint is allowed only with the same name and, when the stored
            // entry has a header, the same HostId.
            existing.firstOrNull { it.fingerprint == entry.fingerprint }?.let { require(it.name == entry.name && (it.header == null || it.header.optString("HostId") == entry.header?.optString("HostId"))) { "Keyset already belongs to another name or host" } }
            // A name clash with another fingerprint is ignored only when both entries have headers
            // with different HostIds.
            require(existing.none { it.fingerprint != entry.fingerprint && it.name.equals(entry.name, ignoreCase = true) && (it.header == null || entry.header == null || it.header.optString("HostId") == entry.header.optString("HostId")) }) { "Another keyset has that name. Ask the host for a distinct name." }
            atomic(path(entry.fingerprint, ".approved"), entry.json.toString().toByteArray(Charsets.UTF_8))
        }
        return entry
    }

    /**
     * The bundled Public keyset is returned before the tombstone check, so it always resolves.
     */
    fun resolve(fingerprint: String): ByteArray = synchronized(lock) {
        id(fingerprint)
        val public = context.assets.open("Public-v1.bin").use { it.readBytes() }
        if (hash(public) == fingerprint) return@synchronized public
        // Zeroes the unused copy of the Public keyset.
        public.fill(0)
        require(!path(fingerprint, ".deleted").exists()) { "This meeting's keyset was deleted. Ask the host for a new invitation and keyset." }
        val file = path(fingerprint, ".approved"); require(file.isFile) { "Import and approve this meeting's keyset before joining." }
        // The stored file is re-inspected and its fingerprint checked again before the keyset
        // bytes are returned.
        val entry = inspect(bounded(FileInputStream(file)), validate = false); require(entry.fingerprint == fingerprint) { "Stored keyset identifier mismatch" }
        Base64.decode(entry.json.getString("Keyset"), Base64.DEFAULT)
    }

    /**
     * The tombstone is written before the approved file is removed, so a failed removal still
     * leaves the keyset blocked from import and resolution.
     */
    fun delete(fingerprint: String) = synchronized(lock) {
        require(fingerprint != publicId()) { "The Public keyset cannot be deleted" }
        require(MeetingSession.call?.keysetId != fingerprint) { "Leave the meeting before deleting its keyset" }
        directory.mkdirs(); atomic(path(fingerprint, ".deleted"), JSONObject().put("id", fingerprint).put("deleted", Instant.now().toString()).toString().toByteArray())
        val approved = path(fingerprint, ".approved"); require(!approved.exists() || approved.delete()) { "Could not remove keyset data" }
    }

    private fun path(fingerprint: String, suffix: String) = File(directory, "${id(fingerprint)}$suffix")
    /**
     * AtomicFile either commits the whole write or rolls it back with failWrite and rethrows.
     */
    private fun atomic(file: File, bytes: ByteArray) = AtomicFile(file).run { val stream = startWrite(); try { stream.write(bytes); finishWrite(stream) } catch (exception: Exception) { failWrite(stream); throw exception } }
    /**
     * MAX_PACKAGE is 3 MiB, and lock lives in the companion object, so every Keysets instance
     * shares it.
     */
    companion object { const val MAX_PACKAGE = 3_145_728; private val lock = Any()
        /**
         * Gives 64 lowercase hex characters, two per digest byte.
         */
        fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        /**
         * Reads in 8 KiB chunks and throws as soon as the running total would pass MAX_PACKAGE,
         * before buffering the excess.
         */
        fun bounded(input: InputStream): ByteArray = input.use { stream -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = stream.read(buffer); if (read < 0) break; require(output.size() + read <= MAX_PACKAGE) { "Keyset file is too large" }; output.write(buffer, 0, read) }; output.toByteArray() }
        /**
         * Returns the value unchanged when it is 64 lowercase hex characters.
         */
        fun id(value: String): String = value.apply { require(matches(Regex("""[a-f0-9]{64}"""))) { "Invalid keyset identifier" } }
        /**
         * Rejects surrounding whitespace, control characters, text longer than max and, when
         * required, empty text.
         */
        private fun String.text(max: Int, required: Boolean = true) = apply { require(this == trim() && length <= max && (!required || isNotEmpty()) && none(Char::isISOControl)) { "Invalid keyset description" } }
        // JSON string escaping that also escapes HTML-sensitive characters and Unicode line separators
        fun quote(value: String): String = "\"" + value.fold(StringBuilder()) { builder, char -> builder.append(when (char) { '\\' -> "\\\\"; '"' -> "\\\""; '\b' -> "\\b"; '\u000C' -> "\\f"; '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"; else -> if (char.code < 0x20 || char in "<>&'" || char.code == 0x85 || char.code in 0x2028..0x2029) "\\u%04x".format(char.code) else char.toString() }) } + "\""
    }
}
