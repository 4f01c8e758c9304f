/*
 * Progress callback that writes the update's version name and download percent into a TextView.
 */
package com.lorlafen.app

import android.widget.TextView

import com.lorlafen.app.logic.UpdateInfo

class UpdateProgressCallback(
    private val activity: MainActivity,
    private val view: TextView,
    private val info: UpdateInfo,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        // The download may call this from its IO thread, so the text is set through runOnUiThread.
        activity.runOnUiThread { view.text = "Downloading ${info.versionName}… $percent%" }
    }
}
