package com.lorlafen.app.net

/** A saved party (a room closed with a name), to resume or delete. */
data class Party(val code: String, val name: String, val status: String, val savedAt: Long,
                 val queueCount: Int, val playedCount: Int, val isHost: Boolean)
