/*
 * Adds a search result to a room through the API and returns the Room it gives back.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room
import com.lorlafen.app.net.SearchResult

class ShowResultsAddTrack(
    private val activity: MainActivity,
    private val code: String,
    private val result: SearchResult,
) : (String) -> Room {
    override fun invoke(roomCode: String): Room {
        // An empty url falls back to a YouTube watch link built from the videoId.
        return activity.api.addTrack(code, result.url.ifEmpty { "https://www.youtube.com/watch?v=" + result.videoId })
    }
}
