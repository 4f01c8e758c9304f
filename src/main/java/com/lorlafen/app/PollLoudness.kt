/*
 * Polls loudness every 2 s, at most 15 times (about 30 s), and applies the first result that is
 * not pending; it stops once service.levelToken no longer equals token.
 */
package com.lorlafen.app

import kotlinx.coroutines.delay

suspend fun pollLoudness(token: Int, service: PlayerService, c: String, videoId: String) {
    repeat(15) {
        delay(2000)
        if (token != service.levelToken) return
        val r = runCatching { service.io { service.api.loudness(c, videoId, 6000) } }.getOrNull()
        if (token != service.levelToken) return
        if (r != null && r.status != "pending") { service.gain = r.gain ?: 1.0; service.applySongVolume(); return }
    }
}
