/*
 * Builds the whole UI in code and keeps it in step with HostController.state. Each emitted UiState
 * goes to render, which rebuilds the page only when the screen key changes. The key is home, or
 * the room plus its section; otherwise render only refills the room's list. Button handlers send
 * work through bg or roomCall, which run the Api call on the IO dispatcher and deliver the result
 * on the main thread, or show the failure as a toast. Hosting starts PlayerService in the
 * foreground with the room code. The system installer's answer arrives as an intent and goes to
 * installStatus.
 */
package com.lorlafen.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.lorlafen.app.logic.RoomCodeSettings
import com.lorlafen.app.logic.UpdateInfo
import com.lorlafen.app.net.Api
import com.lorlafen.app.net.Room
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's start: the home screen (host, resume, saved parties) while [UiState.showHomeValues], else the screen of
 * the hosted room with its sections. Views are built in code; [HostController.state] drives them.
 */
class MainActivity : Activity() {
    /**
     * Lazy, so the Api is built on first use, once the activity is a usable Context.
     */
    val api by lazy { Api(this) }
    /**
     * The "lorlafen" file holds the "nick", "promo" and "leveling" keys read here; the tests also
     * put the server base under "server".
     */
    val prefs: SharedPreferences by lazy { getSharedPreferences("lorlafen", MODE_PRIVATE) }
    /**
     * Null whenever the state holds no room; roomCall does nothing then.
     */
    val hostCode: String? get() = HostController.state.value.room?.code
    /** The host's name in the hosted room, as the server has it. */
    var nickname: String? = null
    /** The screen [render] last built; null forces the next render to build it again. */
    var lastKey: String? = null

    /**
     * Cancelled in onDestroy, which stops the state collector and any bg result still waiting to
     * be delivered.
     */
    private val scope = MainScope()
    /**
     * The room tab on show; it is part of render's key, so changing it rebuilds the room screen.
     */
    private var section = "Queue"
    /**
     * Vertical root inside the ScrollView; text, button and field add to it by default.
     */
    private lateinit var page: LinearLayout
    /** The room screen's part that every state refills; input fields stay outside it. */
    private lateinit var list: LinearLayout
    /**
     * Set by roomScreen and refreshed by fill, so it is only valid while the room screen is built.
     */
    private lateinit var now: TextView
    private lateinit var play: Button

    /**
     * The state collector is launched before installStatus, so a launch intent that carries an
     * installer status is handled after rendering has been set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = column(null).apply { setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(page) })
        // MainScope runs on the main dispatcher, so render always touches views on the main
        // thread.
        scope.launch { HostController.state.collect { render(it) } }
        scope.launch { offerUpdate() }
        // A launch intent may carry the installer's status too, not only intents that arrive
        // through onNewIntent.
        installStatus(intent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Updater.install's PendingIntent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so the
     * installer's answer lands here while the activity is on top.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        installStatus(intent)
    }

    /** The installer's answer to Updater.install: start the confirmation it asks for, report a failure. */
    @Suppress("DEPRECATION")
    private fun installStatus(intent: Intent) {
        // A normal launch intent has no EXTRA_STATUS, so the STATUS_SUCCESS default makes it a
        // no-op.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) startActivity(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        else if (status != PackageInstaller.STATUS_SUCCESS) toast(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed")
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** Runs [block] off the main thread and [onOk] with its result on it; a failure is shown as a toast. */
    fun <T> bg(block: () -> T, onOk: (T) -> Unit) {
        // Only the IO work is wrapped; a throw from block becomes a toast with its message, or its
        // toString when the message is null.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { block() } }.onSuccess(onOk).onFailure { toast(it.message ?: it.toString()) }
        }
    }

    /** Calls [block] with the hosted room's code and shows the room it returns, then [msg] if given. */
    fun roomCall(msg: String? = null, block: (String) -> Room) {
        // Without a hosted room the click is dropped silently, with no toast.
        val c = hostCode ?: return
        // The code is read once here, so the block runs against the room hosted at click time.
        bg(RoomCallThunk(block, c), RoomCallHandleResult(msg, this))
    }

