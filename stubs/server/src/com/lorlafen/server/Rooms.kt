// A stand-in for the room server, which can't be had here: the stand-in's state (catalog, rooms and what
// they hold) and the room JSON that net/Api.parseRoom and parseTrack read.
package com.lorlafen.server

import org.json.JSONArray
import org.json.JSONObject

/** An error reply: `{"error": message}` with the HTTP [code]. */
class HttpError(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
internal fun JSONArray.strings() = (0 until length()).map { getString(it) }

class Song(val videoId: String, val title: String, val channel: String, val durationSec: Double, val lufs: Double?)
class ExclusiveSong(val id: String, val title: String, val artist: String, val durationSec: Double) {
    val url get() = "/audio/exclusives/$id"
}

/** The songs the search and the YouTube proxy know, and the exclusives; from server/catalog.json. */
class Catalog(o: JSONObject) {
    val songs = o.getJSONArray("songs").objects().map {
        Song(it.getString("videoId"), it.getString("title"), it.getString("channel"), it.getDouble("durationSec"),
            if (it.has("lufs")) it.getDouble("lufs") else null)
    }
    val exclusives = o.getJSONArray("exclusives").objects().map {
        ExclusiveSong(it.getString("id"), it.getString("title"), it.getString("artist"), it.getDouble("durationSec"))
    }
    fun song(videoId: String) = songs.firstOrNull { it.videoId == videoId }
}

fun watchUrl(videoId: String) = "https://www.youtube.com/watch?v=$videoId"

/** A queued (or playing) song; [seq] orders arrivals and makes the id. */
class Track(val seq: Long, val kind: String, val videoId: String, val url: String, val title: String,
    val authorName: String, val submittedBy: String, val autofill: Boolean = false) {
    val id = "t$seq"
    val voterIds = LinkedHashSet<String>()

    /** The same song again, as a new queue entry by [by]. */
    fun again(seq: Long, by: String) = Track(seq, kind, videoId, url, title, authorName, by)

    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("videoId", videoId).put("url", url)
        .put("title", title).put("authorName", authorName).put("thumbnailUrl", "").put("voterIds", JSONArray(voterIds))
        .put("submittedBy", submittedBy).put("autofill", autofill)
}

class Played(val id: String, val track: Track, val playedAt: Long, val submittedByName: String)
class Favorite(val id: String, val track: Track, val names: MutableList<String>)
class Person(val id: String, var nickname: String, val role: String)
class Message(val id: String, val fromId: String, val nickname: String, val text: String, val sentAt: Long)
class Artist(val id: String, val name: String, val addedBy: String, val addedByName: String)

class Room(val code: String, val hostId: String) {
    var status = "open"
    var partyName: String? = null
    var savedAt = 0L
    val people = LinkedHashMap<String, Person>()
    val queue = mutableListOf<Track>()
    var nowPlaying: Track? = null
    val played = mutableListOf<Played>()
    val favorites = mutableListOf<Favorite>()
    val messages = mutableListOf<Message>()
    var playbackState = "idle"
    var playbackUnlocked = false
    var chatEnabled = false
    var guestControls = false
    var guestVolume = false
    var musicVolume = 1.0
    var autofill = false
    val artists = mutableListOf<Artist>()

    /** The queue as it plays: most votes first, then by arrival. */
    fun ordered() = queue.sortedWith(compareByDescending<Track> { it.voterIds.size }.thenBy { it.seq })

    /** The name shown for [sid]: the nickname, else "Host" or "Guest". */
    fun nameOf(sid: String) = people[sid]?.nickname?.ifEmpty { null } ?: if (sid == hostId) "Host" else "Guest"

    fun json(): JSONObject = JSONObject().put("code", code).put("status", status)
        .put("partyName", partyName ?: JSONObject.NULL).put("hostId", hostId)
        .put("nowPlaying", nowPlaying?.json() ?: JSONObject.NULL)
        .put("queue", JSONArray(ordered().map { it.json() }))
        .put("playbackState", playbackState).put("playbackUnlocked", playbackUnlocked)
        .put("participantCount", people.size)
        .put("people", JSONArray(people.values.map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("role", it.role) }))
        .put("messages", JSONArray(messages.map {
            JSONObject().put("id", it.id).put("fromId", it.fromId).put("nickname", it.nickname).put("text", it.text).put("sentAt", it.sentAt)
        }))
        .put("played", JSONArray(played.map {
            it.track.json().put("id", it.id).put("playedAt", it.playedAt).put("submittedByName", it.submittedByName)
        }))
        .put("favorites", JSONArray(favorites.map { it.track.json().put("id", it.id).put("favoritedByNames", JSONArray(it.names)) }))
        .put("chatEnabled", chatEnabled).put("queueMode", "voting")
        .put("guestVolumeEnabled", guestVolume).put("musicVolume", musicVolume)
        .put("guestControlsEnabled", guestControls).put("autofillEnabled", autofill)
        .put("autofillArtists", JSONArray(artists.map {
            JSONObject().put("id", it.id).put("name", it.name).put("addedBy", it.addedBy).put("addedByName", it.addedByName)
        }))
}
