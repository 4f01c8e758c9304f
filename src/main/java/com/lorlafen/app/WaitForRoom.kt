/*
 * Fetches a room by code; the same call as RefreshRoom.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class WaitForRoom(
    private val service: PlayerService,
    private val code: String,
) : () -> Room {
    override fun invoke() = service.api.getRoom(code).room
}
