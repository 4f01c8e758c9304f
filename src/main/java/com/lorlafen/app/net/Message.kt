package com.lorlafen.app.net

/** A chat message; sentAt is in epoch milliseconds. */
data class Message(val id: String, val fromId: String, val nickname: String, val text: String, val sentAt: Long)
