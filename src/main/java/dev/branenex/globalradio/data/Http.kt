package dev.branenex.globalradio.data

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One HTTP surface for the whole app: OkHttp with a disk cache and a
 * stale-if-error fallback (a failed fetch serves the last cached copy if
 * there is one). Every fetch is logged, successful ones with their [Source].
 */
class Http(cacheDir: File, private val userAgent: String) {

    enum class Source { NETWORK, VALIDATED, CACHE, STALE }

    data class Body(val text: String, val source: Source)

    /**
     * The disk cache holds 64 MiB (67,108,864 bytes) under cacheDir/http.
     */
    val client = OkHttpClient.Builder()
        .cache(Cache(File(cacheDir, "http"), 64L * 1024 * 1024))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun get(url: String): Body {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
                val source = when {
                    // OkHttp sets both responses only when a cached copy was revalidated over the
                    // network, such as a 304 answer.
                    resp.networkResponse != null && resp.cacheResponse != null -> Source.VALIDATED
                    resp.cacheResponse != null -> Source.CACHE // max-age/immutable fresh hit
                    else -> Source.NETWORK
                }
                // The body is read inside use, before the response closes. A missing body also
                // routes to the stale fallback.
                val text = resp.body?.string() ?: throw IOException("empty body for $url")
                Log.i(TAG, """{"event":"fetch","url":"$url","source":"$source","bytes":${text.length}}""")
                Body(text, source)
            }
        } catch (e: IOException) {
            // stale-if-error: serve whatever is cached rather than erroring
            val stale = Request.Builder().url(url)
                .cacheControl(CacheControl.FORCE_CACHE).build()
            // FORCE_CACHE never hits the network. With nothing cached OkHttp answers 504, so the
            // original error is rethrown.
            client.newCall(stale).execute().use { resp ->
                val text = if (resp.isSuccessful) resp.body?.string() else null
                if (text != null) {
                    Log.w(TAG, """{"event":"fetch","url":"$url","source":"STALE","error":"${e.message}"}""")
                    Body(text, Source.STALE)
                } else {
                    Log.w(TAG, """{"event":"fetch_failed","url":"$url","error":"${e.message}"}""")
                    throw e
                }
            }
        }
    }

    companion object {
        const val TAG = "GRHttp"
    }
}
