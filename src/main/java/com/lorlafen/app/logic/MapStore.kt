/*
 * Backs KeyValueStore with a public in-memory HashMap, so entries last only as long as the
 * instance.
 */
package com.lorlafen.app.logic

class MapStore : KeyValueStore {
    val map = HashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}
