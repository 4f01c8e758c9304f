package com.lorlafen.app.net

/** Someone in the room: the host or a guest. */
data class Person(val id: String, val nickname: String, val role: String)
