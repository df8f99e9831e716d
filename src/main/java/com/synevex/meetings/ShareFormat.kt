/*
 * The format line shown over shared media, such as "Movie 1280×720 · 30 fps". Nothing shared
 * gives an empty line, which hides the label.
 */
package com.synevex.meetings

object ShareFormat {
    fun label(mode: String, width: Int, height: Int, fps: Int): String {
        val kind = when (mode) {
            "video" -> "Movie"
            "document" -> "Document"
            "display" -> "Screen"
            else -> return ""
        }
        val size = if (width > 0 && height > 0) " ${width}×$height" else ""
        val rate = if (fps > 0) " · $fps fps" else ""
        return kind + size + rate
    }
}