    /**
     * Finds the host's own name by session id, pushes the room into the shared state, then starts
     * PlayerService with ACTION_HOST and the room code.
     */
    fun startHosting(room: Room) {
        // An empty name becomes null, which the People tab shows as "no nickname".
        nickname = room.nameOf(api.sessionId.orEmpty())?.ifEmpty { null }
        HostController.update(StartHostingUpdateState(room))
        val i = Intent(this, PlayerService::class.java).setAction(PlayerService.ACTION_HOST)
            .putExtra(PlayerService.EXTRA_CODE, room.code)
        startForegroundService(i)
    }

    fun resumeRoom(code: String) = bg({ api.resume(code) }, ::startHosting)

    /**
     * Example: with a room and section "Search", the key is "room:Search". A later state with the
     * same key keeps the built views, so text typed into fields survives, and only fill runs.
     */
    fun render(s: UiState) {
        // showHomeValues forces the home screen even while a room is held.
        val room = s.room?.takeUnless { s.showHomeValues }
        val key = if (room == null) "home" else "room:$section"
        if (key != lastKey) {
            lastKey = key
            page.removeAllViews()
            if (room == null) home() else roomScreen(room)
        }
        // fill runs on every state, including the one that just built the screen.
        if (room != null) fill(s, room)
    }

    // MARK: Home

    private fun home() {
        text("Host a room")
        // The toggle and the Host action share this one mutable chat flag.
        val chat = Ref.BooleanRef()
        // Built detached (null parent) so it can be added below the switch; prefilled with the
        // saved "nick".
        val nick = field("Your nickname", null).apply { setText(prefs.getString("nick", "")) }
        val toggle = ShowHomeChatToggle(chat, nick)
        switch("Chat for guests", false, page, toggle)
        page.addView(nick)
        // Applies the unchecked state once, so the nickname field starts hidden, as the tests
        // expect.
        toggle(false)
        button("Host", f = ShowHomeStartHosting(nick, chat, this))
        text("Resume a room")
        val code = field("Room code")
        button("Resume", f = ShowHomeResumeRoom(code, this))
        text("Saved parties")
        // Parties get their own column, which loadParties empties before each refill.
        loadParties(column())
    }

    /**
     * After a delete the same box is reloaded from the server, so a row disappears only once the
     * server has dropped the party.
     */
    private fun loadParties(box: LinearLayout) {
        bg({ api.parties() }) { parties ->
            box.removeAllViews()
            // Only the host can resume or delete a party.
            for (p in parties.filter { it.isHost }) {
                // A party with an empty name shows its code in place of the name.
                text("${p.name.ifEmpty { p.code }} (${p.code}): ${p.queueCount} queued, ${p.playedCount} played", box)
                val r = row(box)
                button("Resume ${p.code}", r) { resumeRoom(p.code) }
                button("Delete ${p.code}", r) { bg({ api.deleteParty(p.code) }) { loadParties(box) } }
            }
        }
    }

    // MARK: Room

