package com.lorlafen.app.logic

/**
 * The "How often is the room code called?" preference — when the join code is
 * announced. Pure & synchronous: the caller carries the stateful bits (the
 * minutes-mode timer -> [lastCallAtMs], once-at-start -> [alreadyPlayed]); this only
 * answers "should the code be called now / at the next break?".
 */
data class RoomCodeSettings(
    val mode: String = "songs",   // "songs" | "minutes" | "start" | "off"
    val onStart: Boolean = true,  // also call once as the show starts?
    val everySongs: Int = RoomCode.PROMO_EVERY_N, // songs between call-outs (mode "songs")
    val everyMinutes: Int = 15,   // minutes between call-outs (mode "minutes")
) {
    /** Start of a show: call the code once if it hasn't played yet, unless the mode
     *  is "off". Mode "start" always calls; other modes follow [onStart]. */
    fun shouldCallOnStart(alreadyPlayed: Boolean): Boolean {
        // A prior call wins over every mode, so the start callout happens at most once while the
        // caller tracks alreadyPlayed.
        if (alreadyPlayed || mode == "off") return false
        // "start" ignores onStart; "songs" and "minutes" follow it.
        return mode == "start" || onStart
    }

    /** At a change-singer break: should the code be called now? "songs" uses a
     *  divisibility test; "minutes" asks whether enough time has elapsed since the
     *  last call. "start" and "off" never call here. */
    fun shouldCallAtBreak(completed: Int, nowMs: Long, lastCallAtMs: Long): Boolean {
        // Song 0 never calls; with everySongs 5, calls come after songs 5, 10, 15.
        if (mode == "songs") return completed > 0 && completed % everySongs == 0
        // Minutes become Long milliseconds: 15 gives 900,000 ms. No call is made before the first
        // completed song.
        if (mode == "minutes") return completed > 0 && nowMs - lastCallAtMs >= everyMinutes * 60_000L
        // "start", "off" and any other string never call at a break.
        return false
    }

    /** Friendly host-facing note describing the current setting (pluralised). */
    fun describe(): String {
        // 1 gives "1 minute"; 15 gives "15 minutes".
        fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"
        val also = if (onStart) "at the start and " else ""
        // The else branch covers "songs" and any unrecognized mode.
        return when (mode) {
            "start" -> "Says the join code once when the room starts."
            "minutes" -> "Says the join code ${also}about every ${plural(everyMinutes, "minute")}, between songs."
            "off" -> "Room code callouts are off."
            else -> "Says the join code ${also}every ${plural(everySongs, "song")}."
        }
    }

    companion object {
        val MODES = listOf("songs", "minutes", "start", "off")

        /** Build settings from loosely-typed values, falling back to the defaults for
         *  anything missing or invalid. The mode must be one of [MODES]. */
        fun parse(mode: Any?, onStart: Any?, everySongs: Any?, everyMinutes: Any?): RoomCodeSettings {
            // Each field falls back on its own; one bad value does not reset the others.
            val d = RoomCodeSettings()
            return RoomCodeSettings(
                mode = (mode as? String)?.takeIf { it in MODES } ?: d.mode,
                onStart = (onStart as? Boolean) ?: d.onStart,
                everySongs = parseInt(everySongs, 1, 99) ?: d.everySongs,
                everyMinutes = parseInt(everyMinutes, 1, 240) ?: d.everyMinutes,
            )
        }

        /** A finite Number (truncated toward zero) or a string of digits, within
         *  [lo, hi]; else null (caller keeps its default). */
        private fun parseInt(v: Any?, lo: Int, hi: Int): Int? = when (v) {
            is Number -> {
                val d = v.toDouble()
                // 7.9 gives 7. Converting to Long first keeps huge values from wrapping into
                // range; NaN and infinities give null.
                if (!d.isInfinite() && !d.isNaN()) d.toLong().takeIf { it in lo..hi }?.toInt() else null
            }
            is String -> v.trim().takeIf { it.matches(Regex("\\d+")) }
                ?.toLongOrNull()?.takeIf { it in lo..hi }?.toInt()
            else -> null
        }
    }
}
