/*
 * Tests how RadioService recovers from dropped, refused and stalled streams, and what it reports:
 * page snapshots, errors to controllers, JSON log lines under the GRService tag, and statistics
 * rows at Stubs' endpoint. Stubs.cut with a nonzero value and Stubs.stall with true break a stream
 * path; 0 or false restore it, and Stubs.hits counts the requests per path. Each test opens
 * MainActivity with a recording page and connects a MediaBrowser whose onError collects the error
 * messages. Plays start from the page with rows keyed xx:<hash>, except the last test, which plays
 * from the browser.
 */
package dev.branenex.globalradio.auto

import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionError
import dev.branenex.globalradio.stubs.Host
import dev.branenex.globalradio.stubs.Stubs
import dev.branenex.globalradio.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

/** Recovery and statistics, through RadioService's own player against the stand-in streams. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private lateinit var activity: MainActivity
    private val page = Host.Page()
    /**
     * Session error messages from the browser's listener, in the order they arrived.
     */
    private val errors = ArrayList<String>()
    private lateinit var browser: MediaBrowser

    @Before
    fun start() {
        Stubs.batches.clear()
        Host.startService()
        activity = Host.open(page)
        browser = Host.browser(object : MediaBrowser.Listener {
            override fun onError(controller: MediaController, sessionError: SessionError) {
                errors += sessionError.message
            }
        })
    }

    @After
    fun stop() {
        browser.release()
        Host.stopService()
    }

    /**
     * Each pair is name to hash; every request starts at index 0 and its rows have no sub or
     * country.
     */
    private fun play(vararg stations: Pair<String, String>) = Host.send(activity, page, JSONObject()
        .put("t", "play").put("at", 0).put("sid", "page-sid").put("self", true)
        .put("rows", JSONArray(stations.map { (name, hash) ->
            JSONObject().put("key", "xx:$hash").put("name", name).put("stream", "https://stations.example/s/$hash")
        })).toString())

    /** Waits for the page's [state]; [fast] for what only the app's own timers bring on. */
    private fun awaitState(state: String, key: String? = null, reconnecting: Boolean = false, fast: Boolean = false) =
        Host.until("$state $key", limitMs = 60_000, stepMs = if (fast) 100 else 10, paceMs = if (fast) 1 else 10) {
            // State, reconnecting and, when given, key must all match the newest snapshot;
            // reconnecting defaults to false, so a plain wait never stops on a reconnecting state.
            page.last.optString("state") == state && page.last.optBoolean("reconnecting") == reconnecting &&
                (key == null || page.last.optString("key") == key)
        }

    /** The service's logged events of one kind, oldest first. */
    private fun logged(event: String) = ShadowLog.getLogsForTag("GRService")
        .map { JSONObject(it.msg) }.filter { it.optString("event") == event }

    /** The statistics rows that reached the endpoint, with their batch's sid and self. */
    private fun sent(): List<JSONObject> = Stubs.batches.map { JSONObject(it) }.flatMap { batch ->
        val rows = batch.getJSONArray("ev")
        (0 until rows.length()).map { rows.getJSONObject(it).put("sid", batch["sid"]).put("self", batch["self"]) }
    }

    @Test
    fun reconnectWithBackoffThenGiveUp() {
        play("Alfama" to "h-alfama")
        awaitState("playing", "xx:h-alfama")
        // Cutting the stream while it plays puts the player into a reconnecting loading state.
        Stubs.cut("/s/h-alfama", 600_000)
        awaitState("loading", reconnecting = true, fast = true)
        Stubs.cut("/s/h-alfama", 0)
        awaitState("playing")
        // The reconnect row carries the page's sid, and self 1 for the page's self true.
        Host.until("the reconnect's row", stepMs = 100, paceMs = 1) {
            sent().any { it["e"] == "reconnect" && it["sid"] == "page-sid" && it["self"] == 1 }
        }

        Stubs.cut("/s/h-alfama", 600_000)
        val dropped = SystemClock.elapsedRealtime()
        awaitState("error", fast = true)
        // The service gives up only after RECONNECT_FOR_MS have passed since the second drop, and
        // reports a single error to controllers.
        assertTrue(SystemClock.elapsedRealtime() - dropped > RadioService.RECONNECT_FOR_MS)
        assertEquals(listOf("Couldn't play Alfama"), errors)
        // The waits step up to 10 s and stay there, the first of each drop 1 s again.
        val waits = logged("reconnect_scheduled").map { it.getLong("inMs") }
        // The first 1000 is the first drop's only wait; the rest belong to the second drop.
        assertEquals(listOf(1000L, 1000L, 2000L, 4000L, 7000L, 10000L, 10000L), waits.take(7))
        // From the sixth wait on, each stays at 10 s.
        assertTrue(waits.drop(5).all { it == 10_000L })
        Host.until("the reconnect_fail row", stepMs = 100, paceMs = 1) {
            // The give-up row's n is larger than RECONNECT_FOR_MS.
            sent().any { it["e"] == "reconnect_fail" && it.getLong("n") > RadioService.RECONNECT_FOR_MS }
        }
        // Restores the path before the test ends.
        Stubs.cut("/s/h-alfama", 0)
    }

    @Test
    fun networkBackRedialsAtOnce() {
        play("Café" to "h-cafe")
        awaitState("playing")
        Stubs.cut("/s/h-cafe", 600_000)
        awaitState("loading", reconnecting = true, fast = true)
        Host.pass(500) // into the backoff's wait
        Stubs.cut("/s/h-cafe", 0)
        // Requests to the stream before the network comes back.
        val before = Stubs.hits["/s/h-cafe"]!!
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Fires every registered network callback as if a network came up, then runs the main
        // looper so the service handles it.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        // With the clock standing still, only the network's return can dial the station again.
        val end = System.currentTimeMillis() + 10_000
        while (Stubs.hits["/s/h-cafe"] == before && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(Stubs.hits["/s/h-cafe"]!! > before)
        // The last redial names the network as its reason.
        assertEquals("network", logged("reconnect").last().getString("why"))
        awaitState("playing")

        // A pause during the drop holds: the network's return doesn't play again.
        Stubs.cut("/s/h-cafe", 600_000)
        awaitState("loading", reconnecting = true, fast = true)
        // Paused while the player is still reconnecting.
        Host.send(activity, page, """{"t":"pause"}""")
        Host.pass(500)
        val dials = logged("reconnect").size
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Host.pass(500)
        // No new redial was logged, and playWhenReady stays false.
        assertEquals(dials, logged("reconnect").size)
        assertTrue(!browser.playWhenReady)
        Stubs.cut("/s/h-cafe", 0)
        // Resuming after the stream is restored plays again.
        Host.send(activity, page, """{"t":"resume"}""")
        awaitState("playing")
    }

    @Test
    fun walkOnThreeRefusedStationsAtMost() {
        // Two refused streams ahead of Café: after each failure the player walks on to the next
        // row.
        play("Gone 1" to "x-1", "Gone 2" to "x-2", "Café" to "h-cafe")
        awaitState("playing", "xx:h-cafe")
        Host.until("two audio_fail rows") { sent().count { it["e"] == "audio_fail" && it["sid"] == "page-sid" } == 2 }
        // One open came from the page and two from the walk.
        assertEquals(listOf("page", "walk", "walk"), logged("play_open").map { it.getString("from") })

        val bossa = Stubs.hits["/s/h-bossa"]
        // Four refused rows: after the fourth the walk ends in an error, so Bossa, the fifth row,
        // is never requested.
        play("Gone 1" to "x-1", "Gone 2" to "x-2", "Gone 3" to "x-3", "Gone 4" to "x-4", "Bossa" to "h-bossa")
        awaitState("error", "xx:x-4", fast = true)
        assertEquals(listOf("Couldn't play Gone 4"), errors)
        assertEquals(bossa, Stubs.hits["/s/h-bossa"])
        // The walk counter logs 1 to 4 for those four rows.
        assertEquals(listOf(1, 2, 3, 4), logged("walk").takeLast(4).map { it.getInt("walk") })
    }

    @Test
    fun stallsCountAsFailures() {
        // Köln stalls from the start, so it is never heard.
        Stubs.stall("/s/h-koln", true)
        play("Köln" to "h-koln", "Bossa" to "h-bossa", "Beat" to "h-beat")
        Host.until("a stall", stepMs = 100, paceMs = 1) { logged("stall").isNotEmpty() }
        awaitState("playing", "xx:h-bossa")
        val before = logged("stall").single()
        // An unheard stall is detected after 15 to 20 s, and the player moves on to Bossa.
        assertEquals(false, before.getBoolean("heard"))
        assertTrue(before.getLong("waitedMs") in 15_000L..20_000L)
        Stubs.stall("/s/h-koln", false)

        // Bossa stalls after being heard: it reconnects in place instead of moving on, after 20 to
        // 25 s.
        Stubs.stall("/s/h-bossa", true)
        Host.until("a second stall", stepMs = 100, paceMs = 1) { logged("stall").size == 2 }
        awaitState("loading", "xx:h-bossa", reconnecting = true)
        val after = logged("stall").last()
        assertEquals(true, after.getBoolean("heard"))
        assertTrue(after.getLong("waitedMs") in 20_000L..25_000L)
        assertEquals("stall", logged("reconnect").last().getString("why"))
        Stubs.stall("/s/h-bossa", false)
        awaitState("playing", "xx:h-bossa")
    }

    @Test
    fun resumingAfterLongQuietRejoinsLive() {
        play("Beat" to "h-beat")
        awaitState("playing")
        fun pauseAndResume(quietMs: Long) {
            Host.send(activity, page, """{"t":"pause"}""")
            awaitState("paused")
            Host.pass(quietMs, 100)
            Host.send(activity, page, """{"t":"resume"}""")
            Host.pass(1_000)
        }
        pauseAndResume(5_000)
        // Five seconds of quiet resume the stream as it was, with no rejoin.
        assertTrue(logged("rejoin_live").isEmpty())
        val before = Stubs.hits["/s/h-beat"]!!
        // 31 s of quiet makes the service log rejoin_live with why resume and open the stream
        // again.
        pauseAndResume(31_000)
        val rejoin = logged("rejoin_live").single()
        assertEquals("resume", rejoin.getString("why"))
        assertTrue(rejoin.getLong("quietMs") >= RadioService.QUIET_REJOIN_MS)
        Host.until("the stream opened again") { Stubs.hits["/s/h-beat"]!! > before }
        awaitState("playing")
    }

    @Test
    fun listeningStatisticsReachTheEndpoint() {
        // Played from the browser rather than the page, so the rows carry self 0 and p
        // "(app:button)" under a single sid.
        browser.setMediaItem(MediaItem.Builder().setMediaId("station/br/bossa").build())
        browser.prepare()
        browser.play()
        Host.until("playing") { browser.isPlaying }
        // 75 s of playing yields listen rows with n 10, 30 and 60 before the pause.
        Host.pass(75_000, 100)
        browser.pause()
        Host.until("the pause's session_end") {
            // Skips to the listen row with n 60, then waits for a session_end after it.
            sent().dropWhile { it["e"] != "listen" || it["n"] != 60 }.any { it["e"] == "session_end" }
        }
        val rows = sent()
        val sid = rows.first()["sid"]
        assertTrue(rows.all { it["sid"] == sid && it["self"] == 0 && it["p"] == "(app:button)" })
        // session_end also goes out every minute of sound, between the others.
        assertEquals(listOf("play_intent", "audio_start", "listen", "listen", "listen"),
            rows.map { it["e"] }.filter { it != "session_end" })
        assertEquals(listOf(10L, 30L, 60L), rows.filter { it["e"] == "listen" }.map { it.getLong("n") })
        assertEquals("br:bossa", rows[0]["a"])
        val end = rows.last { it["e"] == "session_end" }
        // The last session_end's n is at least 75 and its s object names app as from.
        assertTrue(end.getLong("n") >= 75)
        assertEquals("app", end.getJSONObject("s").getString("from"))
    }
}
