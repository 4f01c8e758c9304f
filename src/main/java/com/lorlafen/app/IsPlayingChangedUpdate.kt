/*
 * Reducer that copies UiState and replaces only isPlaying with the given flag.
 */
package com.lorlafen.app

class IsPlayingChangedUpdate(private val isPlaying: Boolean) : (UiState) -> UiState {
    override fun invoke(state: UiState): UiState = state.copy(isPlaying = isPlaying)
}
