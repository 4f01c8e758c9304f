package com.lorlafen.app.logic

/**
 * Room Code — the join code announced between songs. Pure: the show loop owns
 * the player and the join UI.
 *
 * A callout is the chosen voice clip as an intro, followed by the per-digit
 * `/audio/room-code` clips when the code is all digits.
 */
object RoomCode {
    const val MIN = 3
    const val MAX = 6
    const val LENGTH = 3   // new-style codes are 3 digits
    /**
     * With 5, calls fall after songs 5, 10, 15.
     */
    const val PROMO_EVERY_N = 5

    /**
     * Uppercasing runs before the filter, so lowercase letters survive. "  ab-12c " becomes
     * "AB12C"; the 6-character cut happens after stripping.
     */
    fun normalize(input: String): String =
        input.trim().uppercase().replace(Regex("[^A-Z0-9]"), "").take(MAX)

    /**
     * "a-b" normalizes to "AB" and is invalid; 3 to 6 characters are needed.
     */
    fun isValid(input: String): Boolean = normalize(input).length in MIN..MAX

    /** New-style codes are exactly [LENGTH] digits. */
    fun isNewStyle(code: String): Boolean =
        code.length == LENGTH && code.all { it in '0'..'9' }

    /** One digit's file, by its asset filename. */
    fun digitSrc(d: Char): String = "/audio/room-code/$d.mp3"

    /**
     * Ordered whole-sentence src list for the callout. [voice] is the intro clip
     * (may be null). Returns `[voice] + per-digit clips` only when EVERY character
     * is a digit and [code] is non-empty; otherwise just `[voice]` (null -> empty).
     */
    fun announcement(code: String, voice: String?): List<String> {
        val digits = code.filter { it in '0'..'9' }
        // A mixed or empty code, like "12A", gets only the voice intro; no digits are read.
        if (digits.length != code.length || digits.isEmpty()) return listOfNotNull(voice)
        // "407" with voice v gives [v, 4.mp3, 0.mp3, 7.mp3] in code order.
        return listOfNotNull(voice) + digits.map { digitSrc(it) }
    }

    /** The voice intro clips available for the callout. */
    val VOICES: List<String> = listOf(
        "anush", "arnie", "arthur", "elodie", "jake", "knox", "vera",
        "replacer", "pulse",
    ).map { "/audio/room-code/voices/$it.mp3" }

    /** Call the code once at the very start? Only when enabled, and only if this
     *  show hasn't played it yet. */
    fun shouldPromoOnStart(alreadyPlayed: Boolean, enabled: Boolean = true): Boolean =
        enabled && !alreadyPlayed

    /** At this break, call the code? Every [everyN] completed songs, if enabled. */
    fun shouldPromo(completed: Int, everyN: Int = PROMO_EVERY_N, enabled: Boolean = true): Boolean =
        enabled && everyN >= 1 && completed > 0 && completed % everyN == 0
}
