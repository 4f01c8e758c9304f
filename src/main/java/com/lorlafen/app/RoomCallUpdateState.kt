/*
 * Returns a copy of the given UiState in which room is replaced by r.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class RoomCallUpdateState(val r: Room) : (UiState) -> UiState {
    override fun invoke(s: UiState): UiState {
        return s.copy(room = r)
    }
}
