/*
 * Given a room code, sends the flag v to activity.api.setGuestVolume and returns the resulting
 * Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class SettingsGuestVolume(val activity: MainActivity, val v: Boolean) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.setGuestVolume(code, v)
    }
}
