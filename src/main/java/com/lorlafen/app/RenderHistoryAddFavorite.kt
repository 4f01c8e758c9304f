/*
 * Given a room code, calls activity.api.addFavorite with the played entry's id and returns the
 * resulting Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Played
import com.lorlafen.app.net.Room

class RenderHistoryAddFavorite(val activity: MainActivity, val played: Played) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.addFavorite(code, played.id)
    }
}
