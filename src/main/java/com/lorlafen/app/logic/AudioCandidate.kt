package com.lorlafen.app.logic

/** One audio stream (direct URL) we can play. */
data class AudioCandidate(val url: String, val kbps: Int, val format: String)
