/*
 * Turns server JSON into UpdateInfo, joining a relative APK path onto a base; isNewerThan offers
 * it only for a higher version code with an APK.
 */
package com.lorlafen.app.logic

import org.json.JSONObject

/** In-App-Update-Metadaten vom Server. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val apkUrl: String, val changelog: String) {
    /** Update nur anbieten, wenn der Server wirklich ein neueres Build mit APK meldet. */
    fun isNewerThan(installed: Int): Boolean = versionCode > installed && apkUrl.isNotBlank()

    companion object {
        // Malformed JSON yields null rather than an exception.
        fun parse(json: String, base: String): UpdateInfo? = runCatching {
            val j = JSONObject(json)
            val apk = j.optString("apkUrl").takeIf(String::isNotBlank)?.let {
                // Base "srv/" with "/a.apk" joins to "srv/a.apk" with one slash.
                if (it.startsWith("http")) it else "${base.trimEnd('/')}/${it.trimStart('/')}"
            }.orEmpty()
            UpdateInfo(j.optInt("versionCode", 0), j.optString("versionName"),
                apk, j.optString("changelog"))
        }.getOrNull()
    }
}
