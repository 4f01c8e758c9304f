/*
 * Given a room code, passes it with the favorite's id to activity.api.removeFavorite and returns
 * the resulting Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Favorite
import com.lorlafen.app.net.Room

class RenderHistoryRemoveFavorite(val activity: MainActivity, val favorite: Favorite) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.removeFavorite(code, favorite.id)
    }
}
