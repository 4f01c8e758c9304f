// A stand-in for the room server, which can't be had here: a small working server on loopback, written
// from the app's calls (net/Api.kt, net/LiveSocket.kt, PlayerService), for tests and runs.
package com.lorlafen.server

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.random.Random
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The room server: sessions, rooms and their rules, saved parties, search, loudness, uploads, audio,
 * the update manifest and the live socket (`{"room": {...}}` to each socket of a room after every
 * change). All state is kept under one lock; mockwebserver dispatches on several threads.
 */
class RoomServer : Closeable {
    private val lock = Any()
    private val web = MockWebServer()
    private val catalog = Catalog(JSONObject(resource("catalog.json")))
    private val config = JSONObject(resource("config.json"))
    /** Where the update's package lies: the manifest's first apkUrl (a test may point the manifest elsewhere). */
    private val apkPath = config.getJSONObject("update").getString("apkUrl")
    private val sessions = HashSet<String>()
    private val rooms = LinkedHashMap<String, Room>()
    private val sockets = HashMap<String, MutableSet<WebSocket>>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val analysisStart = HashMap<String, Long>()
    private var seq = 0L

    /** Paths of the audio served, in order. */
    val served = CopyOnWriteArrayList<String>()

    /**
     * Changes server/config.json's values in place, under the server's lock: "analysisMs", "clipSec",
     * "bumperSec", "voices", "bumpers" {enabled, everyN, srcs}, "roomCodeSettings" {mode, onStart,
     * everySongs, everyMinutes}, "update" {versionCode, versionName, apkUrl, changelog}, "dropAudio" (how many of
     * the next audio answers lose their connection, as on a flaky network).
     */
    fun config(change: (JSONObject) -> Unit) = synchronized(lock) { change(config) }

    /** Starts on 127.0.0.1 ([port] 0: a free one); returns the base URL. */
    fun start(port: Int = 0): String {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${web.port}"
    }

    override fun close() {
        synchronized(lock) { sockets.values.flatten().forEach { it.close(1001, "Server stopped") }; sockets.clear() }
        web.close()
    }

    private fun handle(req: RecordedRequest): MockResponse = try {
        // Repeated slashes count as one, as on common web servers.
        val p = req.url.pathSegments.filter { it.isNotEmpty() }
        if (p.size == 4 && p[0] == "api" && p[1] == "rooms" && p[3] == "loudness") loudness(req, p[2])
        else synchronized(lock) { route(req, p) }
    } catch (e: HttpError) {
        json(JSONObject().put("error", e.message), e.code)
    } catch (e: JSONException) {
        json(JSONObject().put("error", "Bad request: ${e.message}"), 400)
    } catch (e: IOException) {
        json(JSONObject().put("error", "Bad request: ${e.message}"), 400)
    }

