package com.lorlafen.app

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Forwards media-session skip controls to the next track, and makes sure
// play/pause on a Media3 controller actually update the service's state.
class PlayerServiceForwardingPlayer(private val service: PlayerService, p: ExoPlayer) : ForwardingPlayer(p) {
    /**
     * Both next commands are added unconditionally, so controllers offer skip even when the
     * wrapped player has none.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).build()
    /**
     * Must match getAvailableCommands, or a single-command check would disagree.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        command == Player.COMMAND_SEEK_TO_NEXT || command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ||
            super.isCommandAvailable(command)
    override fun seekToNext() { service.skip() }
    override fun seekToNextMediaItem() { service.skip() }
    /**
     * Player acts first, then syncState reports it.
     */
    override fun play() { super.play(); service.syncState("playing") }
    override fun pause() { super.pause(); service.syncState("paused") }
}
