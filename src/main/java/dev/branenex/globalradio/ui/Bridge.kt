package dev.branenex.globalradio.ui

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import dev.branenex.globalradio.auto.RadioService
import org.json.JSONObject

/**
 * Page ⇄ native action channel. Deliberately a WebMessageListener, not @JavascriptInterface:
 * only messages from the main frame are answered, and the JavaScriptReplyProxy is the channel, with
 * no ambient object. Commands only ever go out via the MediaController.
 */
class Bridge(private val activity: MainActivity) : WebViewCompat.WebMessageListener {

    private var controller: MediaController? = null
    private var proxy: JavaScriptReplyProxy? = null
    private var lastSent: String? = null

    // Every observable change re-pushes the snapshot; lastSent dedups unchanged ones to one
    // string compare.
    val playerListener: Player.Listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = push()
    }
    val controllerListener: MediaController.Listener = object : MediaController.Listener {
        override fun onExtrasChanged(controller: MediaController, extras: Bundle) = push()
        override fun onError(controller: MediaController, sessionError: SessionError) = push()
    }

    fun attach(c: MediaController) {
        controller = c
        lastSent = null
        push()    // seed; the page's hello re-pushes once its handler is certainly live
    }

    fun detach() {
        controller = null
        // proxy dies with its WebView; a fresh page's hello re-inits us
    }

    fun post(json: String) {
        // A failed post is swallowed; the log is its only trace.
        proxy?.runCatching { postMessage(json) }?.onFailure {
            Log.w(TAG, "{\"event\":\"post_failed\",\"error\":\"$it\"}")
        }
    }

    override fun onPostMessage(
        view: WebView, message: WebMessageCompat, sourceOrigin: Uri,
        isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy,
    ) {
        if (!isMainFrame) return            // subframes (ads/embeds) get no channel
        // The proxy is replaced on every main-frame message before parsing, so replies go to the
        // newest page even when that message is then rejected.
        proxy = replyProxy
        val raw = message.data ?: return
        val msg = runCatching { JSONObject(raw) }
            .onFailure { Log.w(TAG, "{\"event\":\"bad_message\",\"error\":\"$it\"}") }
            .getOrNull() ?: return
        val t = msg.optString("t")
        Log.i(TAG, "{\"event\":\"from_page\",\"t\":\"$t\"}")
        val c = controller
        when (t) {
            "hello" -> { lastSent = null; push() }
            // resume restarts the current session; play hands over a new queue.
            "resume" -> if (c != null) {
                // An idle player (stopped, or after an error) does not start on play() alone; it
                // needs prepare() first.
                if (c.playbackState == Player.STATE_IDLE) c.prepare()
                c.play()
            }
            "play" -> if (c != null) play(c, msg)
            // dir < 0 steps back, anything else steps forward
            "skip" -> if (c != null) {
                // Seeking comes before prepare so that the item prepared is the one just moved to.
                if (msg.optInt("dir", 1) < 0) c.seekToPreviousMediaItem() else c.seekToNextMediaItem()
                if (c.playbackState == Player.STATE_IDLE) c.prepare()
                c.play()
            }
            "pause" -> c?.pause()
            // bg is null when it doesn't parse as a color
            "theme" -> {
                val bg = runCatching { Color.parseColor(msg.optString("bg")) }.getOrNull()
                activity.applyTheme(bg, msg.optBoolean("dark"))
            }
        }
    }

    private fun play(c: MediaController, msg: JSONObject) {
        // Column-wise to match the payload; missing rows or cells become "".
        val rows = msg.optJSONArray("rows") ?: return
        val n = rows.length()
        fun col(key: String): Array<String> =
            Array(n) { rows.optJSONObject(it)?.optString(key) ?: "" }
        val args = Bundle().apply {
            putStringArray(RadioService.ARG_KEYS, col("key"))
            putStringArray(RadioService.ARG_NAMES, col("name"))
            putStringArray(RadioService.ARG_STREAMS, col("stream"))
            putStringArray(RadioService.ARG_SUBS, col("sub"))
            putStringArray(RadioService.ARG_COUNTRIES, col("country"))
            putStringArray(RadioService.ARG_SPS, col("sp"))
            putStringArray(RadioService.ARG_CHS, col("ch"))
            // A missing "at" starts the list at index 0.
            putInt(RadioService.ARG_AT, msg.optInt("at", 0))
            putString(RadioService.ARG_SID, msg.optString("sid"))
            putBoolean(RadioService.ARG_SELF, msg.optBoolean("self"))
        }
        c.sendCustomCommand(
            SessionCommand(RadioService.CMD_PLAY_LIST, Bundle.EMPTY), args,
        )
    }

    private fun push() {
        val c = controller ?: return
        val json = stateOf(c).toString()
        // Only changed snapshots are posted. Both attach and hello clear lastSent so the next push
        // always goes out.
        if (json != lastSent) { lastSent = json; post(json) }
    }

    /** One writer for the whole state snapshot sent to the page. */
    private fun stateOf(c: MediaController): JSONObject {
        val item = c.currentMediaItem
        val extras = c.sessionExtras
        val reconnecting = extras.getBoolean(RadioService.EXTRA_RECONNECTING)
        val failed = extras.getBoolean(RadioService.EXTRA_FAILED)
        // Branch order is the priority. Session failure outranks playing, and actual playback
        // outranks a reconnect flag.
        val state = when {
            item == null -> "idle"
            failed -> "error"
            c.isPlaying -> "playing"
            reconnecting -> "loading"
            // Suppressed playback (e.g. transient audio focus loss) reads as paused.
            c.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "paused"
            c.playerError != null -> "error"
            // Playback requested and not ended, but not yet playing.
            c.playWhenReady && c.playbackState != Player.STATE_ENDED -> "loading"
            else -> "paused"
        }
        val o = JSONObject()
            .put("t", "state")
            .put("state", state)
            // loading counts as retrying only while the session reports reconnection
            .put("reconnecting", reconnecting && state == "loading")
        if (item == null) return o
        val md = c.mediaMetadata
        val itemExtras = item.mediaMetadata.extras
        val cc = itemExtras?.getString(RadioService.EXTRA_CC)
        val id = itemExtras?.getString(RadioService.EXTRA_ID)
        // An explicit gr.key wins. Otherwise cc "de" with id "42" gives "de:42". If either is
        // missing, no key is sent.
        val key = itemExtras?.getString(RadioService.EXTRA_KEY) ?: if (cc != null && id != null) "$cc:$id" else null
        val sub = itemExtras?.getString(RadioService.EXTRA_SUB)
        if (key != null) o.put("key", key)
        (md.title ?: item.mediaMetadata.title)?.let { o.put("name", it.toString()) }
        if (sub != null) o.put("sub", sub)
        item.mediaMetadata.artist?.let { o.put("country", it.toString()) }
        // carried only when the queued row had them
        itemExtras?.getString(RadioService.EXTRA_SP)?.let { o.put("sp", it) }
        itemExtras?.getString(RadioService.EXTRA_CH)?.let { o.put("ch", it) }
        // ICY title suppressed while blank or just echoing the sub-line
        val icy = md.subtitle?.toString()?.takeIf { it.isNotBlank() && it != sub }
        icy?.let { o.put("title", it) }
        return o
    }

    private companion object { const val TAG = "GRBridge" }
}
