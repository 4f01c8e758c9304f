package com.lorlafen.app

import com.lorlafen.app.net.Room

/** Sets the room's playback state and returns the updated room. */
class SetRoomState(
    private val service: PlayerService,
    private val code: String,
    private val state: String,
) : () -> Room {
    /**
     * The state string is passed through as given, with no checking here.
     */
    override fun invoke() = service.api.setState(code, state)
}
