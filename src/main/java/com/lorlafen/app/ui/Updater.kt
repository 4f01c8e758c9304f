package com.lorlafen.app.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import com.lorlafen.app.logic.UpdateInfo
import com.lorlafen.app.net.Api
import java.io.File
import java.io.IOException
import okhttp3.Request

/** Fetches the offered APK and hands it to the system installer, with framework APIs only. */
object Updater {
    /** Downloads [info]'s APK into the cache folder, reporting whole percents as they change. */
    fun download(activity: Activity, api: Api, info: UpdateInfo, progress: (Int) -> Unit): File {
        val file = File(activity.cacheDir, "update.apk")
        api.http.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val total = resp.body.contentLength()
            var done = 0L
            var last = -1
            resp.body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // An unknown length (-1) reports 0 once and nothing after.
                        val p = if (total > 0) (done * 100 / total).toInt() else 0
                        if (p != last) { last = p; progress(p) }
                    }
                }
            }
        }
        return file
    }

    /** Writes [file] into an installer session; the installer's answer comes back to [activity] as a new intent. */
    fun install(activity: Activity, file: File) {
        val installer = activity.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { s ->
            s.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            }
            val back = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Mutable: the installer adds its status and the confirmation intent to it.
            s.commit(PendingIntent.getActivity(activity, id, back,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
    }

    fun openInBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
