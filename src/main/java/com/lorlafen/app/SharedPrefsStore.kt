/*
 * Stores string values in SharedPreferences; get returns null for a missing key.
 */
package com.lorlafen.app

import android.content.SharedPreferences

import com.lorlafen.app.logic.KeyValueStore

// Backs KeyValueStore with the app's SharedPreferences.
class SharedPrefsStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun get(key: String): String? = prefs.getString(key, null)
    /**
     * commit() writes synchronously, so the value is saved before put returns; putting null
     * removes the key.
     */
    override fun put(key: String, value: String?) { prefs.edit().putString(key, value).commit() }
}
