/*
 * Stand-in for the three servers that the app names, which can't be had here:
 *  - https://globalradio.app, the catalogue: the files under stubs/site/, as data/Parsers.kt reads them;
 *  - https://stations.example, the streams: /s/{hash} as an endless 8 kHz WAV tone, with ICY titles
 *    (icy-metaint) when asked for, the titles from stubs/streams.json; any hash not listed there is
 *    refused; /og/{slug}.png as a plain placeholder picture;
 *  - https://tuner.example/e, the statistics endpoint: each POSTed batch is kept in [batches].
 * For the tests, any path can be [cut] (dropped and refused for a while) or a stream [stall]ed, and
 * [hits] counts the requests of each path.
 * It listens on this machine's port 443; stubs/hosts (jdk.net.hosts.file) points the three names at
 * it, and its certificate (target/stub.p12, made by the build) is the JVM's trust store.
 */
package dev.branenex.globalradio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.sin

object Stubs {
    private val root = File(System.getProperty("stubs.dir", "stubs"))
    private const val RATE = 8000
    private const val METAINT = 4000

    /** The statistics batches received, oldest first, as their JSON text. */
    val batches = CopyOnWriteArrayList<String>()

    /** Path → how many requests it had. */
    val hits = ConcurrentHashMap<String, Int>()

    /** Path → until when (System.currentTimeMillis) it is refused. */
    private val refusedUntil = ConcurrentHashMap<String, Long>()

    /** Path → the streams being sent now, so that [cut] can drop them. */
    private val live = ConcurrentHashMap<String, MutableSet<Thread>>()

    /** Paths whose streams send nothing for now. */
    private val stalled = ConcurrentHashMap.newKeySet<String>()

    private var server: HttpsServer? = null

    /** Starts the servers once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }
            // A handler that throws drops the connection unfinished; only a served answer is closed.
            createContext("/") { ex -> serve(ex); ex.close() }
            start()
        }
    }

    /** Drops the live streams of [path] mid-stream and refuses it for [refuseMs] of wall time. */
    fun cut(path: String, refuseMs: Long) {
        refusedUntil[path] = System.currentTimeMillis() + refuseMs
        live[path]?.forEach { it.interrupt() }
    }

    /** Holds the streams of [path], open but silent, while [on]. */
    fun stall(path: String, on: Boolean) {
        if (on) stalled += path else stalled -= path
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.merge(path, 1, Int::plus)
        when {
            System.currentTimeMillis() < (refusedUntil[path] ?: 0L) -> ex.sendResponseHeaders(503, -1)
            path.startsWith("/s/") -> stream(ex, path)
            path.startsWith("/og/") -> file(ex, File(root, "../src/main/res/mipmap/ic_launcher.png"), "image/png")
            path == "/e" && ex.requestMethod == "POST" -> {
                batches += ex.requestBody.readBytes().decodeToString()
                ex.sendResponseHeaders(204, -1)
            }
            else -> file(ex, File(root, "site$path"), "application/json")
        }
    }

    private fun file(ex: HttpExchange, f: File, type: String) {
        if (!f.isFile) return ex.sendResponseHeaders(404, -1)
        val bytes = f.readBytes()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun stream(ex: HttpExchange, path: String) {
        val hash = path.removePrefix("/s/")
        val titles = org.json.JSONObject(File(root, "streams.json").readText())
        if (!titles.has(hash)) return ex.sendResponseHeaders(404, -1)
        val icy = ex.requestHeaders.getFirst("Icy-MetaData") == "1"
        ex.responseHeaders.add("Content-Type", "audio/wav")
        if (icy) ex.responseHeaders.add("icy-metaint", METAINT.toString())
        ex.sendResponseHeaders(200, 0)
        val me = Thread.currentThread()
        live.getOrPut(path) { ConcurrentHashMap.newKeySet() }.add(me)
        try {
            val out = IcyOut(ex.responseBody, if (icy) titles.getString(hash) else null)
            out.write(wavHeader())
            var n = 0L
            while (true) {
                if (Thread.interrupted()) throw InterruptedException()
                if (path in stalled) { Thread.sleep(5); continue }
                val chunk = ByteArray(800)
                for (i in 0 until 400) {
                    val v = (sin(2 * Math.PI * 440 * n++ / RATE) * 8000).toInt()
                    chunk[2 * i] = v.toByte(); chunk[2 * i + 1] = (v shr 8).toByte()
                }
                out.write(chunk)
            }
        } catch (e: InterruptedException) {
            // A cut: the connection drops without the stream's end, as a broken network does.
            throw IOException("cut")
        } finally {
            live[path]?.remove(me)
        }
    }

    /** 16-bit mono PCM at [RATE], with a data size that never runs out while a test lasts. */
    private fun wavHeader(): ByteArray {
        val data = 0x7FFF0000
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(data + 36, 4) + "WAVEfmt ".toByteArray() + le(16, 4) +
            le(1, 2) + le(1, 2) + le(RATE, 4) + le(RATE * 2, 4) + le(2, 2) + le(16, 2) +
            "data".toByteArray() + le(data, 4)
    }

    /** Writes audio with an ICY metadata block after every [METAINT] bytes when [title] is set. */
    private class IcyOut(private val out: OutputStream, private val title: String?) {
        private var untilMeta = METAINT

        fun write(bytes: ByteArray) {
            if (title == null) return out.write(bytes)
            var at = 0
            while (at < bytes.size) {
                val n = minOf(untilMeta, bytes.size - at)
                out.write(bytes, at, n)
                at += n
                untilMeta -= n
                if (untilMeta == 0) {
                    val text = "StreamTitle='$title';".toByteArray()
                    val blocks = (text.size + 15) / 16
                    out.write(blocks)
                    out.write(text.copyOf(blocks * 16))
                    untilMeta = METAINT
                }
            }
        }
    }
}
