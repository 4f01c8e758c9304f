package com.lorlafen.app

class PlayItemUpdate(private val item: PlayerService.Item) : (UiState) -> UiState {
    /**
     * Live item: artist is fixed to "LorlaFen" and onAir is switched on.
     */
    override fun invoke(state: UiState): UiState =
        state.copy(nowLabel = item.title, nowArtist = "LorlaFen", onAir = true, status = "On air")
}
