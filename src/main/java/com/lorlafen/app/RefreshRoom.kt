/*
 * Fetches the room for a code, unwrapping it from the getRoom response.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

/** Fetches the current room. */
class RefreshRoom(
    private val service: PlayerService,
    private val code: String,
) : () -> Room {
    override fun invoke(): Room = service.api.getRoom(code).room
}
