/*
 * Pairs a room snapshot with whether the viewer hosts it and their optional nickname.
 */
package com.lorlafen.app.net

data class RoomView(val room: Room, val isHost: Boolean, val nickname: String?)
