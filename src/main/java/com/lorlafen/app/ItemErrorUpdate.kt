/*
 * Reducer that sets the error to a message naming the failed item's title and the Media3 error
 * code name.
 */
package com.lorlafen.app

import androidx.media3.common.PlaybackException

class ItemErrorUpdate(
    private val cur: PlayerService.Item,
    private val e: PlaybackException,
) : (UiState) -> UiState {
    override fun invoke(state: UiState): UiState = state.copy(error = "Couldn't play ${cur.title} (${e.errorCodeName})")
}
