/*
 * Callable that returns the Room given by service.api.next(c) each time it is invoked.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class AdvanceRoomLookup(private val service: PlayerService, private val c: String) : () -> Room {
    override fun invoke(): Room = service.api.next(c)
}
