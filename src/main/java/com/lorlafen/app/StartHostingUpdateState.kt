package com.lorlafen.app

import com.lorlafen.app.net.Room

class StartHostingUpdateState(private val room: Room) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState {
        // The room fills the first copy parameter, and home values are hidden.
        return it.copy(room, showHomeValues = false)
    }
}
