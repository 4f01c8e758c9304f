/*
 * Callable that resolves audio for the track's videoId through YouTubeResolver.newPipeAudio and
 * may return null; the cap is read from service.audioCapKbps() when invoked.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Track
import com.lorlafen.app.net.YouTubeResolver

class NewPipeAudioLookup(
    private val t: Track,
    private val service: PlayerService,
) : () -> String? {
    override fun invoke(): String? = YouTubeResolver.newPipeAudio(t.videoId, service.audioCapKbps())
}
