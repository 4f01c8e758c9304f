package com.lorlafen.app.net

/** The server's loudness answer for a song: status "ready" (with gain), "pending" or "unavailable". */
data class Loudness(val status: String, val gain: Double?)
