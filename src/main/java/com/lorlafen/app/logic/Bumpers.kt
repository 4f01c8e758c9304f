package com.lorlafen.app.logic

/**
 * Bumper timing: a short jingle interleaved between karaoke songs. Like Room Code,
 * this only decides *when* one is due; playing the file is up to the caller.
 */
object Bumpers {
    /**
     * With 7, bumpers fall after songs 7, 14, 21. An everyN below 1 disables them instead of
     * dividing by zero.
     */
    const val DEFAULT_EVERY_N = 7

    /**
     * Should a bumper play at this break? A bumper is due when bumpers are enabled
     * and this is the Nth completed song (counter reaches a non-zero multiple of N).
     */
    fun shouldPlay(completed: Int, everyN: Int, enabled: Boolean): Boolean =
        enabled && everyN >= 1 && completed > 0 && completed % everyN == 0
}
