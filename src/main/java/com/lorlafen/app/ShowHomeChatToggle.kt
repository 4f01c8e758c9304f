/*
 * Records the chat switch in the shared BooleanRef and shows the nickname field only while chat is
 * on; when hidden, the field takes up no layout space.
 */
package com.lorlafen.app

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ShowHomeChatToggle(val chat: Ref.BooleanRef, val nick: EditText) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        chat.element = on
        nick.visibility = if (on) View.VISIBLE else View.GONE
    }
}
