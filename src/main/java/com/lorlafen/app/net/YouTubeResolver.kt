package com.lorlafen.app.net

import com.lorlafen.app.logic.AudioCandidate
import com.lorlafen.app.logic.AudioPick
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Resolves a YouTube video id to a direct audio-only stream URL via
 * NewPipe Extractor, caching the result per video id.
 */
object YouTubeResolver {
    @Volatile private var init = false
    private val cache = ConcurrentHashMap<String, Cached>()
    private const val CACHE_MS = 3_600_000L // refresh hourly

    fun init(client: OkHttpClient) {
        // The volatile flag lets later calls skip the lock, and the lock keeps NewPipe.init to a
        // single run.
        if (init) return
        synchronized(this) {
            if (init) return
            NewPipe.init(OkDownloader(client))
            init = true
        }
    }

    /**
     * Picks a progressive HTTP audio stream for [videoId] through [AudioPick],
     * limited by [capKbps]. Returns null when nothing fits or resolution fails.
     */
    fun newPipeAudio(videoId: String, capKbps: Int = AudioPick.HIGH_KBPS): String? {
        val now = System.currentTimeMillis()
        cache[videoId]?.let {
            // A hit needs the same cap and an entry under an hour old. Any other cap resolves
            // again and replaces the entry.
            if (it.cap == capKbps && now - it.at < CACHE_MS) return it.url
        }
        val url = runCatching {
            val info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$videoId")
            AudioPick.choose(
                info.audioStreams
                    .filter { it.isUrl && it.content.isNotEmpty() && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
                    .map { AudioCandidate(it.content, if (it.averageBitrate > 0) it.averageBitrate else it.bitrate / 1000,
                        it.format?.name ?: "") },
                capKbps)?.url
        }.getOrNull()
        // Nulls are never cached, so a failed resolution is retried on the next call.
        url?.let { cache[videoId] = Cached(it, capKbps, now) }
        return url
    }

    fun forget(videoId: String) { cache.remove(videoId) }

    private data class Cached(val url: String, val cap: Int, val at: Long)
}
