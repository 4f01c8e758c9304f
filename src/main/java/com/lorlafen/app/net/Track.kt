/*
 * Immutable value holding one track's ids, URL, display fields and vote count.
 */
package com.lorlafen.app.net

/**
 * The last three fields have defaults, so callers can leave them out.
 */
data class Track(val id: String, val kind: String, val videoId: String, val url: String,
    val title: String, val author: String, val thumb: String, val votes: Int,
    val voterIds: List<String> = emptyList(),
    val submittedBy: String = "", val autofill: Boolean = false)
