/*
 * Hosts one room at a time: startHosting unlocks the room on the server, connects the live socket,
 * starts fallback polling and calls advance, which plays queued interstitials before asking the
 * room for its next song. Room snapshots from the socket, from polling and from the server's
 * replies pass through publish and onLiveRoom, which follow track changes and play/pause made
 * elsewhere, with SyncGate timing deciding when. Track changes run through transition, which
 * serializes them under a mutex and sets busy so live updates don't switch tracks halfway.
 * ExoPlayer end and error events re-enter through onItemEnded and onItemError. The song's volume
 * comes from the room's master level and a per-song loudness gain. stopHosting tears down the
 * jobs, the socket, the player and the locks.
 */
package com.lorlafen.app

import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.lorlafen.app.logic.AudioPick
import com.lorlafen.app.logic.BufferPolicy
import com.lorlafen.app.logic.Bumpers
import com.lorlafen.app.logic.Interstitial
import com.lorlafen.app.logic.Leveling
import com.lorlafen.app.logic.RoomCode
import com.lorlafen.app.logic.RoomCodeSettings
import com.lorlafen.app.logic.ShuffleDeck
import com.lorlafen.app.logic.SyncGate
import com.lorlafen.app.logic.interstitialAfter
import com.lorlafen.app.net.Api
import com.lorlafen.app.net.BumperConfig
import com.lorlafen.app.net.LiveSocket
import com.lorlafen.app.net.Room
import com.lorlafen.app.net.Track
import com.lorlafen.app.net.YouTubeResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit

/**
 * Foreground service that hosts a room: runs the queue, plays songs and
 * interstitials, and exposes the player to media controllers through a
 * [MediaSession].
 */
class PlayerService : MediaSessionService() {

    companion object {
        /**
         * onStartCommand begins hosting only for intents with this action and a non-null
         * EXTRA_CODE string.
         */
        const val ACTION_HOST = "com.lorlafen.app.HOST"
        const val EXTRA_CODE = "code"

        /** Playback errors treated as transient network trouble. */
        private val NETWORK_ERRORS = setOf(
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        )
    }

    /**
     * A song has song set and an empty src, because its stream URL is resolved in playSong;
     * interstitials have song null, and that null is how the end, error, skip and volume code
     * tells them apart.
     */
    data class Item(val src: String, val song: Track?, val title: String)

    /**
     * Runs on Main, so the state fields below are touched on the main thread, and io moves
     * blocking work to IO; SupervisorJob keeps one failed child from cancelling the rest, and
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal lateinit var api: Api
    internal lateinit var live: LiveSocket

    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null

    private lateinit var bumperDeck: ShuffleDeck
    /**
     * Default config until refreshBumpers succeeds; bumperDeck starts with an empty pool, so draws
     * before the first fetch have nothing to return.
     */
    private var bumpers = BumperConfig(true, Bumpers.DEFAULT_EVERY_N, emptyList())
    var promoEnabled = true
        private set
    var levelingEnabled = true
        private set

    /**
     * Picks the voice for each room-code announcement; its state is persisted under VOICE_KEY.
     */
    private lateinit var voiceDeck: ShuffleDeck
    /** Interstitials (room-code callouts, bumpers) to play before the next song. */
    private val pending = ArrayDeque<Item>()
    var roomCodeSettings = RoomCodeSettings()
        private set
    /**
     * Songs finished since startHosting, skips included; it feeds interstitialAfter and the
     * room-code break rule.
     */
    private var completed = 0
    /**
     * Set at hosting start and on every room-code enqueue, so the break rule measures time since
     * the last callout.
     */
    private var lastRoomCallAt = 0L

    private var code: String? = null
    /** The code this service is hosting now (null when idle). */
    val hostingCode: String? get() = code

    /**
     * The last 30 finished song ids, so a song the server still reports as nowPlaying is not
     * started again.
     */
    private val finishedIds = ArrayDeque<String>()
    private var lastSongId: String? = null

