/*
 * Drives MainActivity through its own views against a local RoomServer. Tests find views by tag or
 * text, click and type into them, then poll until the server's room and the room in
 * HostController's state agree. setUp resets the shared HostController and points the "server"
 * preference at a freshly started server. tearDown destroys any PlayerService a test built and
 * closes the server. The helpers idle Robolectric's main looper while waiting, which lets
 * coroutine results, dialogs and toasts appear.
 */
package com.lorlafen.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.lorlafen.app.net.Api
import com.lorlafen.app.net.Room
import com.lorlafen.server.RoomServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Each job driven through MainActivity's own views against the room server stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit 4 builds one instance per test method, so each test gets its own server.
     */
    private val server = RoomServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Set only by tests that build the service; tearDown destroys it.
     */
    private var service: ServiceController<PlayerService>? = null

    @Before fun setUp() {
        // HostController is global, so state from an earlier test would otherwise leak into this
        // one.
        HostController.state.value = UiState()
        HostController.service = null
        // commit writes synchronously, so the first Api built by the activity already sees this
        // server.
        app.getSharedPreferences("lorlafen", 0).edit().putString("server", server.start()).commit()
    }

    @After fun tearDown() {
        service?.destroy()
        server.close()
    }

    // MARK: One test a job

    @Test fun hostsARoomWithChat() {
        start()
        // The nickname field starts hidden and shows once chat is switched on.
        assertEquals(View.GONE, view("Your nickname").visibility)
        click("Chat for guests")
        assertEquals(View.VISIBLE, view("Your nickname").visibility)
        // The surrounding spaces show that the stored nickname is trimmed to "Ann".
        type("Your nickname", " Ann ")
        click("Host")
        shown("Room ")
        val code = activity.hostCode!!
        // The hosting service intent carries ACTION_HOST and the room code.
        val started = shadowOf(app).nextStartedService
        assertEquals(PlayerService.ACTION_HOST, started.action)
        assertEquals(code, started.getStringExtra(PlayerService.EXTRA_CODE))
        assertTrue(room().chatEnabled)
        assertEquals("Ann", room().persons.single().nickname)
        shown("Join: ${activity.api.base}/join?code=$code")
    }

    @Test fun resumesByCodeAndFromSavedParties() {
        // Its rooms must appear as the activity's own saved parties, because the list shows only
        // parties marked isHost.
        val api = com.lorlafen.app.net.Api(app)
        // Each room is closed under a name, which makes it a saved party.
        val (a, b) = listOf("Friday", "Saturday").map { name -> api.createRoom(false, null).code.also { api.close(it, name) } }
        start()
        // The spaces around the code show that resume trims its input.
        type("Room code", " $a ")
        click("Resume")
        shown("Room $a")
        assertEquals("open", api.getRoom(a).room.status)
        // Resetting the state brings back the home screen, where the saved parties are listed.
        HostController.state.value = UiState() // the service stopped hosting: home again
        click("Delete $a")
        // Done only when both the row and the server's party are gone.
        waitFor("party $a deleted") { find("Delete $a") == null && api.parties().none { it.code == a } }
        click("Resume $b")
        shown("Room $b")
        assertEquals("open", api.getRoom(b).room.status)
        // The last started service intent carries the code of the party resumed from the list.
        assertEquals(b, shadowOf(app).allStartedServices.last().getStringExtra(PlayerService.EXTRA_CODE))
    }

    @Test fun controlsPlayPauseSkipAndClose() {
        server.config { it.getJSONObject("roomCodeSettings").put("mode", "off") }
        // No nickname, so chat stays off, as the next line checks.
        val code = host(null)
        assertFalse(room().chatEnabled)
        listOf("Ts1oJe7Gn5M", "Fy6aWc2Kr8S").forEach { activity.api.addTrack(code, watch(it)) }
        // The service is built from the intent the activity started and given a start command, as
        // the system would.
        service = Robolectric.buildService(PlayerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        onServer("the first song playing") { it.nowPlaying?.title == "Night Bus Home" }
        shown("Pause")
        click("Pause")
        onServer("paused") { it.playbackState == "paused" }
        click("Skip")
        onServer("skipped") { it.nowPlaying?.title == "Lemon Light" && it.played.single().title == "Night Bus Home" }
        type("Party name (optional)", "Friday")
        click("Close room")
        // After closing, the home screen's Host button is back.
        view("Host")
        assertEquals("Friday", activity.api.parties().single { it.code == code }.name)
    }

    @Test fun queueVotesAndRemoves() {
        val code = host()
        // seed puts the returned room on screen without waiting for the live socket.
        seed(activity.api.addTrack(code, watch("Ts1oJe7Gn5M")))
        shown("Night Bus Home – Mira Sol (0 votes)")
        click("Vote")
        onServer("a vote") { it.queue.single().votes == 1 }
        // A substring match, so the row's text as a whole can differ.
        shown("(1 votes)")
        click("Remove")
        onServer("the queue empty") { it.queue.isEmpty() }
        waitFor("no queue rows") { find("Vote") == null }
    }

    @Test fun searchesAndAddsExclusivesAndUploads() {
        host()
        click("Search")
        type("Search songs", "lantern")
        click("Find")
        // find returns the first match in view order, so this is the first search result.
        click("Add")
        onServer("the search result queued") { it.queue.any { t -> t.title == "Paper Lanterns" } }
        click("Exclusives")
        // With the Search screen gone, the first "Add" belongs to the first exclusive.
        click("Add")
        onServer("the exclusive queued") { it.queue.any { t -> t.kind == "exclusive" && t.title == "Intro" } }
        click("Search")
        click("Upload audio file")
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("audio/*", pick.type)
        // A 2048-byte file named demo-song.mp3 in a fresh temp folder.
        val file = File(Files.createTempDirectory("pick").toFile(), "demo-song.mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The queued title drops the extension, while the toast keeps the full name.
        onServer("the upload queued") { it.queue.any { t -> t.kind == "upload" && t.title == "demo-song" } }
        assertEquals("Uploaded demo-song.mp3", ShadowToast.getTextOfLatestToast())
        click("Queue")
        shown("demo-song")
    }

    @Test fun historyReAddsAndFavorites() {
        val code = host()
        activity.api.addTrack(code, watch("Ts1oJe7Gn5M"))
        // Two next calls leave the only track in the played list, which History shows.
        activity.api.next(code)
        seed(activity.api.next(code))
        click("History")
        shown("Night Bus Home – Mira Sol")
        click("Re-add")
        onServer("re-added") { it.queue.size == 1 }
        click("Favorite")
        onServer("a favorite") { it.favorites.singleOrNull()?.title == "Night Bus Home" }
        click("Add to queue")
        onServer("the favorite queued") { it.queue.size == 2 }
        click("Unfavorite")
        onServer("no favorites") { it.favorites.isEmpty() }
    }

    @Test fun peopleNicknameAndChat() {
        host("Ann")
        click("People")
        shown("You: Ann")
        // The host's role shows in brackets after the name.
        shown("Ann (host)")
        type("Nickname", "Bea")
        click("Save nickname")
        waitFor("the new nickname") { room().persons.single().nickname == "Bea" }
        shown("You: Bea")
        type("Message", "hello")
        // This state update keeps the People screen, since render's key is unchanged, so the typed
        // message must survive.
        HostController.update { it.copy(status = "On air") } // a state update keeps what is being typed
        shown("On air")
        assertEquals("hello", (view("Message") as EditText).text.toString())
        click("Send")
        onServer("the message") { it.messages.singleOrNull()?.let { m -> m.text == "hello" && m.nickname == "Bea" } == true }
        shown("Bea: hello")
        // With "sid" removed, the next Api gets a second session, as its non-host answers show.
        app.getSharedPreferences("lorlafen", 0).edit().remove("sid").commit()
        val guest = Api(app) // a second session joins as a guest and names itself
        assertFalse(guest.getRoom(activity.hostCode!!).isHost)
        assertFalse(guest.setNickname(activity.hostCode!!, "Cy").isHost)
    }

    @Test fun hostSettings() {
        host()
        click("Settings")
        // The describe text of the default callout settings.
        shown("Says the join code at the start and every 5 songs.")
        click("Guest controls")
        onServer("guest controls on") { it.guestControlsEnabled }
        click("Guest volume")
        onServer("guest volume on") { it.guestVolumeEnabled }
        // Progress is set in code, so the release callback is invoked by hand.
        val bar = views().filterIsInstance<SeekBar>().single().apply { progress = 40 }
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // Progress 40 is sent as 40 / 100.0, which is 0.4.
        onServer("music volume 0.4") { it.musicVolume == 0.4 }
        click("Autofill")
        onServer("autofill on") { it.autofillEnabled }
        type("Artist", "Mira Sol")
        click("Add artist")
        onServer("an artist") { it.autofillArtists.singleOrNull()?.name == "Mira Sol" }
        click("Remove Mira Sol")
        onServer("no artists") { it.autofillArtists.isEmpty() }
        // The switch still shows the server's value after all the re-renders above.
        assertTrue((view("Guest controls") as Switch).isChecked)
        click("Room code callouts")
        click("Loudness leveling")
        val prefs = app.getSharedPreferences("lorlafen", 0)
        // No PlayerService is set in this test, so both switches read and write the prefs.
        assertFalse(prefs.getBoolean("promo", true))
        assertFalse(prefs.getBoolean("leveling", true))
    }

    @Test fun offersTheUpdateDownloadsAndInstalls() {
        start()
        val offer = dialog()
        // The title carries the versionName from the server's manifest.
        assertEquals("Update to 1.1.23", shadowOf(offer).title)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The progress dialog is the newest dialog that is not the offer.
        val progress = waitFor("the progress dialog") { ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== offer } }
        val installer = app.packageManager.packageInstaller
        waitFor("an installer session") { installer.mySessions.singleOrNull() }
        // By the time the session exists, the progress dialog has been dismissed.
        assertFalse(progress.isShowing)
        assertEquals("Downloading 1.1.23… 100%", (shadowOf(progress).view as TextView).text.toString())
        assertTrue(File(app.cacheDir, "update.apk").length() > 0)
        // The installer asks the user to confirm: its intent is started.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Delivers an intent shaped like the installer's answer when it needs the user's
        // confirmation.
        controller.newIntent(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    }

    // MARK: The branches they rest on

    @Test fun harmlessMistakesAreRefused() {
        start()
        click("Chat for guests")
        type("Your nickname", " A ")
        click("Host")
        // " A " trims to one letter and is refused before any service starts.
        assertEquals("Pick a nickname for chat", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        type("Room code", "12")
        click("Resume")
        // Two digits fail the three-digit check.
        assertEquals("Enter your 3-digit room code", ShadowToast.getTextOfLatestToast())
        type("Your nickname", "Ann")
        click("Host")
        click("Search")
        click("Find")
        assertEquals("Type a song or artist", ShadowToast.getTextOfLatestToast())
        click("People")
        type("Message", "   ")
        click("Send")
        type("Nickname", "B")
        click("Save nickname")
        // The whitespace message is neither sent nor cleared, and the one-letter nickname is saved
        // neither on the server nor in prefs.
        assertEquals("   ", (view("Message") as EditText).text.toString())
        assertTrue(room().messages.isEmpty())
        assertEquals("Ann", room().persons.single().nickname)
        assertEquals("Ann", app.getSharedPreferences("lorlafen", 0).getString("nick", null))
    }

    @Test fun aServerRefusalIsShownAsAToast() {
        host(null)
        click("People")
        type("Message", "hi")
        click("Send")
        // The server's refusal reaches the user through bg's failure toast.
        waitFor("the server's answer") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Chat is off" } }
    }

    @Test fun aFailedDownloadOpensTheBrowserAndNoOfferWithoutANewerBuild() {
        // Nothing listens on port 1, so the download fails at once.
        server.config { it.getJSONObject("update").put("apkUrl", "http://127.0.0.1:1/app.apk") } // nothing listens there
        start()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A failed download falls back to opening the APK URL in a browser.
        val browse = waitFor("the browser") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("http://127.0.0.1:1/app.apk", browse.dataString)
        assertEquals("Download failed, opening in browser", ShadowToast.getTextOfLatestToast())
        server.config { it.getJSONObject("update").put("versionCode", 1122) }
        ShadowAlertDialog.reset()
        start()
        // About half a second of idling lets the update check finish before the check that no
        // dialog was shown.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    // MARK: Helpers

    private fun start() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Hosts a room from the home screen, with chat and [nick] unless it is null. */
    private fun host(nick: String? = "Ann"): String {
        start()
        if (nick != null) {
            click("Chat for guests")
            type("Your nickname", nick)
        }
        click("Host")
        shown("Room ")
        return activity.hostCode!!
    }

    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    /** What the live socket would bring: a room from the server reaches the screen. */
    private fun seed(r: Room) = HostController.update { it.copy(room = r) }

    /**
     * Always fetched from the server, not from the screen's state.
     */
    private fun room(): Room = activity.api.getRoom(activity.hostCode!!).room

    /** Waits until the server's room and the room on screen both satisfy [f]. */
    private fun onServer(what: String, f: (Room) -> Boolean) =
        waitFor(what) { f(room()) && f(HostController.state.value.room!!) }

    private fun dialog(): AlertDialog = waitFor("the update offer") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }

    private fun <T : Any> waitFor(what: String, f: () -> T?): T {
        // Every wait gives up after 15 seconds with the reason in the error.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // A Boolean false counts as not yet and any other non-null value is returned, so the
            // same helper waits for views, dialogs and plain conditions.
            f()?.takeIf { it != false }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first, parents before children, so "first" means first in the view tree.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A view by its tag (fields) or its exact text (buttons, switches, labels). */
    private fun find(s: String) = views().firstOrNull { it.tag == s || (it as? TextView)?.text?.toString() == s }

    private fun view(s: String) = waitFor("'$s'") { find(s) }

    /**
     * Idling after the click runs the handler's queued main-thread work before the test goes on.
     */
    private fun click(s: String) {
        view(s).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setText fills the field directly, without a keyboard.
     */
    private fun type(tag: String, s: String) = (view(tag) as EditText).setText(s)

    /**
     * Matches any TextView whose text contains s, so buttons and labels count too.
     */
    private fun shown(s: String) = waitFor("'$s' on screen") { views().firstOrNull { (it as? TextView)?.text?.contains(s) == true } }
}
