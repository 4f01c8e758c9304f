/*
 * Host-button handler that reads the nickname, stores it when chat is on, and passes a
 * room-creation step plus ShowHomeHostRoom to activity.bg.
 */
package com.lorlafen.app

import android.widget.EditText

import kotlin.jvm.internal.Ref

class ShowHomeStartHosting(
    private val nick: EditText,
    private val chat: Ref.BooleanRef,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val n = nick.text.toString().trim()
        // The chat flag is read at click time; a trimmed nickname under 2 characters blocks
        // hosting only when chat is on.
        if (chat.element && n.length < 2) {
            activity.toast("Pick a nickname for chat")
            return
        }
        if (chat.element) activity.prefs.edit().putString("nick", n).apply()
        activity.bg(ShowHomeCreateRoom(activity, chat, n), ShowHomeHostRoom(activity))
    }
}
