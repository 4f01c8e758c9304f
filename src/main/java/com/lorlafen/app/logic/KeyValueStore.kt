package com.lorlafen.app.logic

/**
 * A tiny synchronous string store the kernel persists its flags through. A null
 * value removes the key.
 */
interface KeyValueStore {
    /**
     * Absent keys read as null, including after put(key, null).
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
