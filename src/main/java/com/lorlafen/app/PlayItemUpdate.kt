package com.lorlafen.app

class PlayItemUpdate(private val item: PlayerService.Item) : (UiState) -> UiState {
    /**
     * Live item: artist is fixed to "LorlaFen" and liveMode is switched on.
     */
    override fun invoke(it: UiState): UiState =
        it.copy(trackTitle = item.title, trackArtist = "LorlaFen", liveMode = true, phase = "On air")
}
