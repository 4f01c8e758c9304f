/*
 * State reducer that stores the given room and sets showHomeValues to false.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class StartHostingUpdateState(private val room: Room) : (UiState) -> UiState {
    override fun invoke(state: UiState): UiState {
        return state.copy(room, showHomeValues = false)
    }
}