    private fun roomScreen(room: Room) {
        // Builds the fixed part of the room screen for the current section; rows that depend on
        // state go into list through fill.
        text("Room ${room.code}")
        text("Join: ${api.joinUrl(room.code)}")
        now = text("")
        val controls = row()
        // Playback goes through the running PlayerService; with none set, the click does nothing.
        play = button("Play", controls) { HostController.service?.togglePlay() }
        button("Skip", controls) { HostController.service?.skip() }
        val name = field("Party name (optional)")
        button("Close room") {
            // A blank party name becomes null; a non-null error from the service is shown as a
            // toast.
            HostController.service?.closeRoom(name.text.toString().trim().ifEmpty { null }) { err -> err?.let(::toast) }
        }
        val tabs = row(null)
        page.addView(HorizontalScrollView(this).apply { addView(tabs) })
        for (s in listOf("Queue", "Search", "Exclusives", "History", "People", "Settings")) {
            // Changing section changes render's key, so this render rebuilds the whole screen.
            button(s, tabs) { section = s; render(HostController.state.value) }
        }
        // The section's input fields are added after list, so they sit below it and survive when
        // fill empties list.
        list = column()
        when (section) {
            "Search" -> {
                val q = field("Search songs")
                val r = row()
                val results = column()
                button("Find", r) { search(q.text.toString().trim(), room.code, results) }
                button("Upload audio file", r) {
                    // Request code 1; onActivityResult does not check it.
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 1)
                }
            }
            "Exclusives" -> {
                val box = column()
                // Exclusives are fetched once each time this screen is built, not on every state.
                bg({ api.exclusives() }) { all ->
                    for (e in all) {
                        text("${e.title} – ${e.artist}", box)
                        button("Add", box) { roomCall("Added") { c -> api.addExclusive(c, e.id) } }
                    }
                }
            }
            "People" -> {
                text("You: ${nickname ?: "no nickname"}")
                // Prefilled with the room's name for the host, or the saved "nick" when none is
                // known.
                val n = field("Nickname").apply { setText(nickname ?: prefs.getString("nick", "")) }
                button("Save nickname", f = RenderPeopleNickname(n, this))
                val m = field("Message")
                button("Send", f = RenderPeopleSend(m, this))
            }
            "Settings" -> {
                val a = field("Artist")
                button("Add artist", f = SettingsArtistInput(a, this))
            }
        }
    }

    /**
     * An empty query toasts and returns before any network call; each search replaces the previous
     * results.
     */
    private fun search(q: String, code: String, box: LinearLayout) {
        if (q.isEmpty()) return toast("Type a song or artist")
        bg({ api.search(q) }) { results ->
            box.removeAllViews()
            for (r in results) {
                text("${r.title} – ${r.channel} ${r.duration}", box)
                button("Add", box) { roomCall("Added", ShowResultsAddTrack(this, code, r)) }
            }
        }
    }

    /** The picked audio file: its name, type and bytes go to the room as an upload. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The name comes from the provider's display name, then the URI's last segment, then
        // "audio". Example: a file URI for demo-song.mp3 gives "demo-song.mp3", so the toast reads
        // "Uploaded demo-song.mp3".
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "audio"
        val type = contentResolver.getType(uri) ?: "audio/mpeg"
        // The bytes are read inside the block, so on the IO thread; a null stream throws there and
        // bg shows it as a toast.
        roomCall("Uploaded $name") { c -> api.upload(c, name, type, contentResolver.openInputStream(uri)!!.use { it.readBytes() }) }
    }

    /**
     * Search and Exclusives put nothing in list; their views come from roomScreen.
     */
    private fun fill(s: UiState, room: Room) {
        // Example: label "Night Bus Home", artist "Mira Sol", status "On air" and no error give
        // "Night Bus Home · Mira Sol · On air"; empty parts are dropped first so no stray
        // separators show.
        now.text = listOf(s.nowLabel, s.nowArtist, s.status, s.error.orEmpty()).filter { it.isNotEmpty() }.joinToString(" · ")
        play.text = if (s.isPlaying) "Pause" else "Play"
        list.removeAllViews()
        when (section) {
            "Queue" -> for (t in room.queue) {
                text("${t.title} – ${t.author} (${t.votes} votes)", list)
                val r = row(list)
                button("Vote", r) { roomCall(block = RenderQueueVote(this, t)) }
                button("Remove", r) { roomCall(block = RenderQueueRemoveTrack(this, t)) }
            }
            "History" -> {
                for (p in room.played) {
                    text("${p.title} – ${p.author}", list)
                    val r = row(list)
                    button("Re-add", r) { roomCall("Added", RenderHistoryReAddPlayed(this, p)) }
                    button("Favorite", r) { roomCall(block = RenderHistoryAddFavorite(this, p)) }
                }
                text("Favorites", list)
                for (f in room.favorites) {
                    text("${f.title} – ${f.author}", list)
                    val r = row(list)
                    button("Add to queue", r) { roomCall("Added", RenderHistoryQueueFavorite(this, f)) }
                    button("Unfavorite", r) { roomCall(block = RenderHistoryRemoveFavorite(this, f)) }
                }
            }
            "People" -> {
                // An empty nickname shows as "Guest".
                for (p in room.persons) text("${p.nickname.ifEmpty { "Guest" }} (${p.role})", list)
                for (m in room.messages) text("${m.nickname}: ${m.text}", list)
            }
            "Settings" -> settings(room)
        }
    }

    /**
     * The room's own flags go to the server through roomCall. Promo and leveling belong to the
     * player service, and fall back to the saved prefs (default true) when no service is set.
     */
    private fun settings(room: Room) {
        val svc = HostController.service
        switch("Guest controls", room.guestControlsEnabled, list) { roomCall(block = SettingsGuestControls(this, it)) }
        switch("Guest volume", room.guestVolumeEnabled, list) { roomCall(block = SettingsGuestVolume(this, it)) }
        text("Music volume", list)
        list.addView(SeekBar(this).apply {
            max = 100
            // Volume 0.0 to 1.0 maps onto 0 to 100, so 0.4 shows as 40.
            progress = (room.musicVolume * 100).toInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, p: Int, fromUser: Boolean) {}
                override fun onStartTrackingTouch(bar: SeekBar) {}
                // Only the release sends a request, so a drag makes one call; progress 40 becomes
                // 0.4.
                override fun onStopTrackingTouch(bar: SeekBar) {
                    val v = bar.progress / 100.0
                    roomCall { c -> api.setVolume(c, v) }
                }
            })
        })
        switch("Autofill", room.autofillEnabled, list) { roomCall(block = SettingsAutofill(this, it)) }
        for (a in room.autofillArtists) {
            val r = row(list)
            text(a.name, r)
            button("Remove ${a.name}", r) { roomCall(block = SettingsRemoveArtist(this, a)) }
        }
        switch("Room code callouts", svc?.promoEnabled ?: prefs.getBoolean("promo", true), list, SettingsPromo(svc, this))
        // Without a service, the text describes a default RoomCodeSettings.
        text((svc?.roomCodeSettings ?: RoomCodeSettings()).describe(), list)
        switch("Loudness leveling", svc?.levelingEnabled ?: prefs.getBoolean("leveling", true), list, SettingsLeveling(svc, this))
    }

    // MARK: Update offer

    /** Offers a newer build from the server's manifest; a failed check stays quiet. */
    @Suppress("DEPRECATION")
    private suspend fun offerUpdate() {
        // Any failure while fetching or parsing the manifest gives null and ends the offer.
        val info = runCatching { withContext(Dispatchers.IO) { UpdateInfo.parse(api.appUpdateJson(), api.base) } }.getOrNull() ?: return
        if (!info.isNewerThan(packageManager.getPackageInfo(packageName, 0).versionCode)) return
        AlertDialog.Builder(this).setTitle("Update to ${info.versionName}").setMessage(info.changelog)
            .setPositiveButton("Download") { _, _ ->
                val view = TextView(this).apply { text = "Downloading ${info.versionName}…"; setPadding(48, 48, 48, 48) }
                // Not cancelable, so the progress view stays until the download code closes it.
                val dlg = AlertDialog.Builder(this).setView(view).setCancelable(false).show()
                // Runs in the activity's scope, so the coroutine is cancelled with the activity.
                scope.launch { startUpdateDownload(dlg, this@MainActivity, info, view) }
            }
            .setNegativeButton("Later", null).show()
    }

    // MARK: Views

    private fun text(s: String, to: LinearLayout = page) = TextView(this).apply { text = s; to.addView(this) }

    private fun button(s: String, to: LinearLayout = page, f: () -> Unit) =
        Button(this).apply { text = s; setOnClickListener { f() }; to.addView(this) }

    /** Tests and screens find a field by its hint, which is also its tag. */
    private fun field(hint: String, to: LinearLayout? = page) =
        EditText(this).apply { this.hint = hint; tag = hint; to?.addView(this) }

    /**
     * The listener is set after isChecked, so the initial value sends nothing; later changes fire
     * it, whether from the user or from code.
     */
    private fun switch(s: String, on: Boolean, to: LinearLayout, f: (Boolean) -> Unit) =
        Switch(this).apply { text = s; isChecked = on; setOnCheckedChangeListener { _, checked -> f(checked) }; to.addView(this) }

    /**
     * LinearLayout's default orientation is horizontal, so this is a row.
     */
    private fun row(to: LinearLayout? = page) = LinearLayout(this).apply { to?.addView(this) }

    private fun column(to: LinearLayout? = page) =
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; to?.addView(this) }
}
