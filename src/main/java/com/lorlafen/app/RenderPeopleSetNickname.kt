/*
 * Takes no arguments, calls activity.api.setNickname with the fixed code c and name n, and returns
 * the RoomView.
 */
package com.lorlafen.app

import com.lorlafen.app.net.RoomView

class RenderPeopleSetNickname(val activity: MainActivity, val c: String, val n: String) : () -> RoomView {
    override fun invoke(): RoomView {
        return activity.api.setNickname(c, n)
    }
}
