/*
 * Callback that passes a finished room to the activity's hosting flow.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class ShowHomeHostRoom(private val activity: MainActivity) : (Room) -> Unit {
    override fun invoke(room: Room) = activity.startHosting(room)
}
