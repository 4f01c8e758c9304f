/*
 * Calls the API's unlock for one room code, returning a Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class UnlockRoom(
    private val service: PlayerService,
    private val roomCode: String,
) : () -> Room {
    override fun invoke() = service.api.unlock(roomCode)
}
