package com.lorlafen.app

import com.lorlafen.app.net.Room

/**
 * Immutable screen state. Updates return copies, and the defaults double as the stopped state.
 */
data class UiState(
    val room: Room? = null,
    val nowLabel: String = "",
    val nowArtist: String = "",
    val isPlaying: Boolean = false,
    val onAir: Boolean = false,
    val status: String = "",
    val error: String? = null,
    val live: Boolean = false,
    val closed: Boolean = false,
    /** The home screen shows while true; hosting a room turns it off. */
    val showHomeValues: Boolean = true,
)
