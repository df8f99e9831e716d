/*
 * Encrypts and authenticates small text payloads with AES-CBC plus an HMAC-SHA256 tag, both keyed
 * from one 64-character hex secret. seal and open need the same secret and the same context
 * string, usually built by context, because the tag covers that string. On a mismatch, open fails
 * authentication before any decryption.
 */
package com.synevex.meetings

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Authenticated AES-CBC envelope for setup payloads, keyed from a hex secret. */
object SetupEnvelope {
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 255) }
    fun hash(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
    fun random() = ByteArray(32).also(SecureRandom()::nextBytes)

    private fun secret(value: String): ByteArray {
        // Accepts exactly 64 lowercase hex characters, giving a 32-byte key; any other input
        // throws.
        require(Regex("[a-f0-9]{64}").matches(value))
        return value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun hmac(key: ByteArray, value: ByteArray) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(key, "HmacSHA256")) }
        .doFinal(value)

    /**
     * Derives a separate 32-byte key for each purpose, so the encryption and authentication keys
     * differ even though they come from one secret.
     */
    private fun key(secretHex: String, purpose: String): ByteArray {
        return hmac(secret(secretHex), "ME-setup-v2/$purpose".toByteArray())
    }

    fun context(id: String, room: String, peer: String, side: String) =
        "ME-setup-v2|$id|$room|$peer|$side"

    fun seal(s: String, c: String, text: String): String {
        val bytes = text.toByteArray()
        // At this cap the Base64 output stays under the 44,000 characters that open accepts.
        require(bytes.size <= 32_000)
        val iv = ByteArray(16).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(s, "encryption"), "AES"), IvParameterSpec(iv))
        val encrypted = iv + cipher.doFinal(bytes)
        // The tag covers the context, a newline, the IV and the ciphertext. The output is the IV,
        // then the ciphertext, then the 32-byte tag.
        val tag = hmac(key(s, "authentication"), "$c\n".toByteArray() + encrypted)
        return Base64.encodeToString(encrypted + tag, Base64.NO_WRAP)
    }

    fun open(s: String, c: String, text: String): String {
        require(text.length <= 44_000)
        val bytes = Base64.decode(text, Base64.DEFAULT)
        // The 16 IV bytes and 32 tag bytes must leave at least one whole 16-byte block. Example: a
        // 10-byte text pads to 16 bytes, giving 64 bytes and 88 Base64 characters.
        require(bytes.size >= 64 && (bytes.size - 48) % 16 == 0)
        val encrypted = bytes.copyOfRange(0, bytes.size - 32)
        val tag = bytes.copyOfRange(bytes.size - 32, bytes.size)
        val expected = hmac(key(s, "authentication"), "$c\n".toByteArray() + encrypted)
        require(MessageDigest.isEqual(tag, expected)) { "Protected setup authentication failed" }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(s, "encryption"), "AES"), IvParameterSpec(encrypted.copyOfRange(0, 16)))
        return String(cipher.doFinal(encrypted.copyOfRange(16, encrypted.size)))
    }
}
