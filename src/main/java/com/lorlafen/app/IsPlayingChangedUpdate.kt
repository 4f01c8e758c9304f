package com.lorlafen.app

/**
 * Copies state, changing only isPlaying; every other field is kept.
 */
class IsPlayingChangedUpdate(private val isPlaying: Boolean) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(isPlaying = isPlaying)
}
