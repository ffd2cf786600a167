/*
 * Implements NewPipe Extractor's Downloader by turning each extractor Request into a call on one
 * shared OkHttp client and copying the reply into an extractor Response. Only the companion
 * instance exists, so every caller reuses that client and its timeouts.
 */
package com.obnovan.android

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** Downloader used by NewPipe Extractor to fetch pages via OkHttp. */
class YtDownloaderImpl private constructor() : Downloader() {
    companion object { val instance = YtDownloaderImpl() }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val requestBuilder = okhttp3.Request.Builder()
            .url(request.url())
        // Headers are added rather than set, so a header with several values keeps them all.
        request.headers().forEach { (key, values) ->
            values.forEach { value -> requestBuilder.addHeader(key, value) }
        }
        // A body makes the request a POST labelled application/json; without one OkHttp sends a
        // GET.
        request.dataToSend()?.let { body ->
            requestBuilder.post(body.toRequestBody("application/json".toMediaType()))
        }
        // A blocking call. Non-success status codes do not throw here and are passed on in the
        // Response; network failures surface as IOException.
        val response = client.newCall(requestBuilder.build()).execute()
        // The last field is the final URL after any followed redirects. string() reads the whole
        // body into memory.
        return Response(
            response.code,
            response.message,
            response.headers.toMultimap(),
            response.body?.string(),
            response.request.url.toString()
        )
    }
}
