package dev.branenex.globalradio.auto

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues playback events locally and batch-POSTs them to [ENDPOINT], one
 * request per session id. `t` = ms since the first event seen for that sid.
 */
class Analytics(context: Context, private val client: OkHttpClient, private val userAgent: String) {

    companion object {
        const val TAG = "GRStats"
        const val ENDPOINT = "https://tuner.example/e"
        const val MAX_QUEUE = 200
        // Pref key marking this device's own listening; sent as `self` with every batch.
        const val KEY_SELF = "self"
        // An app session ends after this long without heard sound.
        const val APP_SESSION_IDLE_MS = 30L * 60 * 1000
    }

    private val prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)
    var self: Boolean
        get() = prefs.getBoolean(KEY_SELF, false)
        set(v) = prefs.edit().putBoolean(KEY_SELF, v).apply()

    // Current app session id; see appSession().
    private var appSid: String? = null

    // Elapsed-realtime of the first event seen for each sid.
    private val t0BySid = HashMap<String, Long>()

    // Pending events, guarded by this instance's lock; capped at MAX_QUEUE, oldest dropped first.
    internal val queue = ArrayList<JSONObject>()

    /** Returns the current app session id, minting a new one after
     *  [APP_SESSION_IDLE_MS] without heard sound. */
    fun appSession(): String {
        val now = SystemClock.elapsedRealtime()
        // The idle window runs from the last heard sound, not the last call, so repeated calls
        // within it return the same id.
        appSid?.let { if (now - appSidLastSound < APP_SESSION_IDLE_MS) return it }
        return UUID.randomUUID().toString().also { appSid = it; appSidLastSound = now }
    }

    private var appSidLastSound = 0L
    fun heardSound(sid: String) {
        // Keep-alive is actual sound, not wall-clock.
        if (sid == appSid) appSidLastSound = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun event(sid: String, e: String, path: String, a: String? = null, b: String? = null, cc: String? = null, n: Long? = null, s: JSONObject? = null) {
        // Events without a session id are dropped.
        if (sid.isEmpty()) return
        // The first event for a sid gets t = 0. With t0 = 5000 ms and a later event at 12500 ms
        // elapsed, that event gets t = 7500.
        val epoch = t0BySid.getOrPut(sid) { SystemClock.elapsedRealtime() }
        val r = JSONObject().put("sid", sid).put("e", e)
            .put("t", SystemClock.elapsedRealtime() - epoch).put("p", path)
        if (a != null) r.put("a", a)
        if (b != null) r.put("b", b)
        if (cc != null) r.put("cc", cc)
        if (n != null) r.put("n", n)
        if (s != null) r.put("s", s)
        // Trims from the front, so with 201 rows only the oldest is dropped.
        queue.add(r); if (queue.size > MAX_QUEUE) queue.subList(0, queue.size - MAX_QUEUE).clear()
        Log.i(TAG, "{\"event\":\"queued\",\"e\":\"$e\",\"sid\":\"${sid.take(8)}\",\"queued\":${queue.size}}")
    }

    /** Groups queued events by sid and posts one batch per sid. */
    @Synchronized
    fun flush() {
        if (queue.isEmpty()) return
        val groups = LinkedHashMap<String, MutableList<JSONObject>>()
        // LinkedHashMap keeps sids in order of first appearance, and each batch keeps queue order.
        for (ev in queue) groups.getOrPut(ev.getString("sid")) { ArrayList() }.add(ev)
        // Cleared before sending, so rows queued meanwhile are not sent twice. Only network
        // failures put rows back.
        queue.clear()
        for ((sid, evs) in groups) send(sid, evs)
    }

    private fun send(sid: String, evs: List<JSONObject>) {
        // The sid is sent once per batch, not per row.
        val wire = JSONArray()
        for (ev in evs) {
            // Works on a copy so the queued object keeps its sid. flush() calls getString("sid")
            // on requeued rows, and that throws if the key is missing.
            val row = JSONObject(ev.toString()); row.remove("sid"); wire.put(row)
        }
        val body = JSONObject().put("sid", sid)
            .put("self", if (self) 1 else 0).put("src", "")
            .put("ev", wire).toString()
        val req = Request.Builder().url(ENDPOINT).header("User-Agent", userAgent)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status, including errors, counts as delivered and is not requeued.
                response.close()
                Log.i(TAG, "{\"event\":\"sent\",\"rows\":${evs.size},\"sid\":\"${sid.take(8)}\",\"status\":${response.code}}")
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "{\"event\":\"send_failed\",\"rows\":${evs.size},\"error\":\"${e.message}\"}")
                // Requeue the failed rows ahead of newer ones.
                synchronized(this@Analytics) {
                    queue.addAll(0, evs)
                    // Requeued rows sit at the front, so they are trimmed first. With 150 new rows
                    // and 80 failed ones, the first 30 failed rows are dropped.
                    if (queue.size > MAX_QUEUE) queue.subList(0, queue.size - MAX_QUEUE).clear()
                }
            }
        })
    }
}
