/*
 * Carries one search hit's video id, title, channel, duration text and link.
 */
package com.lorlafen.app.net

data class SearchResult(
    val videoId: String,
    val title: String,
    val channel: String,
    val duration: String,
    val url: String,
)
