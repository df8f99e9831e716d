/*
 * Works out the visible size of a decoded video frame from a MediaFormat. The crop keys give
 * inclusive pixel bounds, and the coded size is used whenever they are absent or out of range.
 */
package com.synevex.meetings

/**
 * Visible frame size taken from the format's crop keys. Falls back to the coded
 * width and height when the crop keys are missing or describe an invalid area.
 */
fun videoDisplaySize(format: android.media.MediaFormat): Pair<Int, Int> {
    val codedWidth = format.getInteger(android.media.MediaFormat.KEY_WIDTH)
    val codedHeight = format.getInteger(android.media.MediaFormat.KEY_HEIGHT)
    val keys = listOf(
        "crop-left",
        "crop-right",
        "crop-top",
        "crop-bottom"
    )
    // If any one of the four keys is missing, the crop is ignored.
    if (!keys.all(format::containsKey)) return codedWidth to codedHeight
    val left = format.getInteger(keys[0])
    val right = format.getInteger(keys[1])
    val top = format.getInteger(keys[2])
    val bottom = format.getInteger(keys[3])
    if (left < 0 || top < 0 || right < left || bottom < top ||
        right >= codedWidth || bottom >= codedHeight
    ) return codedWidth to codedHeight
    // The bounds are inclusive: coded 1920x1088 with left 0, right 1919, top 0, bottom 1079 gives
    // 1920x1080.
    return (right - left + 1) to (bottom - top + 1)
}
