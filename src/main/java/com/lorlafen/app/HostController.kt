package com.lorlafen.app

import kotlinx.coroutines.flow.MutableStateFlow

/** Singleton holder for the shared UI state and the player service. */
object HostController {
    val state = MutableStateFlow(UiState())
    @Volatile var service: PlayerService? = null

    /**
     * Locked so concurrent updates never overwrite each other's changes.
     */
    fun update(f: (UiState) -> UiState) { synchronized(this) { state.value = f(state.value) } }
}
