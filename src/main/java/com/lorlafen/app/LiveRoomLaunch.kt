/*
 * Suspending wrapper that passes room and at unchanged to service.onLiveRoom.
 */
package com.lorlafen.app

import com.lorlafen.app.net.Room

suspend fun launchOnLiveRoom(service: PlayerService, room: Room, at: Long) {
    service.onLiveRoom(room, at)
}