    private fun route(req: RecordedRequest, p: List<String>): MockResponse {
        val path = "/" + p.joinToString("/")
        val update = config.getJSONObject("update")
        if (path == "/app-update.json") return json(update)
        if (path == apkPath) return bytes(apk(update.getInt("versionCode")), "application/vnd.android.package-archive")
        if (p.firstOrNull() != "api") return audio(path)
        if (path == "/api/session") {
            val id = UUID.randomUUID().toString()
            sessions += id
            return json(JSONObject().put("id", id)).newBuilder().addHeader("Set-Cookie", "crowdcue_sid=$id; Path=/; HttpOnly").build()
        }
        val sid = sessionOf(req)
        val body by lazy { JSONObject(req.body?.utf8().orEmpty().ifBlank { "{}" }) }
        when ("${req.method} ${p.drop(1).joinToString("/")}") {
            "POST rooms" -> {
                val chat = body.optBoolean("chatEnabled")
                val nick = body.optString("nickname").trim()
                if (chat && nick.length < 2) fail(400, "Chat needs a nickname of 2+ letters")
                val code = generateSequence { "%03d".format(Random.nextInt(1000)) }.first { it !in rooms }
                val room = Room(code, sid).apply { chatEnabled = chat }
                room.people[sid] = Person(sid, if (nick.length >= 2) nick else "", "host")
                rooms[code] = room
                return json(JSONObject().put("room", room.json()))
            }
            "GET parties" -> return json(JSONObject().put("parties", JSONArray(rooms.values.filter { it.partyName != null && sid in it.people }.map {
                JSONObject().put("code", it.code).put("name", it.partyName).put("status", it.status).put("savedAt", it.savedAt)
                    .put("queueCount", it.queue.size).put("playedCount", it.played.size).put("isHost", it.hostId == sid)
            })))
            "GET youtube/search" -> {
                val q = req.url.queryParameter("q")?.trim().orEmpty()
                if (q.isEmpty()) fail(400, "Type something to search for")
                return json(JSONObject().put("results", JSONArray(catalog.songs.filter { it.title.contains(q, true) || it.channel.contains(q, true) }.map {
                    val s = it.durationSec.toInt()
                    JSONObject().put("videoId", it.videoId).put("title", it.title).put("channel", it.channel)
                        .put("duration", "%d:%02d".format(s / 60, s % 60)).put("url", watchUrl(it.videoId))
                })))
            }
            "GET exclusives" -> return json(JSONObject().put("catalog", JSONArray(catalog.exclusives.map {
                JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist).put("durationSec", it.durationSec)
            })))
            "GET bumpers" -> return json(config.getJSONObject("bumpers"))
            "GET room-code-settings" -> return json(config.getJSONObject("roomCodeSettings"))
        }
        if (p.size < 3 || p[1] != "rooms") fail(404, "Not found")
        val room = rooms[p[2]] ?: fail(404, "Room not found")
        val rest = p.drop(3)
        if (req.method == "GET" && rest == listOf("live")) return MockResponse.Builder().webSocketUpgrade(live(room.code)).build()
        if (req.method == "GET" && rest.size == 2 && rest[0] == "youtube-audio")
            return wav(path, (catalog.song(rest[1]) ?: fail(404, "Video not found")).durationSec)
        val before = room.json().toString()
        val reply = inRoom(req, room, rest, sid) { body }
        // Every change goes to the room's sockets; a room that is gone gets its last state, then they close.
        val gone = rooms[room.code] !== room
        if (gone || room.json().toString() != before) {
            val msg = JSONObject().put("room", room.json()).toString()
            sockets[room.code]?.forEach { it.send(msg) }
            if (gone) sockets.remove(room.code)?.forEach { it.close(1000, "Room closed") }
        }
        return json(reply)
    }

    /** One room's calls, each with its rules; the JSON reply. */
    private fun inRoom(req: RecordedRequest, room: Room, rest: List<String>, sid: String, body: () -> JSONObject): JSONObject {
        val isHost = sid == room.hostId
        fun host() { if (!isHost) fail(403, "Only the host can do that") }
        fun controls() { if (!isHost && !room.guestControls) fail(403, "Guest controls are off") }
        fun reply() = JSONObject().put("room", room.json())
        fun played() = body().getString("playedId").let { id -> room.played.firstOrNull { it.id == id } ?: fail(404, "Song not in the history") }
        fun favorite() = body().getString("favoriteId").let { id -> room.favorites.firstOrNull { it.id == id } ?: fail(404, "Favorite not found") }
        val id = rest.getOrNull(1)
        val key = rest.mapIndexed { i, s -> if (i == 1 && rest[0] == "tracks") "*" else s }.joinToString("/")
        // A closed room (a saved party) can be read, resumed, closed again or deleted; nothing else.
        if (room.status != "open" && key !in setOf("", "resume", "close")) fail(409, "This room is closed")
        when ("${req.method} $key") {
            "GET " -> {
                if (room.status == "open") room.people.getOrPut(sid) { Person(sid, "", "guest") }
                return reply().put("isHost", isHost).put("nickname", room.people[sid]?.nickname.orEmpty())
            }
            "POST resume" -> { host(); room.status = "open" }
            "POST close" -> {
                host()
                val name = body().optString("name").trim()
                room.status = "closed"
                if (name.isEmpty()) rooms.remove(room.code) else { room.partyName = name; room.savedAt = System.currentTimeMillis() }
            }
            "DELETE " -> { host(); rooms.remove(room.code); room.status = "closed"; return JSONObject().put("ok", true) }
            "POST playback" -> {
                when (body().optString("action")) {
                    "unlock" -> { host(); room.playbackUnlocked = true }
                    "state" -> {
                        controls()
                        room.playbackState = body().optString("state").takeIf { it in setOf("playing", "paused", "idle") } ?: fail(400, "Unknown playback state")
                    }
                    else -> fail(400, "Unknown playback action")
                }
            }
            "POST next" -> { host(); advance(room) }
            "POST skip" -> { controls(); advance(room) }
            "POST tracks" -> {
                room.queue += if (body().optString("kind") == "exclusive") {
                    val e = body().optString("exclusiveId").let { x -> catalog.exclusives.firstOrNull { it.id == x } } ?: fail(404, "Exclusive not found")
                    Track(++seq, "exclusive", "", e.url, e.title.removeSuffix(".mp3"), e.artist, sid)
                } else {
                    val vid = videoIdOf(body().optString("url")) ?: fail(400, "That is not a YouTube link")
                    songTrack(catalog.song(vid) ?: fail(404, "Video not found"), sid)
                }
            }
            "POST tracks/*/vote" -> {
                val t = room.queue.firstOrNull { it.id == id } ?: fail(404, "Song not in the queue")
                if (!t.voterIds.remove(sid)) t.voterIds += sid
            }
            "DELETE tracks/*" -> {
                val t = room.queue.firstOrNull { it.id == id } ?: fail(404, "Song not in the queue")
                if (!isHost && t.submittedBy != sid) fail(403, "Only the host or whoever added it can remove it")
                room.queue.remove(t)
            }
            "POST played" -> { room.queue += played().track.again(++seq, sid) }
            "POST favorites" -> {
                val t = played().track
                val f = room.favorites.firstOrNull { it.track.kind == t.kind && it.track.videoId == t.videoId && it.track.url == t.url }
                    ?: Favorite("f${++seq}", t, mutableListOf()).also { room.favorites += it }
                val name = room.nameOf(sid)
                if (name !in f.names) f.names += name
            }
            "DELETE favorites" -> { host(); room.favorites.remove(favorite()) }
            "POST favorites/queue" -> { room.queue += favorite().track.again(++seq, sid) }
            "POST uploads" -> { room.queue += upload(req, room, sid) }
            "POST guest-controls" -> { host(); room.guestControls = body().getBoolean("enabled") }
            "POST autofill" -> { host(); room.autofill = body().getBoolean("enabled") }
            "POST autofill/artists" -> {
                host()
                val name = body().optString("name").trim().ifEmpty { fail(400, "Enter an artist name") }
                room.artists += Artist("a${++seq}", name, sid, room.nameOf(sid))
            }
            "DELETE autofill/artists" -> {
                host()
                val a = body().getString("id")
                if (!room.artists.removeIf { it.id == a }) fail(404, "Artist not found")
            }
            "POST volume" -> {
                if (body().has("guestVolumeEnabled")) { host(); room.guestVolume = body().getBoolean("guestVolumeEnabled") }
                if (body().has("volume")) {
                    if (!isHost && !room.guestVolume) fail(403, "Guest volume is off")
                    room.musicVolume = body().getDouble("volume").coerceIn(0.0, 1.0)
                }
            }
            "POST messages" -> {
                if (!room.chatEnabled) fail(400, "Chat is off")
                val nick = room.people[sid]?.nickname.orEmpty().ifEmpty { fail(400, "Set a nickname to chat") }
                val text = body().optString("text").trim().ifEmpty { fail(400, "Message is empty") }
                room.messages += Message("m${++seq}", sid, nick, text, System.currentTimeMillis())
            }
            "POST nickname" -> {
                val nick = body().optString("nickname").trim()
                if (nick.length < 2) fail(400, "Nickname needs 2+ letters")
                room.people.getOrPut(sid) { Person(sid, "", "guest") }.nickname = nick
                return reply().put("isHost", isHost).put("nickname", nick)
            }
            else -> fail(404, "Not found")
        }
        return reply()
    }

    /** The current song goes to played; the top of the queue, else an autofill pick, plays next. */
    private fun advance(room: Room) {
        val ended = room.nowPlaying
        if (ended != null) room.played += Played("p${++seq}", ended, System.currentTimeMillis(),
            if (ended.autofill) "Autofill" else room.nameOf(ended.submittedBy))
        val next = room.ordered().firstOrNull()?.also { room.queue.remove(it) } ?: if (!room.autofill) null else {
            val names = room.artists.map { it.name.lowercase() }
            val pool = catalog.songs.filter { it.channel.lowercase() in names }
            pool.filter { it.videoId != ended?.videoId }.ifEmpty { pool }.randomOrNull()?.let { songTrack(it, "", true) }
        }
        room.nowPlaying = next
        room.playbackState = if (next == null) "idle" else "playing"
    }

    private fun songTrack(s: Song, by: String, autofill: Boolean = false) =
        Track(++seq, "youtube", s.videoId, watchUrl(s.videoId), s.title, s.channel, by, autofill)

    private fun videoIdOf(url: String): String? {
        val u = url.trim()
        return Regex("(?:[?&]v=|youtu\\.be/)([A-Za-z0-9_-]{11})").find(u)?.groupValues?.get(1)
            ?: u.takeIf { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
    }

    /** The multipart field `file`, stored and served back at its own url. */
    private fun upload(req: RecordedRequest, room: Room, sid: String): Track {
        val type = req.headers["Content-Type"]?.toMediaTypeOrNull() ?: fail(400, "Expected a file upload")
        var file: Triple<String, String, ByteArray>? = null
        MultipartReader((req.body ?: fail(400, "No file")).toResponseBody(type)).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                if (Regex("[; ]name=\"file\"").containsMatchIn(cd)) file = Triple(
                    Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty(),
                    part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        val (name, mime, bytes) = file?.takeIf { it.third.isNotEmpty() } ?: fail(400, "No file")
        val t = Track(++seq, "upload", "", "/uploads/u$seq", name.substringBeforeLast('.').ifEmpty { "Upload" }, room.nameOf(sid), sid)
        uploads[t.url] = mime to bytes
        return t
    }

    /** Waits (without the lock) up to `wait` ms for the song's analysis, which ends analysisMs after its first request. */
    private fun loudness(req: RecordedRequest, code: String): MockResponse {
        val vid = req.url.queryParameter("videoId").orEmpty()
        val deadline = System.currentTimeMillis() + (req.url.queryParameter("wait")?.toLongOrNull() ?: 0L)
        while (true) {
            val readyAt = synchronized(lock) {
                sessionOf(req)
                if (code !in rooms) fail(404, "Room not found")
                val song = catalog.song(vid) ?: return json(JSONObject().put("status", "unavailable"))
                val at = analysisStart.getOrPut(vid) { System.currentTimeMillis() } + config.getLong("analysisMs")
                if (System.currentTimeMillis() >= at) return json(song.lufs?.let { lufs ->
                    // Toward -14 LUFS, never a boost.
                    val gain = 10.0.pow(minOf(0.0, -14.0 - lufs) / 20)
                    JSONObject().put("status", "ready").put("gain", (gain * 1000).roundToLong() / 1000.0)
                } ?: JSONObject().put("status", "unavailable"))
                at
            }
            val wait = minOf(readyAt, deadline) - System.currentTimeMillis()
            if (wait <= 0) return json(JSONObject().put("status", "pending"))
            Thread.sleep(wait)
        }
    }

    private fun audio(path: String): MockResponse {
        uploads[path]?.let { (mime, data) -> served += path; return bytes(data, mime) }
        val sec = when (path) {
            in (0..9).map { "/audio/room-code/$it.mp3" } + config.getJSONArray("voices").strings().map { "/audio/room-code/voices/$it.mp3" } ->
                config.getDouble("clipSec")
            in config.getJSONObject("bumpers").getJSONArray("srcs").strings() -> config.getDouble("bumperSec")
            else -> catalog.exclusives.firstOrNull { it.url == path }?.durationSec ?: fail(404, "Not found")
        }
        return wav(path, sec)
    }

    private fun wav(path: String, sec: Double): MockResponse {
        served += path
        val n = (sec * 8000).toInt()
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n)
        // 8-bit PCM is unsigned around 128: a quiet 440 Hz tone.
        for (i in 0 until n) b.put((128 + 10 * sin(2 * PI * 440 * i / 8000)).toInt().toByte())
        val drop = config.optInt("dropAudio")
        if (drop > 0) config.put("dropAudio", drop - 1)
        return bytes(b.array(), "audio/wav").let { if (drop > 0) it.newBuilder().onResponseBody(SocketEffect.CloseSocket()).build() else it }
    }

    /** The update's package: a zip holding some bytes. */
    private fun apk(versionCode: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("payload.bin")); it.write(Random(versionCode).nextBytes(64 * 1024)) }
    }.toByteArray()

    private fun live(code: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val room = rooms[code]
                if (room == null) webSocket.close(1000, "Room closed")
                else {
                    sockets.getOrPut(code) { mutableSetOf() } += webSocket
                    webSocket.send(JSONObject().put("room", room.json()).toString())
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) = synchronized(lock) { sockets.values.forEach { it.remove(ws) } }

    private fun sessionOf(req: RecordedRequest): String {
        val sid = req.headers["x-session-id"] ?: req.headers["Cookie"]?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("crowdcue_sid=") }?.substringAfter('=')
        return sid?.takeIf { it in sessions } ?: fail(401, "Unknown session")
    }

    private fun json(o: JSONObject, code: Int = 200) = MockResponse.Builder().code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(o.toString()).build()

    private fun bytes(data: ByteArray, type: String) = MockResponse.Builder()
        .setHeader("Content-Type", type).body(Buffer().write(data)).build()

    private fun resource(name: String) = RoomServer::class.java.getResourceAsStream("/server/$name")!!.readBytes().decodeToString()

    companion object {
        /** Runs the server on the port given as the argument or the "port" property (default 8080) until stopped. */
        @JvmStatic fun main(args: Array<String>) {
            val port = (args.firstOrNull() ?: System.getProperty("port") ?: "8080").toInt()
            println("Room server stand-in at ${RoomServer().start(port)}")
            Thread.currentThread().join()
        }
    }
}
