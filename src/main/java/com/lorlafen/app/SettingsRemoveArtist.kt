/*
 * Given a room code, passes it with the artist's id to activity.api.removeArtist and returns the
 * resulting Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Artist
import com.lorlafen.app.net.Room

class SettingsRemoveArtist(val activity: MainActivity, val artist: Artist) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.removeArtist(code, artist.id)
    }
}
