/*
 * Given a room code, sends the text t through activity.api.sendMessage and returns the Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

class RenderPeopleSendChat(val activity: MainActivity, val t: String) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.sendMessage(code, t)
    }
}
