/*
 * Given a room code, calls activity.api.removeTrack with the track's id and returns the resulting
 * Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room
import com.lorlafen.app.net.Track

class RenderQueueRemoveTrack(val activity: MainActivity, val track: Track) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.removeTrack(code, track.id)
    }
}
