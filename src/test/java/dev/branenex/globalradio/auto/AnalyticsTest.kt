/*
 * Tests Analytics' batching: rows queued by event are sent on flush as one batch per session id,
 * and the rows of a failed send go back into the queue, which is capped at MAX_QUEUE. The first
 * test counts the batches that reach Stubs' endpoint. The second uses an OkHttp client whose
 * interceptor blocks on a latch and then throws, so newer rows are queued while the flushed ones
 * are still in flight.
 */
package dev.branenex.globalradio.auto

import dev.branenex.globalradio.App
import dev.branenex.globalradio.stubs.Host
import dev.branenex.globalradio.stubs.Stubs
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Test
    fun oneBatchPerSessionId() {
        Stubs.start()
        Stubs.batches.clear()
        val app = App.get()
        val stats = Analytics(app, app.http.client, "test")
        stats.self = true
        stats.event("a", "audio_start", "(app)", "pt:alfama", n = 5)
        stats.event("b", "listen", "(app:car)", n = 10)
        stats.event("a", "session_end", "(app)", n = 7)
        // An event with an empty session id: only batches for a and b are expected, and neither
        // holds this row.
        stats.event("", "no_sid", "(app)")
        stats.flush()
        // Sending happens off the calling thread, so the test polls until both batches have
        // arrived.
        Host.until("two batches") { Stubs.batches.size == 2 }
        val bySid = Stubs.batches.map { JSONObject(it) }.associateBy { it.getString("sid") }
        val a = bySid.getValue("a").getJSONArray("ev")
        assertEquals(1, bySid.getValue("a").getInt("self"))
        assertEquals(listOf("audio_start", "session_end"), (0 until a.length()).map { a.getJSONObject(it).getString("e") })
        // The sid is carried by the batch, not repeated on each of its rows.
        assertFalse(a.getJSONObject(0).has("sid"))
        assertEquals("pt:alfama", a.getJSONObject(0).getString("a"))
        assertEquals(1, bySid.getValue("b").getJSONArray("ev").length())
        assertTrue(stats.queue.isEmpty())
    }

    @Test
    fun failedRowsGoBackAndTheOldestGoPastTheCap() {
        val sending = CountDownLatch(1)
        // Every send waits for the latch and then fails with IOException, so the 80 flushed rows
        // are held in flight while the 150 newer ones are queued.
        val offline = OkHttpClient.Builder().addInterceptor { sending.await(); throw IOException("offline") }.build()
        val stats = Analytics(App.get(), offline, "test")
        repeat(80) { stats.event("old", "listen", "(app)", n = it.toLong()) }
        stats.flush()
        repeat(150) { stats.event("new", "listen", "(app)", n = 1000L + it) }
        sending.countDown()
        // 80 put back ahead of 150 newer rows: the 30 oldest go.
        Host.until("the rows back") { synchronized(stats) { stats.queue.size == Analytics.MAX_QUEUE } }
        // Reads under stats' monitor, as the wait above does, since the failed rows are put back
        // from the sending thread.
        synchronized(stats) {
            // 80 + 150 − 30 = 200 rows, so indexes 0 to 49 hold old rows 30 to 79 and index 50 is
            // the first new row, 1000.
            assertEquals(30L, stats.queue[0].getLong("n"))
            assertEquals(79L, stats.queue[49].getLong("n"))
            assertEquals(1000L, stats.queue[50].getLong("n"))
        }
    }
}
