/*
 * Tests the path from page messages through MainActivity's bridge to the player, and the state
 * snapshots sent back to the page. Host.open gives the activity the Page object, which records
 * every reply: page.got holds them in order and page.last the newest. send turns pairs into one
 * JSON message. Each test plays a list of rows built by row, then drives pause, resume and skip,
 * waiting each time on the reported state and key.
 */
package dev.branenex.globalradio.auto

import dev.branenex.globalradio.App
import dev.branenex.globalradio.stubs.Host
import dev.branenex.globalradio.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page drives the player through MainActivity's bridge, as the site does. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var activity: MainActivity
    /**
     * The same Page is given to Host.open and to every send, so all replies collect in it.
     */
    private val page = Host.Page()

    @Before
    fun start() {
        Host.startService()
        activity = Host.open(page)
    }

    @After
    fun stop() = Host.stopService()

    private fun send(vararg pairs: Pair<String, Any>) = Host.send(activity, page, JSONObject(mapOf(*pairs)).toString())

    /**
     * Each row's key is cc:id, its stream points at hash on stations.example and its country is cc
     * in upper case; sub defaults to empty.
     */
    private fun row(cc: String, id: String, name: String, hash: String, sub: String = "") = JSONObject()
        .put("key", "$cc:$id").put("name", name).put("stream", "https://stations.example/s/$hash")
        .put("sub", sub).put("country", cc.uppercase()).put("sp", "sp-$id").put("ch", "ch-$id")

    /**
     * at indexes the rows as sent, before any are dropped; sid and self go with the request.
     */
    private fun play(at: Int, vararg rows: JSONObject) =
        send("t" to "play", "at" to at, "sid" to "page-sid", "self" to true, "rows" to JSONArray(rows.toList()))

    /**
     * With key null, any station in the given state matches.
     */
    private fun awaitState(state: String, key: String? = null) =
        Host.until("$state $key") { page.last.optString("state") == state && (key == null || page.last.optString("key") == key) }

    @Test
    fun playTransportAndState() {
        // The http row is dropped, yet at = 1 still lands on Alfama, the row at that index as
        // sent.
        play(1,
            row("pt", "bad", "Insecure", "h-alfama").put("stream", "http://stations.example/s/h-alfama"),
            row("pt", "alfama", "Rádio Alfama", "h-alfama", sub = "Lisboa"),
            row("fr", "cafe-jazz", "Café Jazz Paris", "h-cafe"),
        )
        awaitState("playing", "pt:alfama")
        // A loading snapshot for Alfama came before the playing one.
        assertTrue(page.got.any { it.optString("state") == "loading" && it.optString("key") == "pt:alfama" })
        Host.until("the ICY title") { page.last.has("title") }
        val s = page.last
        // The snapshot carries the row's fields and the stream's ICY title, and reconnecting is
        // false while playing.
        assertEquals(
            listOf("Rádio Alfama", "Lisboa", "PT", "sp-alfama", "ch-alfama", "Amália Rodrigues - Barco Negro", false),
            listOf(s["name"], s["sub"], s["country"], s["sp"], s["ch"], s["title"], s["reconnecting"]),
        )
        send("t" to "pause")
        awaitState("paused", "pt:alfama")
        send("t" to "resume")
        awaitState("playing", "pt:alfama")
        // dir 1 moves to the next item and -1 to the previous one.
        send("t" to "skip", "dir" to 1)
        awaitState("playing", "fr:cafe-jazz")
        send("t" to "skip", "dir" to -1)
        awaitState("playing", "pt:alfama")
        // An unchanged snapshot is never sent twice in a row.
        page.got.zipWithNext().forEach { (a, b) -> assertNotEquals(a.toString(), b.toString()) }

        // The heard station is the newest recent, and Recent shows in the browse tree.
        assertEquals("pt" to "alfama", Recents(App.get()).list().first())
        val browser = Host.browser()
        // Once a station has been heard, recent is appended as the root's last child.
        assertEquals("recent", Host.await(browser.getChildren("root", 0, 10, null)).value!!.last().mediaId)
        assertEquals("station/pt/alfama", Host.await(browser.getChildren("recent", 0, 10, null)).value!!.first().mediaId)
        // The ICY title is the current item's subtitle for every controller too.
        assertEquals("Amália Rodrigues - Barco Negro", browser.currentMediaItem!!.mediaMetadata.subtitle)
        // Released here because @After only stops the service.
        browser.release()
    }

    @Test
    fun listRowsAreFilteredAndTheStartMapped() {
        // at = 3 with row 1 dropped (no "cc:id" key) and row 2 dropped (no name) starts at the second item.
        play(3,
            row("pt", "alfama", "Rádio Alfama", "h-alfama"),
            row("pt", "x", "No key", "h-alfama").put("key", "alfama"),
            row("pt", "y", " ", "h-alfama"),
            row("br", "bossa", "Bossa FM", "h-bossa"),
        )
        awaitState("playing", "br:bossa")
        // Skipping back reaches Alfama directly, so the dropped rows leave no gap in the queue.
        send("t" to "skip", "dir" to -1)
        awaitState("playing", "pt:alfama")
        send("t" to "pause")
        awaitState("paused")
        // A request whose start row was dropped fails whole: nothing new plays.
        play(1, row("pt", "alfama", "Rádio Alfama", "h-alfama"), row("fr", "cafe", "Café", "h-cafe").put("key", ":cafe"))
        // After a second the state and key are still those of the paused Alfama.
        Host.pass(1000)
        assertEquals("paused", page.last.getString("state"))
        assertEquals("pt:alfama", page.last.getString("key"))
    }

    @Test
    fun unusableIcyTitlesAreDropped() {
        // Each stream sends a title the app must drop; the trailing notes name the kind.
        play(0,
            row("br", "sp-jazz", "SP Jazz", "h-spjazz"), // "unknown"
            row("de", "koln", "Köln", "h-koln"), // markup
            row("de", "beat", "Beat", "h-beat"), // "-"
            row("xx", "empty", "Empty", "h-empty"),
            row("xx", "long", "Long", "h-long"), // over 200 characters
        )
        for (key in listOf("br:sp-jazz", "de:koln", "de:beat", "xx:empty", "xx:long")) {
            awaitState("playing", key)
            // Two seconds of playing give the title time to arrive before checking it is absent.
            Host.pass(2000)
            assertFalse(key, page.last.has("title"))
            send("t" to "skip", "dir" to 1)
        }
    }
}
