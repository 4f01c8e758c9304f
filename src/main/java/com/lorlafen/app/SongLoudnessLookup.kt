/*
 * Callable that fetches loudness for t's videoId, passing 2500 as the last argument, where polling
 * passes 6000.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Loudness
import com.lorlafen.app.net.Track

class SongLoudnessLookup(
    private val service: PlayerService,
    private val c: String,
    private val t: Track,
) : () -> Loudness? {
    override fun invoke(): Loudness? = service.api.loudness(c, t.videoId, 2500)
}
