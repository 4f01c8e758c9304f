package com.lorlafen.app

import android.app.AlertDialog
import android.widget.TextView

import com.lorlafen.app.logic.UpdateInfo
import com.lorlafen.app.ui.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startUpdateDownload(dlg: AlertDialog, activity: MainActivity, info: UpdateInfo, view: TextView) {
    // Any Throwable from the IO download becomes a failure result instead of escaping.
    val res = runCatching {
        withContext(Dispatchers.IO) {
            Updater.download(activity, activity.api, info, UpdateProgressCallback(activity, view, info))
        }
    }
    // The dialog closes on both outcomes, before install or the browser fallback.
    dlg.dismiss()
    res.onSuccess { Updater.install(activity, it) }
    res.onFailure {
        activity.toast("Download failed, opening in browser")
        Updater.openInBrowser(activity, info.apkUrl)
    }
}
