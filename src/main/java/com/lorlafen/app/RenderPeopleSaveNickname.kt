/*
 * Applies a setNickname result by keeping the returned nickname or falling back to n, republishing
 * the room, clearing lastKey and re-rendering.
 */
package com.lorlafen.app

import com.lorlafen.app.net.RoomView

class RenderPeopleSaveNickname(val activity: MainActivity, val n: String) : (RoomView) -> Unit {
    override fun invoke(v: RoomView) {
        activity.nickname = v.nickname ?: n
        HostController.service?.publish(v.room)
        activity.lastKey = null
        activity.render(HostController.state.value)
    }
}
