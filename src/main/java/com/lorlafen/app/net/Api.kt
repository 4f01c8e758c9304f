/*
 * Wraps the party server's JSON-over-HTTP API for the app. Each public method builds a path and an
 * optional body, sends it through the private call helper, and turns the reply into model objects.
 * Most room actions answer with the whole room under "room", which roomOf passes to parseRoom, so
 * callers get a full fresh snapshot after each change. The server base URL and the session id come
 * from the "lorlafen" shared preferences; ensureSession creates the id once and every call sends
 * it as headers. All requests block on the shared OkHttp client, so callers must run them off the
 * Android main thread.
 */
package com.lorlafen.app.net

import android.content.Context
import android.content.SharedPreferences
import com.lorlafen.app.logic.Bumpers
import com.lorlafen.app.logic.RoomCodeSettings
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lorlafen", Context.MODE_PRIVATE)
    /**
     * Read once at construction, so a later change to the "server" preference only takes effect in
     * a new Api instance.
     */
    val base = prefs.getString("server", null) ?: "https://musicroom.example"

    /**
     * Volatile so a session id written by one thread in ensureSession is seen by the others.
     * Loading it from preferences lets a session outlive an app restart.
     */
    @Volatile var sessionId: String? = prefs.getString("sid", null)

    /**
     * Every instance uses the same client, so connections are pooled across instances.
     */
    val http: OkHttpClient = shared

    // MARK: Session
    @Synchronized
    fun ensureSession(): String {
        // Fast path with no network. Because the method is synchronized, a second thread racing
        // the first waits, then returns the id the first one stored instead of creating another
        // session.
        sessionId?.let { return it }
        val req = Request.Builder().url("$base/api/session").build()
        // The reply status is not checked here: a body that is not JSON, or that has no "id",
        // makes the org.json parser throw, and nothing is stored.
        val body = http.newCall(req).execute().use { it.body.string() }
        val sid = JSONObject(body).getString("id")
        // apply() writes to disk in the background; the field set next is what later calls
        // actually read.
        prefs.edit().putString("sid", sid).apply()
        sessionId = sid
        return sid
    }

    fun authHeaders(): Map<String, String> {
        val sid = ensureSession()
        // The same id goes out both as a header and as a cookie.
        return mapOf("x-session-id" to sid, "Cookie" to "crowdcue_sid=$sid")
    }

    /**
     * Shared request path for every API method except appUpdateJson. It resolves the URL, adds
     * session headers, picks the body, sends the request, and returns the parsed JSON or throws
     * ApiException on a non-2xx status.
     */
    private fun call(method: String, path: String, json: JSONObject? = null, body: RequestBody? = null): JSONObject {
        // Absolute URLs pass through unchanged. A path like "/api/parties" becomes base +
        // "/api/parties".
        val full = if (path.startsWith("http")) path else "$base$path"
        val b = Request.Builder().url(full)
        // The first call in a fresh install triggers an extra blocking session request here.
        for ((k, v) in authHeaders()) b.header(k, v)
        // An explicit body such as multipart wins over json; when both are null, reqBody stays
        // null.
        val reqBody = body ?: json?.let { it.toString().toRequestBody(JSON) }
        // POST always gets a body because OkHttp rejects a body-less POST, so "{}" is sent when
        // none is given. An unknown method string leaves the builder's default GET.
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post(reqBody ?: "{}".toRequestBody(JSON))
            "DELETE" -> if (reqBody != null) b.delete(reqBody) else b.delete()
        }
        http.newCall(b.build()).execute().use { resp ->
            val text = resp.body.string()
            // An empty or non-JSON reply becomes an empty object. On success this makes roomOf
            // fail on the missing "room".
            val data = try { JSONObject(text) } catch (e: Throwable) { JSONObject() }
            // A 404 with {"error":"not found"} throws ApiException("not found"); a 500 with an
            // HTML page throws "HTTP 500".
            if (!resp.isSuccessful) throw ApiException(data.optString("error").ifEmpty { "HTTP ${resp.code}" })
            return data
        }
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        // One process-wide client shared by every Api instance.
        val shared: OkHttpClient by lazy {
            // Built lazily on first use: 15 s to connect, 30 s per read.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        // MARK: Parsing helpers
        internal fun strs(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

        /**
         * Uses getJSONObject, so an element that is not an object throws. strs instead turns a
         * missing element into "".
         */
        private fun <T> list(a: JSONArray?, f: (JSONObject) -> T): List<T> =
            if (a == null) emptyList() else (0 until a.length()).map { f(a.getJSONObject(it)) }

        /**
         * Missing string fields become "" and kind defaults to "youtube". votes is the voter
         * count, so voterIds ["a","b"] gives votes = 2 and a missing array gives 0.
         */
        fun parseTrack(o: JSONObject) = Track(
            id = o.optString("id"),
            kind = o.optString("kind", "youtube"),
            videoId = o.optString("videoId"),
            url = o.optString("url"),
            title = o.optString("title"),
            author = o.optString("authorName"),
            thumb = o.optString("thumbnailUrl"),
            votes = strs(o.optJSONArray("voterIds")).size,
            voterIds = strs(o.optJSONArray("voterIds")),
            submittedBy = o.optString("submittedBy"),
            autofill = o.optBoolean("autofill"),
        )

        /**
         * Only code is required (getString throws without it). Other fields fall back:
         * playbackState "idle", queueMode "voting", musicVolume 1.0, and nowPlaying null when
         * absent.
         */
        fun parseRoom(o: JSONObject) = Room(
            code = o.getString("code"),
            status = o.optString("status"),
            nowPlaying = o.optJSONObject("nowPlaying")?.let(::parseTrack),
            queue = list(o.optJSONArray("queue"), ::parseTrack),
            playbackState = o.optString("playbackState", "idle"),
            unlocked = o.optBoolean("playbackUnlocked"),
            people = o.optInt("participantCount"),
            hostId = o.optString("hostId"),
            persons = list(o.optJSONArray("people")) { Person(it.optString("id"), it.optString("nickname"), it.optString("role")) },
            messages = list(o.optJSONArray("messages")) {
                Message(it.optString("id"), it.optString("fromId"), it.optString("nickname"), it.optString("text"), it.optLong("sentAt"))
            },
            played = list(o.optJSONArray("played")) {
                Played(it.optString("id"), it.optString("kind","youtube"), it.optString("videoId"), it.optString("url"),
                    it.optString("title"), it.optString("authorName"), it.optString("thumbnailUrl"), it.optLong("playedAt"),
                    it.optString("submittedByName"))
            },
            favorites = list(o.optJSONArray("favorites")) {
                Favorite(it.optString("id"), it.optString("title"), it.optString("authorName"), it.optString("thumbnailUrl"),
                    strs(it.optJSONArray("favoritedByNames")))
            },
            partyName = o.optString("partyName").ifEmpty { null }.takeIf { it != "null" && !it.isNullOrEmpty() },
            chatEnabled = o.optBoolean("chatEnabled"),
            queueMode = o.optString("queueMode", "voting"),
            guestVolumeEnabled = o.optBoolean("guestVolumeEnabled"),
            musicVolume = o.optDouble("musicVolume", 1.0),
            guestControlsEnabled = o.optBoolean("guestControlsEnabled"),
            autofillEnabled = o.optBoolean("autofillEnabled"),
            autofillArtists = list(o.optJSONArray("autofillArtists")) {
                Artist(it.optString("id"), it.optString("name"), it.optString("addedBy"), it.optString("addedByName"))
            },
        )
    }

    // MARK: Rooms
    fun createRoom(chat: Boolean, nickname: String?) =
        roomOf(call("POST", "/api/rooms", jsonOf("chatEnabled" to chat, "nickname" to (nickname ?: ""))))

    fun getRoom(code: String): RoomView {
        val o = call("GET", "/api/rooms/$code")
        // An empty nickname, or the literal text "null" that optString yields for a JSON null,
        // maps to Kotlin null.
        val nick = o.optString("nickname").let { if (it.isEmpty() || it == "null") null else it }
        return RoomView(roomOf(o), o.optBoolean("isHost"), nick)
    }

    fun resume(code: String) = roomOf(call("POST", "/api/rooms/$code/resume"))
    /**
     * jsonOf drops null values, so close(code, null) posts {}.
     */
    fun close(code: String, name: String?) = roomOf(call("POST", "/api/rooms/$code/close", jsonOf("name" to name)))
    fun deleteParty(code: String) { call("DELETE", "/api/rooms/$code") }

    fun parties(): List<Party> {
        val o = call("GET", "/api/parties")
        return list(o.optJSONArray("parties")) {
            Party(it.optString("code"), it.optString("name"), it.optString("status"),
                it.optLong("savedAt"), it.optInt("queueCount"), it.optInt("playedCount"), it.optBoolean("isHost"))
        }
    }

    // MARK: Playback
    fun unlock(code: String) = roomOf(call("POST", "/api/rooms/$code/playback", jsonOf("action" to "unlock")))
    /**
     * Shares the playback endpoint with unlock; the "action" field tells them apart.
     */
    fun setState(code: String, state: String) = roomOf(call("POST", "/api/rooms/$code/playback", jsonOf("action" to "state", "state" to state)))
    fun next(code: String) = roomOf(call("POST", "/api/rooms/$code/next"))
    fun skip(code: String) = roomOf(call("POST", "/api/rooms/$code/skip"))

    /**
     * waitMs goes to the server as the wait query parameter.
     */
    fun loudness(code: String, videoId: String, waitMs: Int): Loudness {
        val o = call("GET", "/api/rooms/$code/loudness?videoId=${urlEncode(videoId)}&wait=$waitMs")
        // gain is null only when the key is absent, so "not measured yet" stays distinct from a
        // gain of 0.0.
        return Loudness(o.optString("status"), if (o.has("gain")) o.optDouble("gain") else null)
    }

    // MARK: Queue
    fun addTrack(code: String, url: String) = roomOf(call("POST", "/api/rooms/$code/tracks", jsonOf("url" to url)))
    /**
     * Same endpoint as addTrack; kind "exclusive" plus exclusiveId replace the url field.
     */
    fun addExclusive(code: String, id: String) =
        roomOf(call("POST", "/api/rooms/$code/tracks", jsonOf("kind" to "exclusive", "exclusiveId" to id)))
    fun vote(code: String, trackId: String) = roomOf(call("POST", "/api/rooms/$code/tracks/$trackId/vote"))
    fun removeTrack(code: String, trackId: String) = roomOf(call("DELETE", "/api/rooms/$code/tracks/$trackId"))

    fun reAddPlayed(code: String, playedId: String) = roomOf(call("POST", "/api/rooms/$code/played", jsonOf("playedId" to playedId)))
    fun addFavorite(code: String, playedId: String) = roomOf(call("POST", "/api/rooms/$code/favorites", jsonOf("playedId" to playedId)))
    /**
     * DELETE with a JSON body; call passes it to OkHttp's delete(body).
     */
    fun removeFavorite(code: String, favId: String) = roomOf(call("DELETE", "/api/rooms/$code/favorites", jsonOf("favoriteId" to favId)))
    fun queueFavorite(code: String, favId: String) = roomOf(call("POST", "/api/rooms/$code/favorites/queue", jsonOf("favoriteId" to favId)))

    // MARK: Uploads (multipart)
    fun upload(code: String, name: String, mime: String, bytes: ByteArray): Room {
        // Sends a single form part named "file". A malformed mime string makes toMediaType throw
        // before any request is made.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .build()
        // Passed as body, so call sends the multipart payload instead of JSON.
        return roomOf(call("POST", "/api/rooms/$code/uploads", body = mp))
    }

    // MARK: Host settings
    fun setGuestControls(code: String, on: Boolean) = roomOf(call("POST", "/api/rooms/$code/guest-controls", jsonOf("enabled" to on)))
    fun setAutofill(code: String, on: Boolean) = roomOf(call("POST", "/api/rooms/$code/autofill", jsonOf("enabled" to on)))
    fun addArtist(code: String, name: String) = roomOf(call("POST", "/api/rooms/$code/autofill/artists", jsonOf("name" to name)))
    fun removeArtist(code: String, id: String) = roomOf(call("DELETE", "/api/rooms/$code/autofill/artists", jsonOf("id" to id)))
    fun setGuestVolume(code: String, on: Boolean) = roomOf(call("POST", "/api/rooms/$code/volume", jsonOf("guestVolumeEnabled" to on)))
    /**
     * Same endpoint as setGuestVolume; the body key decides which setting changes.
     */
    fun setVolume(code: String, v: Double) = roomOf(call("POST", "/api/rooms/$code/volume", jsonOf("volume" to v)))

    fun sendMessage(code: String, text: String) = roomOf(call("POST", "/api/rooms/$code/messages", jsonOf("text" to text)))
    fun setNickname(code: String, nick: String): RoomView {
        // Returns the nickname the server stored, with the same null mapping as getRoom.
        val o = call("POST", "/api/rooms/$code/nickname", jsonOf("nickname" to nick))
        val nickname = o.optString("nickname").let { if (it.isEmpty() || it == "null") null else it }
        return RoomView(roomOf(o), o.optBoolean("isHost"), nickname)
    }

    // MARK: Search
    fun search(q: String): List<SearchResult> {
        // Form-encoded, so "lo fi" is sent as "lo+fi".
        val o = call("GET", "/api/youtube/search?q=${urlEncode(q)}")
        return list(o.optJSONArray("results")) {
            SearchResult(it.optString("videoId"), it.optString("title"), it.optString("channel"),
                it.optString("duration"), it.optString("url"))
        }
    }

    fun exclusives(): List<Exclusive> {
        val o = call("GET", "/api/exclusives")
        return list(o.optJSONArray("catalog")) {
            // A trailing ".mp3" is stripped, so "Song.mp3" shows as "Song".
            Exclusive(it.optString("id"), it.optString("title").removeSuffix(".mp3"),
                it.optString("artist"), it.optDouble("durationSec", 0.0))
        }
    }

    fun bumpers(): BumperConfig {
        val o = call("GET", "/api/bumpers")
        // With no "srcs" array the list is empty. enabled defaults to true and everyN to
        // Bumpers.DEFAULT_EVERY_N.
        val srcs = o.optJSONArray("srcs") ?: JSONArray()
        return BumperConfig(o.optBoolean("enabled", true), o.optInt("everyN", Bumpers.DEFAULT_EVERY_N),
            (0 until srcs.length()).map { srcs.getString(it) })
    }

    fun roomCodeSettings(): RoomCodeSettings {
        val o = call("GET", "/api/room-code-settings")
        // Raw values, possibly null, are passed through; RoomCodeSettings.parse does the
        // interpretation.
        return RoomCodeSettings.parse(o.opt("mode"), o.opt("onStart"), o.opt("everySongs"), o.opt("everyMinutes"))
    }

    // MARK: Update manifest (own fetch, no session headers)
    fun appUpdateJson(): String {
        // Skips call: no session is created and no session headers are sent. Cache-Control asks
        // intermediaries for a fresh copy.
        val req = Request.Builder().url("$base/app-update.json").header("Cache-Control", "no-cache").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}")
            // Returns the raw text; parsing is left to the caller.
            return resp.body.string()
        }
    }

    // MARK: Helpers
    fun absolute(url: String) = if (url.startsWith("http")) url else "$base$url"
    /**
     * The code is inserted into the join link as is.
     */
    fun joinUrl(code: String) = "$base/join?code=$code"

    // Room responses carry the room under "room".
    private fun roomOf(o: JSONObject) = parseRoom(o.getJSONObject("room"))

    /**
     * org.json's put with a null value removes the key, so null pairs are left out of the body.
     */
    private fun jsonOf(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    /**
     * UTF-8 form encoding for query parameters.
     */
    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8")
}
