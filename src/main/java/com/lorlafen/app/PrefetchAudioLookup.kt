/*
 * Resolves audio for next's videoId through YouTubeResolver.newPipeAudio, using a cap fixed at
 * construction; may return null.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Track
import com.lorlafen.app.net.YouTubeResolver

class PrefetchAudioLookup(
    private val next: Track,
    private val cap: Int,
) : () -> String? {
    override fun invoke(): String? = YouTubeResolver.newPipeAudio(next.videoId, cap)
}
