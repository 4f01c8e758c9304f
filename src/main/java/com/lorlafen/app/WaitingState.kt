package com.lorlafen.app

/** Clears the now-playing info and shows that the room is waiting for songs. */
object WaitingState : (UiState) -> UiState {
    /**
     * Changes only the now-playing fields and status; room, error and live stay as they are.
     */
    override fun invoke(state: UiState): UiState =
        state.copy(nowLabel = "", nowArtist = "", onAir = false, status = "Waiting for songs…")
}