    /**
     * Compared by identity (!==) to detect callbacks that belong to an item already replaced.
     */
    private var current: Item? = null
    private val gate = SyncGate()
    private val mutex = Mutex()
    /** Set while a transition holds the mutex; live updates don't change tracks meanwhile. */
    @Volatile private var busy = false
    private var waitJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Null until the first syncState, and onLiveRoom follows remote play/pause only once it is
     * set.
     */
    private var lastLocalState: String? = null
    /**
     * videoId of the last prefetch started; it is set before the lookup, so a failed prefetch is
     * not retried for the same id.
     */
    private var prefetched: String? = null
    /**
     * Incremented by each playSong and passed to pollLoudness with the value taken at that song's
     * start.
     */
    internal var levelToken = 0
    /**
     * Null when leveling is off, and Leveling.UNKNOWN_GAIN until the loudness is known.
     */
    internal var gain: Double? = null
    /**
     * Allows one proxy-URL fallback per song; playSong clears it, and setting it when the proxy is
     * already in use stops a second fallback.
     */
    private var triedProxy = false
    /** Network-error retries for the current song; reset by [playSong]. */
    private var networkRetries = 0

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private var lastRoom: Room? = null
    /**
     * Normalized room music volume; publish re-levels only when it changes.
     */
    private var master = 1.0

