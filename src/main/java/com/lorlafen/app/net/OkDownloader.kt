/*
 * Adapts NewPipe's Downloader to OkHttp. It copies the request's URL, headers, method and body
 * into an OkHttp call and runs it synchronously. The status, headers, body text and final URL then
 * go into NewPipe's Response.
 */
package com.lorlafen.app.net

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** NewPipe's [Downloader] over the app's OkHttp client. */
class OkDownloader(private val client: OkHttpClient) : Downloader() {
    override fun execute(request: Request): Response {
        val b = okhttp3.Request.Builder().url(request.url())
        for ((name, values) in request.headers()) {
            // Removing first makes the request's values replace any earlier ones for that name,
            // while still keeping several values.
            b.removeHeader(name)
            values.forEach { b.addHeader(name, it) }
        }
        b.method(request.httpMethod(), request.dataToSend()?.toRequestBody())
        // resp.request.url is the URL after any redirects.
        client.newCall(b.build()).execute().use { resp ->
            return Response(resp.code, resp.message, resp.headers.toMultimap(), resp.body.string(), resp.request.url.toString())
        }
    }
}
