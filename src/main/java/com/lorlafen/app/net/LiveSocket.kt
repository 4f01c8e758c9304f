/*
 * Keeps one OkHttp WebSocket open to the room's live endpoint, passing each parsed room to onRoom
 * and calling onRefresh after each open. The methods that change state are synchronized. Each
 * listener callback first checks that its socket is still the current one, so late events from a
 * replaced or closed socket are ignored. When the current socket closes or fails, a shared daemon
 * thread reopens it after RETRY_MS, unless disconnect has cleared the code.
 */
package com.lorlafen.app.net

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The room's live socket: each `{"room": {...}}` message goes to [onRoom]; every (re)connect calls
 * [onRefresh] so that changes missed meanwhile are fetched. Reconnects after a short delay while a
 * code is set.
 */
class LiveSocket(private val base: String, private val onRoom: (Room) -> Unit, private val onRefresh: () -> Unit) {
    /**
     * No read timeout, since the socket may idle between updates; pings every 20 seconds keep it
     * alive.
     */
    private val client = Api.shared.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(20, TimeUnit.SECONDS).build()
    private var code: String? = null
    private var sessionId = ""
    private var socket: WebSocket? = null

    /** True while the socket is open. */
    @Volatile var connected = false
        private set

    @Synchronized fun connect(code: String, sessionId: String) {
        this.code = code; this.sessionId = sessionId
        open()
    }

    @Synchronized fun disconnect() {
        code = null; connected = false
        socket?.close(1000, null); socket = null
    }

    @Synchronized private fun open() {
        val c = code ?: return
        socket?.cancel()
        // The prefix swap turns http into ws and https into wss.
        val url = base.replaceFirst(Regex("^http"), "ws") + "/api/rooms/$c/live"
        socket = client.newWebSocket(Request.Builder().url(url).header("x-session-id", sessionId).build(), Listener())
    }

    @Synchronized private fun lost(ws: WebSocket) {
        if (ws !== socket) return
        connected = false; socket = null
        // The retry opens only if no socket was opened in the meantime, so a connect during the
        // delay is not replaced.
        if (code != null) retry.schedule({ synchronized(this) { if (socket == null) open() } }, RETRY_MS, TimeUnit.MILLISECONDS)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket !== socket) return
            connected = true
            onRefresh()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== socket) return
            // Text that fails to parse, or that has no "room" object, is dropped.
            val room = runCatching { JSONObject(text).optJSONObject("room")?.let(Api::parseRoom) }.getOrNull()
            room?.let(onRoom)
        }

        /**
         * Answers the close so the handshake completes, then treats the socket as lost.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); lost(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)
    }

    companion object {
        const val RETRY_MS = 2_000L
        private val retry = Executors.newSingleThreadScheduledExecutor { Thread(it, "live-retry").apply { isDaemon = true } }
    }
}
