/*
 * Given a room code, passes the artist name n to activity.api.addArtist and returns the Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class SettingsAddArtist(val activity: MainActivity, val n: String) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.addArtist(code, n)
    }
}
