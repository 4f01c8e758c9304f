package com.lorlafen.app.logic

/**
 * Long playback-buffer policy for the music engine: we bank a large buffer before
 * playback starts and after a rebuffer, so a weak connection is less likely to
 * stall mid-track.
 */
object BufferPolicy {
    const val MIN_BUFFER_MS = 50_000
    const val MAX_BUFFER_MS = 120_000
    const val BUFFER_FOR_PLAYBACK_MS = 5_000
    /**
     * Resuming after a stall waits for 15 s of audio, three times the 5 s needed at first start.
     */
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 15_000
    const val BACK_BUFFER_MS = 15_000
    const val CONNECT_TIMEOUT_S = 20L
    const val READ_TIMEOUT_S = 45L
    const val LOAD_RETRIES = 8
}
