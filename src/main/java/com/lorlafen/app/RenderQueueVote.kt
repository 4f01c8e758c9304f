/*
 * Given a room code, passes it with the track's id to activity.api.vote and returns the Room.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room
import com.lorlafen.app.net.Track

class RenderQueueVote(val activity: MainActivity, val track: Track) : (String) -> Room {
    override fun invoke(code: String): Room {
        return activity.api.vote(code, track.id)
    }
}
