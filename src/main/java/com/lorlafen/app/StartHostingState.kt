package com.lorlafen.app

/** Marks the room as starting and clears any error and the closed flag. */
object StartHostingState : (UiState) -> UiState {
    /**
     * Clears the closed flag and error so a fresh start shows no leftover failure.
     */
    override fun invoke(state: UiState): UiState = state.copy(status = "Starting…", error = null, closed = false)
}
