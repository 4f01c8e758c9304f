/*
 * Sends the trimmed chat input through activity.roomCall and clears the field first; blank or
 * whitespace-only input is ignored.
 */
package com.lorlafen.app

import android.widget.EditText

class RenderPeopleSend(val input: EditText, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val t = input.text.toString().trim()
        if (t.isEmpty()) return
        input.setText("")
        activity.roomCall(block = RenderPeopleSendChat(activity, t))
    }
}
