package com.lorlafen.app.logic

/**
 * Source-level quality: pick the audio stream to keep from the extracted list for
 * a given target bitrate — no re-encode. We choose by the stream's bitrate.
 *
 * Policy lives in the caller: pass a [capKbps]. `choose` prefers the highest
 * stream at/under the cap (among equal bitrate prefer opus/webm). If nothing
 * fits, fall back to the lowest stream with a known bitrate, then to the first
 * stream; an empty list gives null.
 */
object AudioPick {
    const val HIGH_KBPS = 160
    const val LOW_KBPS = 72
    const val FAST_LINK_KBPS = 5000

    /** Best stream at or under [capKbps]; falls back to lowest. Null only if empty. */
    fun choose(streams: List<AudioCandidate>, capKbps: Int): AudioCandidate? {
        // Streams with kbps 0 or below count as unknown bitrate. They never win the cap pick or
        // the lowest fallback, and are reachable only through firstOrNull.
        val withKbps = streams.filter { it.kbps > 0 }
        val under = withKbps.filter { it.kbps <= capKbps }
        val betterKbps = compareBy<AudioCandidate> { it.kbps }
        val betterFmt = compareBy<AudioCandidate> { c ->
            if (c.format.contains("opus", true) || c.format.contains("webm", true)) 1 else 0
        }
        // Ties on bitrate go to opus/webm, which scores 1. With cap 160, a 128 mp4 and a 128 opus
        // give the opus; 192 alone gives 192 as the lowest fallback.
        return under.maxWithOrNull(betterKbps.then(betterFmt))
            ?: withKbps.minByOrNull { it.kbps }
            ?: streams.firstOrNull()
    }

    /** Adaptive target: metered or slow link -> LOW; otherwise HIGH. */
    fun targetKbps(metered: Boolean, downlinkKbps: Int): Int =
        if (metered || downlinkKbps < FAST_LINK_KBPS) LOW_KBPS else HIGH_KBPS
}
