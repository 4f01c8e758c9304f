/*
 * Creates a room using chat.element as read at call time, and sends the name n only when chat is
 * on, otherwise null.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room
import kotlin.jvm.internal.Ref

class ShowHomeCreateRoom(val activity: MainActivity, val chat: Ref.BooleanRef, val n: String) : () -> Room {
    override fun invoke(): Room {
        return activity.api.createRoom(chat.element, if (chat.element) n else null)
    }
}
