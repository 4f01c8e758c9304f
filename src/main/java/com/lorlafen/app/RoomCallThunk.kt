/*
 * Binds the room code c to block, so that block can run later as a no-argument call.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class RoomCallThunk(val block: (String) -> Room, val c: String) : () -> Room {
    override fun invoke(): Room {
        return block(c)
    }
}
