/*
 * Calls the API's skip for one room code, returning a Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class SkipRoom(
    private val service: PlayerService,
    private val code: String,
) : () -> Room {
    override fun invoke() = service.api.skip(code)
}
