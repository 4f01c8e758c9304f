/*
 * Trims the artist field and, only when text remains, adds that artist through activity.roomCall;
 * the field is not cleared.
 */
package com.lorlafen.app

import android.widget.EditText

class SettingsArtistInput(val artistField: EditText, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val n = artistField.text.toString().trim()
        if (n.isNotEmpty()) {
            activity.roomCall(block = SettingsAddArtist(activity, n))
        }
    }
}
