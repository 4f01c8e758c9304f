/*
 * Given a room code, calls activity.api.queueFavorite with the favorite's id and returns the
 * resulting Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Favorite
import com.lorlafen.app.net.Room

class RenderHistoryQueueFavorite(val activity: MainActivity, val favorite: Favorite) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.queueFavorite(code, favorite.id)
    }
}