    override fun onCreate() {
        super.onCreate()
        api = Api(this)
        YouTubeResolver.init(api.http)
        val prefs = getSharedPreferences("lorlafen", MODE_PRIVATE)
        val store = SharedPrefsStore(prefs)
        promoEnabled = prefs.getBoolean("promo", true)
        levelingEnabled = prefs.getBoolean("leveling", true)
        bumperDeck = ShuffleDeck(emptyList(), store, ShuffleDeck.BUMPER_KEY)
        voiceDeck = ShuffleDeck(RoomCode.VOICES, store, ShuffleDeck.VOICE_KEY)

        // The arrival time is taken before launching, so the gate judges a live update by when it
        // came in, not when it ran.
        live = LiveSocket(
            api.base,
            { room -> val at = System.currentTimeMillis(); scope.launch { launchOnLiveRoom(this@PlayerService, room, at) } },
            { scope.launch { runRefreshNow(this@PlayerService) } })

        // Requests to our own API host carry the auth headers.
        val apiHost = Uri.parse(api.base).host
        // Stream requests use a client derived from api.http with BufferPolicy timeouts and
        // connection retry; the resolver adds auth headers only when the host matches the API
        // host, so third-party stream URLs go out without them. The player handles audio focus,
        // pauses when output becomes noisy, and WAKE_MODE_NETWORK holds CPU and Wi-Fi locks while
        // it plays.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(ResolvingDataSource.Factory(
                    OkHttpDataSource.Factory(api.http.newBuilder().connectTimeout(BufferPolicy.CONNECT_TIMEOUT_S, TimeUnit.SECONDS).readTimeout(BufferPolicy.READ_TIMEOUT_S, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()).setUserAgent("LorlaFen-Android/1.1.22"),
                    ResolvingDataSource.Resolver { spec -> if (spec.uri.host == apiHost) spec.withAdditionalHeaders(api.authHeaders()) else spec })).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(BufferPolicy.LOAD_RETRIES)))
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(BufferPolicy.MIN_BUFFER_MS, BufferPolicy.MAX_BUFFER_MS, BufferPolicy.BUFFER_FOR_PLAYBACK_MS, BufferPolicy.BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).setBackBuffer(BufferPolicy.BACK_BUFFER_MS, false).setPrioritizeTimeOverSizeThresholds(true).build())
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true // handleAudioFocus
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // STATE_ENDED drives advancement; errors go to onItemError's retry and fallback chain.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onItemEnded()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                HostController.update(IsPlayingChangedUpdate(isPlaying))
            }

            override fun onPlayerError(error: PlaybackException) = onItemError(error)
        })

        // Play/pause from media controllers is mirrored to the room.
        val forwarding = PlayerServiceForwardingPlayer(this, player)

        // SINGLE_TOP reopens an existing MainActivity instead of stacking a new one.
        val launch = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The session wraps the forwarding player, so controller play/pause goes through it rather
        // than straight to ExoPlayer.
        session = MediaSession.Builder(this, forwarding).setSessionActivity(launch).build()
        // Cleared in onDestroy.
        HostController.service = this
    }

    /**
     * Records the local state and tells the gate when it changed, then reports it to the room if
     * hosting; on success the returned room is published, and failures are dropped.
     */
    internal fun syncState(s: String) {
        lastLocalState = s; gate.localState(System.currentTimeMillis())
        val c = code ?: return
        scope.launch { runCatching { io(SetRoomState(this@PlayerService, c, s)) }.onSuccess { publish(it) } }
    }
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == ACTION_HOST) {
            intent.getStringExtra(EXTRA_CODE)?.let { startHosting(it) }
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY
    }

    // MARK: - Locks

    private fun acquireLocks() {
        // Each lock is created only when absent, so repeated calls are harmless;
        // non-reference-counted locks are freed by a single release.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorlaFen:host")
                .apply { setReferenceCounted(false); acquire() }
        }
        if (wifiLock == null) {
            // WIFI_MODE_FULL_HIGH_PERF is used only on API 29 and above.
            val mode = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_HIGH_PERF else WifiManager.WIFI_MODE_FULL
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(mode, "LorlaFen:host")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun releaseLocks() {
        wakeLock?.let { if (it.isHeld) it.release() }; wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }; wifiLock = null
    }

    // MARK: - Hosting lifecycle

    /** Runs [block] under the mutex, one transition at a time; failures are reported, not thrown. */
    private fun transition(block: suspend () -> Unit): Job = scope.launch {
        // busy stays true for the whole block and is cleared in finally even when the block
        // throws; exceptions become ErrorState updates instead of crashing the scope.
        mutex.withLock { busy = true; try { block() } catch (e: Exception) { HostController.update(ErrorState(e)) } finally { busy = false } }
    }

    fun startHosting(roomCode: String) {
        // Already hosting this room: nothing to do. A different room is torn down first.
        if (code == roomCode) return
        // stopService = false tears down the old room but keeps the service alive for the new one.
        if (code != null) stopHosting(stopService = false)
        code = roomCode
        completed = 0
        lastSongId = null
        lastLocalState = null
        // Per-room state is reset before any network call, so nothing from the previous room leaks
        // into the first advance.
        finishedIds.clear(); pending.clear(); current = null
        acquireLocks()
        HostController.update(StartHostingState)
        // Order matters: the room is published (code is already set, so publish accepts it),
        // settings are loaded, and a start callout is queued before advance, so it plays first.
        // lastRoomCallAt is set to now so the break rule counts from the start of hosting. Polling
        // starts only after the socket connects.
        transition { val room = io(UnlockRoom(this@PlayerService, roomCode)); publish(room)
            master = Leveling.normalizeMaster(room.musicVolume)
            refreshBumpers()
            refreshRoomCodeSettings(); lastRoomCallAt = System.currentTimeMillis()
            if (RoomCode.shouldPromoOnStart(false, promoEnabled) && roomCodeSettings.shouldCallOnStart(false)) enqueueRoomCode()
            live.connect(roomCode, api.ensureSession()); startPolling(); advance() }
    }

    /** Skips the current song, or drops pending interstitials when no song is playing. */
    fun skip(): Job = transition {
        val roomCode = code ?: return@transition
        val song = current?.song
        // With no song playing, skip drops the queued interstitials and lets advance ask the room.
        if (song == null) { pending.clear(); advance(); return@transition }
        // The song is marked finished before the server skip, so a stale nowPlaying that still
        // names it is ignored.
        markFinished(song.id); current = null
        // A failed server skip is ignored; the song still counts as completed and the queue moves
        // on.
        runCatching { io(SkipRoom(this@PlayerService, roomCode)) }.onSuccess { publish(it) }
        onSongFinished()
    }
    /**
     * Goes through the session's forwarding player, so the change is mirrored to the room.
     */
    fun togglePlay() { session?.player?.let { if (it.isPlaying) it.pause() else it.play() } }

    /**
     * Read at the next break or hosting start; nothing already queued changes.
     */
    fun setPromo(enabled: Boolean) { promoEnabled = enabled; getSharedPreferences("lorlafen", MODE_PRIVATE).edit().putBoolean("promo", enabled).apply() }

    /** Loudness leveling toggle. Updates the runtime flag immediately,
     * persists it, and re-levels the current song. */
    fun setLeveling(enabled: Boolean) {
        levelingEnabled = enabled
        getSharedPreferences("lorlafen", MODE_PRIVATE).edit().putBoolean("leveling", enabled).apply()
        // Has an effect only while a song is current.
        applySongVolume()
    }

    /** Closes the room on the server, stops hosting and reports the error message, if any. */
    fun closeRoom(name: String?, onDone: (String?) -> Unit) {
        val c = code
        // onDone gets null when not hosting; otherwise it gets the close error's message, or null
        // on success.
        if (c == null) { onDone(null); return }
        scope.launch {
            val err = runCatching { io(CloseRoomLookup(this@PlayerService, c, name)) }.exceptionOrNull()?.message
            // Hosting stops even when the close request fails.
            stopHosting()
            onDone(err)
        }
    }

    fun stopHosting(stopService: Boolean = true) {
        // code is cleared first so loops that check code != null end.
        code = null; pending.clear(); current = null
        waitJob?.cancel(); pollJob?.cancel(); live.disconnect()
        player.stop(); player.clearMediaItems(); releaseLocks()
        HostController.update(StopHostingState)
        if (stopService) stopSelf()
    }

    // MARK: - Live room loop

    /** Fallback polling in case live events are missed; slower while the
     * socket is connected. Bumpers are refreshed every 40 polls. */
    private fun startPolling() {
        // Only one poll loop runs; a new start cancels the old one.
        pollJob?.cancel()
        pollJob = scope.launch {
            var polls = 0
            while (isActive && code != null) {
                delay(if (live.connected) 15_000L else 4_000L)
                refreshNow()
                // Bumpers refresh every 40 polls: about 40 × 15 s = 600 s with the socket
                // connected, or 40 × 4 s = 160 s without it.
                polls++
                if (polls % 40 == 0) refreshBumpers()
            }
        }
    }

    /** Fetches the room now and applies it like a live update. */
    fun refreshNow() {
        val c = code ?: return
        // Taken before the request, so the gate judges the snapshot by when it was asked for.
        val requestedAt = System.currentTimeMillis()
        scope.launch {
            runCatching { io(RefreshRoom(this@PlayerService, c)) }.onSuccess {
                onLiveRoom(it, requestedAt)
            }
        }
    }

    private suspend fun refreshBumpers() {
        // A failed fetch keeps the previous config and pool.
        runCatching { io { api.bumpers() } }.onSuccess { bumpers = it; bumperDeck.resetPool(it.srcs) }
    }

    /** Publishes the hosted room to the UI and applies its music volume;
     * rooms other than the hosted one are ignored. */
    fun publish(room: Room) {
        if (room.code != code) return
        HostController.update(PublishStateUpdate(room, this))
        val level = Leveling.normalizeMaster(room.musicVolume)
        // Re-levels only on a real change, e.g. musicVolume moving from 80 to 60 normalizes to a
        // different level.
        if (level != master) { master = level; applySongVolume() }
        lastRoom = room
        prefetchNext(room)
    }

    /** Resolves the next YouTube song ahead of time so it starts quickly. */
    private fun prefetchNext(room: Room) {
        // Only the first YouTube entry in the queue is prefetched; an empty or already-prefetched
        // videoId stops here.
        val next = room.queue.firstOrNull { it.kind == "youtube" } ?: return
        if (next.videoId == prefetched || next.videoId.isEmpty()) return
        prefetched = next.videoId
        // The cap is read before leaving the main thread.
        val cap = audioCapKbps()
        scope.launch {
            runCatching { io(PrefetchAudioLookup(next, cap)) }
        }
    }

    /** Audio bitrate cap for the current network; 72 kbps when unknown. */
    internal fun audioCapKbps(): Int = runCatching {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No capabilities for the active network means the low cap; any exception also falls back
        // to it through getOrDefault.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return AudioPick.LOW_KBPS
        val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        AudioPick.targetKbps(metered, caps.linkDownstreamBandwidthKbps)
    }.getOrDefault(AudioPick.LOW_KBPS)

    // MARK: - Live room events

    private fun markFinished(id: String) {
        finishedIds.addLast(id)
        // Oldest ids are dropped first once the deque passes 30.
        while (finishedIds.size > 30) finishedIds.removeFirst()
    }

    internal fun onLiveRoom(room: Room, requestedAt: Long) {
        if (room.code != code) return
        publish(room)
        // The room is still published during a transition or after close, but no track change is
        // attempted.
        if (busy || room.status == "closed") return
        if (!gate.mayChangeTrack(requestedAt)) return

        val liveTrack = room.nowPlaying
        // A server still naming a song already finished here is ignored.
        if (liveTrack != null && finishedIds.contains(liveTrack.id)) return

        val c = current
        val song = c?.song
        if (song != null) {
            // The server moved to another song, or to none: ours is marked finished, then theirs
            // plays or we stop and wait.
            if (liveTrack?.id != song.id) {
                transition { markFinished(song.id)
                    if (liveTrack != null) playSong(liveTrack) else { player.stop(); waitForQueue() } }
                return
            }
            // Follow play/pause changes made elsewhere once we've reported a local state.
            val rs = room.playbackState
            if (rs == "playing" || rs == "paused") {
                val local = lastLocalState
                // Remote play/pause is followed only after a local state was reported, only when
                // it differs, and only if the gate allows it; recording rs first keeps the same
                // change from being applied twice.
                if (local != null && rs != local && gate.mayApplyState(requestedAt, System.currentTimeMillis())) {
                    lastLocalState = rs
                    // Calls the raw player, not the session's forwarding player.
                    if (rs == "paused") player.pause() else player.play()
                }
            }
            return
        }

        // Idle: wake the queue waiter when something new shows up.
        if (c == null) {
            val waiting = waitJob
            // Only an active waiter is interrupted, and only for a new nowPlaying or a non-empty
            // queue.
            if (waiting?.isActive == true &&
                ((liveTrack != null && liveTrack.id != lastSongId) || room.queue.isNotEmpty())
            ) { waiting.cancel(); transition { advance() } }
        }
    }

    // MARK: - Track advancement

    private suspend fun refreshRoomCodeSettings() { runCatching { io { api.roomCodeSettings() } }.onSuccess { roomCodeSettings = it } }
    /**
     * An announcement can yield several clips; each is queued as an interstitial in order.
     */
    private fun enqueueRoomCode() { val c = code ?: return; lastRoomCallAt = System.currentTimeMillis(); RoomCode.announcement(c, voiceDeck.draw()).forEach { pending.addLast(Item(it, null, "Room code $c")) } }

    /** Advance: next pending interstitial, else ask the room for the next song. */
    internal suspend fun advance() {
        // Any queue waiter is cancelled first, and queued interstitials always play before the
        // room is consulted.
        waitJob?.cancel()
        pending.removeFirstOrNull()?.let { playItem(it); return }
        val c = code ?: return
        try {
            // Prefer a new song the room already reports as playing;
            // otherwise ask the server to advance.
            val latest = runCatching { io { api.getRoom(c).room } }.getOrNull()
            val liveTrack = latest?.nowPlaying
            val room = if (latest != null && liveTrack != null &&
                liveTrack.id != lastSongId && !finishedIds.contains(liveTrack.id)) latest
            else io(AdvanceRoomLookup(this, c))
            publish(room)
            val next = room.nowPlaying
            if (next != null && !finishedIds.contains(next.id)) { playSong(next) }
            else waitForQueue()
        } catch (e: Exception) {
            HostController.update(AdvanceFailureUpdate(e))
            waitForQueue()
        }
    }

    /** Nothing playing, queue empty: poll until a song appears. */
    private fun waitForQueue() {
        // Clearing current marks the host idle, which onLiveRoom's wake-up path checks.
        current = null
        HostController.update(WaitingState)
        waitJob?.cancel()
        waitJob = scope.launch {
            while (isActive && code != null) {
                delay(3_000)
                val c = code ?: return@launch
                // A failed fetch just waits another 3 s.
                val room = runCatching { io(WaitForRoom(this@PlayerService, c)) }.getOrNull() ?: continue
                publish(room)
                val nowPlaying = room.nowPlaying
                if (room.queue.isNotEmpty() ||
                    (nowPlaying != null && nowPlaying.id != lastSongId && !finishedIds.contains(nowPlaying.id))) {
                    // The waiter hands over to a transition and ends its own loop.
                    transition { waitForQueueStep() }
                    return@launch
                }
            }
        }
    }

    private suspend fun playSong(t: Track) {
        // lastSongId and current are set before any suspension; item is the identity checked after
        // the lookups.
        lastSongId = t.id
        val item = Item("", t, t.title)
        current = item; triedProxy = false
        networkRetries = 0
        val myToken = ++levelToken
        gain = if (levelingEnabled) Leveling.UNKNOWN_GAIN else null
        val c = code ?: return

        // Loudness is fetched alongside the stream URL and waited for at most 3 s.
        val loud = scope.async {
            if (!levelingEnabled) return@async null
            runCatching { io(SongLoudnessLookup(this@PlayerService, c, t)) }.getOrNull()
        }

        // Non-YouTube tracks use the server URL made absolute; YouTube tries NewPipe first and
        // falls back to the proxy, marking that it has been tried.
        val url = if (t.kind != "youtube") api.absolute(t.url)
        else io(NewPipeAudioLookup(t, this@PlayerService)) ?: proxyUrl(t).also { triedProxy = true }

        // E.g. a 5 s loudness lookup returns null here, and with leveling on, pollLoudness
        // finishes the job later.
        val loudness = withTimeoutOrNull(3000L) { awaitLoudness(loud) }
        // Abandons the start if current changed while suspended, e.g. stopHosting cleared it.
        if (current !== item) return
        // A ready gain is used as is; an unavailable status plays at gain 1.0; anything else keeps
        // the placeholder while pollLoudness continues, carrying this song's token.
        if (loudness != null && loudness.status == "ready" && loudness.gain != null) gain = loudness.gain
        else if (loudness != null && loudness.status == "unavailable") gain = 1.0
        else if (levelingEnabled) scope.launch { pollLoudness(myToken, this@PlayerService, c, t.videoId) }

        HostController.update(PlaySongUpdate(t))
        // An empty author shows as "LorlaFen".
        setMedia(url, t.title, t.author.ifEmpty { "LorlaFen" }, t.thumb)
        applySongVolume()
        player.play()
        gate.transition(System.currentTimeMillis())
        // Reports "playing" to the room and stamps the gate's local-state time.
        syncState("playing")
    }

    internal fun applySongVolume() {
        // Interstitials keep the full volume set in playItem.
        if (current?.song == null) return
        player.volume = Leveling.musicVolume(levelingEnabled, gain, master)
    }

    private fun setMedia(url: String, title: String, artist: String, thumb: String?) {
        // The station label carries the room code; artwork is resolved against the API base.
        val meta = MediaMetadata.Builder().setTitle(title).setArtist(artist).setStation("LorlaFen ${code ?: ""}").apply {
            if (!thumb.isNullOrBlank()) setArtworkUri(Uri.parse(api.absolute(thumb)))
        }.build()
        player.setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(meta).build())
        player.prepare()
    }

    private fun playItem(item: Item) {
        current = item
        HostController.update(PlayItemUpdate(item))
        setMedia(api.absolute(item.src), item.title, "LorlaFen", null)
        // Interstitials play at full volume, not leveled.
        player.volume = 1f; player.play(); gate.transition(System.currentTimeMillis())
    }

    /**
     * Lives on the API host, so the resolver adds auth headers to it.
     */
    private fun proxyUrl(t: Track): String = "${api.base}/api/rooms/$code/youtube-audio/${t.videoId}"

    // MARK: - Playback events

    private fun onItemEnded() {
        // The item is captured now and compared inside the transition, so an end event for an item
        // replaced meanwhile is dropped.
        val finished = current ?: return
        transition {
            if (current !== finished) return@transition
            val song = finished.song
            // A song counts as finished and may lead to a break; an interstitial just advances.
            if (song != null) { markFinished(song.id); current = null; onSongFinished() } else advance()
        }
    }

    private fun onItemError(e: PlaybackException) {
        val c = current ?: return
        val song = c.song
        // Read before any change, so the proxy fallback can resume at the same point.
        val pos = player.currentPosition

        // Transient network errors on a song get a few delayed retries before
        // the item is dropped.
        if (song != null && e.errorCode in NETWORK_ERRORS) {
            // Up to three retries with growing delays: 1.5 s, 3 s, 4.5 s. A fourth network error
            // falls through to the proxy fallback or to skipping the item.
            if (networkRetries < 3) {
                networkRetries++
                scope.launch {
                    delay(networkRetries * 1500L)
                    // Retries only if the same item is still current after the delay.
                    if (current === c) {
                        player.prepare()
                        player.play()
                    }
                }
                return
            }
        }

        if (song != null && song.kind == "youtube" && !triedProxy) {
            triedProxy = true
            // The cached resolution is dropped before switching to the proxy URL.
            YouTubeResolver.forget(song.videoId)
            setMedia(proxyUrl(song), song.title, song.author, song.thumb)
            if (pos > 0) player.seekTo(pos)
            applySongVolume()
            player.play()
            return
        }
        HostController.update(ItemErrorUpdate(c, e))
        // Goes through onItemEnded, so a failed song is marked finished and counted like any
        // other.
        onItemEnded()   // genuinely bad item: move on instead of dead air
    }

    private suspend fun onSongFinished() {
        // Incremented first, so the break decision includes this song.
        completed++
        // Settings are re-fetched at every song end so changes apply at the next break.
        refreshRoomCodeSettings()
        when (interstitialAfter(
            promoEnabled && roomCodeSettings.shouldCallAtBreak(completed, System.currentTimeMillis(), lastRoomCallAt),
            completed, bumpers.everyN, bumpers.enabled,
        )) {
            Interstitial.ROOM_CODE -> enqueueRoomCode()
            // A bumper is queued only when the deck yields one; an empty pool queues nothing.
            Interstitial.BUMPER -> { val b = bumperDeck.draw(); if (b != null) pending.addLast(Item(b, null, "LorlaFen station ID")) }
            else -> {}
        }
        // advance plays any interstitial just queued before the next song.
        advance()
    }

    // MARK: - Helpers

    internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    // MARK: - Service lifecycle

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away stops the service only when not hosting.
        if (code == null) stopHosting()
    }

    override fun onDestroy() {
        HostController.service = null
        live.disconnect()
        // Cancelling the scope ends the poll and wait loops and any in-flight transition.
        scope.cancel()
        releaseLocks()
        session?.let {
            // The session's player is released first, then the session.
            it.player.release()
            it.release()
        }
        session = null
        super.onDestroy()
    }
}
