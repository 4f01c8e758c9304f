package com.lorlafen.app

import com.lorlafen.app.net.Track

class PlaySongUpdate(private val t: Track) : (UiState) -> UiState {
    /**
     * Ordinary song: onAir is turned off and status cleared, undoing PlayItemUpdate.
     */
    override fun invoke(state: UiState): UiState =
        state.copy(nowLabel = t.title, nowArtist = t.author, onAir = false, status = "")
}
