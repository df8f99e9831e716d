/*
 * Recognizes meeting invitation codes in pasted text, links and Android intents. A code is "MEK2"
 * with two 64-hex-digit fields, then either 16 base32 characters or an "MEI1" block of hex fields.
 * normalize accepts a bare code, a web link carrying the code in its fragment, or the app's own
 * join URI. extract also searches inside free text, and fromIntent routes shared text and view
 * intents to one of these two checks.
 */
package com.synevex.meetings

import android.content.Intent
import android.net.Uri

object Invitation {
    // Upper bound on input length, checked before any regular expression runs.
    private const val maxInput = 32 * 1024
    private val code = Regex("MEK2\\.[a-f0-9]{64}\\.[a-f0-9]{64}\\." +
        "([A-Z2-7]{16}|MEI1\\.[a-f0-9]{32}\\.[a-f0-9]{32}\\.[a-f0-9]{64})")

    fun valid(input: String) = normalize(input) != null

    // Accepts a single strict code, either as the whole input or as exactly one distinct
    // code among whitespace-separated words.
    fun extract(input: String): String? {
        if (input.length > maxInput) return null
        normalize(input)?.let { return it }
        // Surrounding brackets, quotes and trailing punctuation are stripped from each word;
        // repeated copies of one code count once, while two different codes yield null.
        return input.split(Regex("\\s+"))
            .map { it.trim('<', '>', '"', '\'', '(', ')', '[', ']', ',', ';') }
            .mapNotNull(::normalize)
            .distinct()
            .singleOrNull()
    }

    // Requiring exactly one code parameter rejects ambiguous invitations.
    fun normalize(input: String): String? {
        if (input.length > maxInput) return null
        val candidate = input.trim()
        if (code.matches(candidate)) return candidate
        if (candidate.startsWith("https://invite.example/join/#code=")) {
            return try {
                // The fragment is percent-decoded and then must match the code pattern in full.
                Uri.decode(candidate.substring("https://invite.example/join/#code=".length))
                    .takeIf(code::matches)
            } catch (exception: Exception) { null }
        }
        if (!candidate.startsWith("synevex://join?")) return null
        return try {
            val uri = Uri.parse(candidate)
            // Any extra authority, path, fragment or query parameter makes the URI invalid.
            if (uri.scheme != "synevex" || uri.encodedAuthority != "join" ||
                !uri.path.isNullOrEmpty() || uri.fragment != null ||
                uri.queryParameterNames != setOf("code") || uri.getQueryParameters("code").size != 1) {
                return null
            }
            uri.getQueryParameter("code")?.takeIf(code::matches)
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Shared text goes through the lenient extract, view data through the strict normalize, and a
     * RuntimeException from a malformed intent yields null.
     */
    fun fromIntent(intent: Intent): String? = try {
        when (intent.action) {
            Intent.ACTION_SEND -> if (intent.type == "text/plain") {
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let(::extract)
            } else null
            Intent.ACTION_VIEW -> intent.dataString?.let(::normalize)
            else -> null
        }
    } catch (exception: RuntimeException) {
        null
    }
}
