/*
 * Click handler that normalizes the typed room code and either shows a toast when RoomCode rejects
 * it or resumes that room.
 */
package com.lorlafen.app

import android.widget.EditText

import com.lorlafen.app.logic.RoomCode

class ShowHomeResumeRoom(
    private val codeField: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Validation and resume both use the normalized code, not the raw text.
        val code = RoomCode.normalize(codeField.text.toString())
        if (!RoomCode.isValid(code)) activity.toast("Enter your 3-digit room code") else activity.resumeRoom(code)
    }
}
