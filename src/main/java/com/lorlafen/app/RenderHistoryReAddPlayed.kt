/*
 * Given a room code, passes it with the played entry's id to activity.api.reAddPlayed and returns
 * that Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Played
import com.lorlafen.app.net.Room

class RenderHistoryReAddPlayed(val activity: MainActivity, val played: Played) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.reAddPlayed(code, played.id)
    }
}
