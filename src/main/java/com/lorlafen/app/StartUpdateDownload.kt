/*
 * Downloads an update on the IO dispatcher, reporting progress to a TextView. When the download
 * ends, it closes the dialog and installs the file. On failure it opens the APK URL in a browser
 * instead.
 */
package com.lorlafen.app

import android.app.AlertDialog
import android.widget.TextView

import com.lorlafen.app.logic.UpdateInfo
import com.lorlafen.app.ui.Updater

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startUpdateDownload(dlg: AlertDialog, activity: MainActivity, info: UpdateInfo, view: TextView) {
    // A Throwable from the IO download becomes a failure result; a cancellation is passed on below.
    val res = runCatching {
        withContext(Dispatchers.IO) {
            Updater.download(activity, activity.api, info, UpdateProgressCallback(activity, view, info))
        }
    }
    // Dismissing before either branch closes the dialog on success, failure and cancellation
    // alike.
    dlg.dismiss()
    res.onSuccess { Updater.install(activity, it) }
    res.onFailure {
        // Rethrowing keeps coroutine cancellation from counting as a failed download and opening
        // the browser.
        if (it is CancellationException) throw it
        activity.toast("Download failed, opening in browser")
        Updater.openInBrowser(activity, info.apkUrl)
    }
}
