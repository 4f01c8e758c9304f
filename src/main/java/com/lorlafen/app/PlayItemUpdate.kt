package com.lorlafen.app

class PlayItemUpdate(private val item: PlayerService.Item) : (UiState) -> UiState {
    /**
     * Live item: artist is fixed to "LorlaFen" and onAir is switched on.
     */
    override fun invoke(it: UiState): UiState =
        it.copy(nowLabel = item.title, nowArtist = "LorlaFen", onAir = true, status = "On air")
}
