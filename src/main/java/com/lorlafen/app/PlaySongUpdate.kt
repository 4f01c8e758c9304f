package com.lorlafen.app

import com.lorlafen.app.net.Track

class PlaySongUpdate(private val t: Track) : (UiState) -> UiState {
    /**
     * Ordinary song: liveMode is turned off and phase cleared, undoing PlayItemUpdate.
     */
    override fun invoke(it: UiState): UiState =
        it.copy(trackTitle = t.title, trackArtist = t.author, liveMode = false, phase = "")
}
