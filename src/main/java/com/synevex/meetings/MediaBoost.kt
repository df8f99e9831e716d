/*
 * Boosts shared media audio from 1 to 8 times. apply scales 16-bit samples in place and clips them
 * to the sample range; progress maps a gain onto the 0..300 boost SeekBar and gain maps it back.
 */
package com.synevex.meetings

import kotlin.math.roundToInt

object MediaBoost {
    private const val MAX_GAIN = 8f
    private const val STEPS = 300

    fun apply(pcm: ShortArray, count: Int, volume: Float) {
        if (volume == 1f) return
        for (i in 0 until count) {
            pcm[i] = (pcm[i] * volume).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    fun progress(gain: Float): Int =
        ((gain - 1f) / (MAX_GAIN - 1f) * STEPS).roundToInt().coerceIn(0, STEPS)

    fun gain(progress: Int): Float = 1f + progress.coerceIn(0, STEPS) * (MAX_GAIN - 1f) / STEPS
}
