/*
 * Saves a trimmed nickname of at least two characters to preferences, then, if a host code is set,
 * sets it remotely and applies the result.
 */
package com.lorlafen.app

import android.widget.EditText

class RenderPeopleNickname(val nicknameField: EditText, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val n = nicknameField.text.toString().trim()
        // A name such as " a " trims to one character and is neither saved nor sent.
        if (n.length < 2) return
        activity.prefs.edit().putString("nick", n).apply()
        val c = activity.hostCode ?: return
        activity.bg(RenderPeopleSetNickname(activity, c, n), RenderPeopleSaveNickname(activity, n))
    }
}
