package com.lorlafen.app.net

/** Ein Track der Exklusiv-Liste. */
data class Exclusive(val id: String, val title: String, val artist: String, val durationSec: Double)
