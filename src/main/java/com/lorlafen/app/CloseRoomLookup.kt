/*
 * Callable that returns the Room from service.api.close(c, name); name may be null.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class CloseRoomLookup(
    private val service: PlayerService,
    private val c: String,
    private val name: String?,
) : () -> Room {
    override fun invoke(): Room = service.api.close(c, name)
}
