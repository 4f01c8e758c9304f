/*
 * Holds one immutable snapshot of a room: its playing track, queue, people, chat, play history,
 * favorites and party settings. Fields that the caller leaves unset fall back to their defaults,
 * such as the "voting" queue mode and full music volume.
 */
package com.lorlafen.app.net

data class Room(
    val code: String,
    val status: String,
    val nowPlaying: Track?,
    val queue: List<Track>,
    val playbackState: String,
    val unlocked: Boolean,
    val people: Int,
    val hostId: String = "",
    val persons: List<Person> = emptyList(),
    val messages: List<Message> = emptyList(),
    val played: List<Played> = emptyList(),
    val favorites: List<Favorite> = emptyList(),
    val partyName: String? = null,
    val chatEnabled: Boolean = false,
    val queueMode: String = "voting",
    val guestVolumeEnabled: Boolean = false,
    val musicVolume: Double = 1.0,
    val guestControlsEnabled: Boolean = false,
    val autofillEnabled: Boolean = false,
    val autofillArtists: List<Artist> = emptyList(),
) {
    /**
     * Returns the nickname of the first person whose id equals sessionId, or null when no person
     * matches, including when persons is empty.
     */
    fun nameOf(sessionId: String): String? = persons.firstOrNull { it.id == sessionId }?.nickname
}
