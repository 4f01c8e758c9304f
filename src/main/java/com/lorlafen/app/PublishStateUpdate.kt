package com.lorlafen.app

import com.lorlafen.app.net.Room

/**
 * Publishes the room state to the UI, clearing any error and taking the
 * connection and closed flags from the live socket and the room.
 */
class PublishStateUpdate(
    private val room: Room,
    private val service: PlayerService,
) : (UiState) -> UiState {
    /**
     * A successful publish clears any earlier error. The closed flag is true only when the status
     * is exactly "closed".
     */
    override fun invoke(state: UiState): UiState =
        state.copy(
            room = room,
            error = null,
            live = service.live.connected,
            closed = room.status == "closed",
        )
}
