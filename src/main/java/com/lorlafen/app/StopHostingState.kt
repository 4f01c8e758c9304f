package com.lorlafen.app

/** Resets every piece of player state back to its defaults. */
object StopHostingState : (UiState) -> UiState {
    /**
     * Ignores the incoming state, so room, flags and labels all return to defaults.
     */
    override fun invoke(state: UiState): UiState = UiState()
}
