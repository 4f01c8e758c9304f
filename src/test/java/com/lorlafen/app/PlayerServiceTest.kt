/*
 * Drives PlayerService end to end under Robolectric. Each test configures the RoomServer, creates
 * a room through Api from YouTube watch URLs, then starts the service with an ACTION_HOST intent
 * via host. Assertions read the shared HostController state, the session player from onGetSession,
 * the room as Api reports it, and the ordered audio paths the server served, which played turns
 * into voice, digit, bumper and song labels. waitFor joins the two clocks: it advances the paused
 * main looper in 50 ms steps while real time passes for work on other threads, until a condition
 * holds or 20 s pass.
 */
package com.lorlafen.app

import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSession
import com.lorlafen.app.logic.Leveling
import com.lorlafen.app.net.Api
import com.lorlafen.server.RoomServer
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The hosting engine, started by its ACTION_HOST intent as MainActivity starts it, against the room server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    /**
     * Test server: start returns this run's base URL, served records each path it handed out in
     * order, and config edits its JSON settings.
     */
    private val server = RoomServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var api: Api
    private var controller: ServiceController<PlayerService>? = null
    /**
     * Read on every access, so waitFor conditions see the latest UiState rather than one captured
     * earlier.
     */
    private val state get() = HostController.state.value

    @Before fun setUp() {
        // HostController outlives each test, so its state and service are reset first; otherwise
        // the previous test's UiState or service could satisfy this test's waits.
        HostController.state.value = UiState()
        HostController.service = null
        // commit writes synchronously, so the server URL is in the lorlafen preferences before Api
        // and the service are created.
        app.getSharedPreferences("lorlafen", 0).edit().putString("server", server.start()).commit()
        server.config { it.put("analysisMs", 0) }
        api = Api(app)
    }

    @After fun tearDown() {
        // Null when the test never called host.
        controller?.destroy()
        server.close()
    }

    @Test fun hostsCalloutsSongsBumpersLevelingAndWakesForNewSongs() {
        server.config {
            it.getJSONObject("roomCodeSettings").put("everySongs", 2)
            it.getJSONObject("bumpers").put("everyN", 1)
        }
        val code = room("Pk9fUb4Hy3C", "Ts1oJe7Gn5M")
        val service = host(code)
        // The bare ControllerInfo is enough to get the session here; the !! fails the test at once
        // if none is returned.
        val player = service.onGetSession(MediaSession.ControllerInfo())!!.player
        // Glass Mountain measures -13 LUFS: one dB down to -14.
        waitFor("Glass Mountain leveled") { state.nowLabel == "Glass Mountain" && player.volume == Leveling.musicVolume(true, 0.891, 1.0) }
        waitFor("waiting for songs") { state.status == "Waiting for songs…" }
        val callout = listOf("voice") + code.map { "digit $it" }
        // With everySongs 2 and everyN 1: the code is said at the start, the break after the first
        // song gets a bumper, and at the break after the second song the callout, not a bumper, is
        // played.
        assertEquals(callout + "song Pk9fUb4Hy3C" + "bumper" + "song Ts1oJe7Gn5M" + callout, played(code))
        // The queue is already exhausted here, so this checks that adding a track restarts
        // playback without another host call.
        api.addTrack(code, watch("Vb7nKp3Ws9E"))
        waitFor("the new song") { state.nowLabel == "Slow River" && state.isPlaying }
        val room = api.getRoom(code).room
        assertTrue(room.unlocked)
        assertEquals(listOf("Glass Mountain", "Night Bus Home"), room.played.map { it.title })
        assertEquals("Slow River", room.nowPlaying?.title)
    }

    @Test fun mediaControllerSkipAndTheRoomsPauseAreFollowed() {
        // Mode off removes every callout, so played lists only songs.
        server.config { it.getJSONObject("roomCodeSettings").put("mode", "off") }
        val code = room("Fy6aWc2Kr8S", "Hc2jYf6Td1U")
        // Guest controls are turned on so the guest's playback call below is accepted; guest
        // asserts that it succeeds.
        api.setGuestControls(code, true)
        val player = host(code).onGetSession(MediaSession.ControllerInfo())!!.player
        waitFor("the first song") { player.isPlaying && state.nowLabel == "Lemon Light" }
        // A guest pauses on the room's page; the host follows once its own last change has settled
        // (the main looper, and so the song, stand still meanwhile).
        guest("POST", "/api/rooms/$code/playback", """{"action":"state","state":"paused"}""")
        Thread.sleep(6_500)
        waitFor("the room's pause followed") { !player.isPlaying && !state.isPlaying && state.nowLabel == "Lemon Light" }
        assertEquals("paused", api.getRoom(code).room.playbackState)
        // The opposite direction to the guest pause: a local play must reach the room's
        // playbackState.
        player.play()
        waitFor("play mirrored to the room") { api.getRoom(code).room.playbackState == "playing" }
        assertTrue(player.isCommandAvailable(androidx.media3.common.Player.COMMAND_SEEK_TO_NEXT))
        player.seekToNext()
        waitFor("skipped") { api.getRoom(code).room.nowPlaying?.title == "Copper Sky" && state.nowLabel == "Copper Sky" }
        assertEquals(listOf("song Fy6aWc2Kr8S", "song Hc2jYf6Td1U"), played(code))
    }

    @Test fun aLostServerIsReportedAndTheEngineWaits() {
        server.config { it.getJSONObject("roomCodeSettings").put("mode", "off") }
        val code = room("Hc2jYf6Td1U")
        host(code)
        waitFor("the song") { state.isPlaying && state.nowLabel == "Copper Sky" }
        // With the server gone every later request fails; the skip forces a fetch for what comes
        // next.
        server.close()
        HostController.service!!.onGetSession(MediaSession.ControllerInfo())!!.player.seekToNext()
        // The next fetch fails: the failure is shown and the engine waits instead of stopping.
        waitFor("the failure") { state.error?.contains("Failed to connect") == true }
        waitFor("waiting") { state.status == "Waiting for songs…" }
        // The service still holds the room's code, so it keeps hosting rather than stopping.
        assertEquals(code, HostController.service?.hostingCode)
    }

    @Test fun aDroppedStreamIsRetriedAndASongThatNeverLoadsIsPassedOver() {
        // With dropAudio 1 the song plays only on its second fetch; raising it to 100 later keeps
        // Slow River from ever loading.
        server.config { it.getJSONObject("roomCodeSettings").put("mode", "off"); it.put("dropAudio", 1) }
        val code = room("Hc2jYf6Td1U", "Vb7nKp3Ws9E")
        val player = host(code).onGetSession(MediaSession.ControllerInfo())!!.player
        waitFor("the song after a retry") { player.isPlaying && state.nowLabel == "Copper Sky" }
        assertEquals(2, played(code).count { it == "song Hc2jYf6Td1U" })
        server.config { it.put("dropAudio", 100) }
        player.seekToNext()
        waitFor("the next song passed over") { state.status == "Waiting for songs…" }
        // One load and three retries.
        assertEquals(4, played(code).count { it == "song Vb7nKp3Ws9E" })
        // A song that was passed over still lands in the room's played list.
        assertEquals(listOf("Copper Sky", "Slow River"), api.getRoom(code).room.played.map { it.title })
    }

    private fun room(vararg videoIds: String): String {
        val code = api.createRoom(false, null).code
        // Tracks are added one by one in argument order, so the room's queue follows videoIds.
        videoIds.forEach { api.addTrack(code, watch(it)) }
        return code
    }

    private fun host(code: String): PlayerService {
        val intent = Intent(app, PlayerService::class.java).setAction(PlayerService.ACTION_HOST).putExtra(PlayerService.EXTRA_CODE, code)
        // create then startCommand with flags 0 and start id 1 delivers the intent as a started
        // service; the controller is kept so tearDown can destroy it.
        controller = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    /** What the engine has fetched to play, in order, by kind. */
    private fun played(code: String) = server.served.map {
        when {
            // The voices check must come first: voice paths also start with /audio/room-code/ and
            // would otherwise be read as digits. /audio/room-code/4.mp3 becomes digit 4; any path
            // matched by none of the checks is labelled a song with the room's youtube-audio
            // prefix removed.
            it.startsWith("/audio/room-code/voices/") -> "voice"
            it.startsWith("/audio/room-code/") -> "digit " + it.removePrefix("/audio/room-code/").removeSuffix(".mp3")
            it.startsWith("/audio/bumpers/") -> "bumper"
            else -> "song " + it.removePrefix("/api/rooms/$code/youtube-audio/")
        }
    }

    /** A guest's call: a session of its own, as the room's web page has. */
    private fun guest(method: String, path: String, body: String) {
        // A client of its own, so the guest's calls carry only the session fetched below.
        val http = OkHttpClient()
        val base = api.base
        val sid = http.newCall(Request.Builder().url("$base/api/session").build()).execute().use { JSONObject(it.body.string()).getString("id") }
        // path.split("/")[3] picks the code: /api/rooms/CODE/playback splits into "", api, rooms,
        // CODE, playback. The room is fetched under the new session before the action is sent.
        http.newCall(Request.Builder().url("$base/api/rooms/${path.split("/")[3]}").header("x-session-id", sid).build()).execute().close()
        val req = Request.Builder().url(base + path).header("x-session-id", sid).method(method, body.toRequestBody("application/json".toMediaType())).build()
        // On a refused call the response body becomes the failure message.
        http.newCall(req).execute().use { assertTrue(it.body.string(), it.isSuccessful) }
    }

    /**
     * The timeout is wall-clock. f is checked before any idling, so a condition already true
     * returns at once; each later pass runs main-looper tasks due in the next 50 ms of Robolectric
     * time, then sleeps 5 ms of real time so other threads can move on. On timeout the message
     * carries the current UiState.
     */
    private fun waitFor(what: String, ms: Long = 20_000, f: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!f()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; state $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }
}
