package com.lorlafen.app.net

/** A song that has been played in the room. */
data class Played(val id: String, val kind: String, val videoId: String, val url: String, val title: String,
                  val author: String, val thumb: String, val playedAt: Long, val submittedByName: String)
