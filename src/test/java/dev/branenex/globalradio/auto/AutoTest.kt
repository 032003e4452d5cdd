/*
 * Tests the media library that RadioService serves to controllers: the browse tree, item lookup,
 * search, playback started from an id or a voice query, the start index chosen for each kind of
 * id, Ids parsing, and resuming the last recent station. @Before starts the service and connects a
 * MediaBrowser, and @After releases both. The helpers wait on each browser future through
 * Host.await. Some tests skip the session and call Catalogue, Tree or Ids directly.
 */
package dev.branenex.globalradio.auto

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import dev.branenex.globalradio.App
import dev.branenex.globalradio.data.Catalogue
import dev.branenex.globalradio.data.Catalogue.Hit
import dev.branenex.globalradio.data.Http
import dev.branenex.globalradio.stubs.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoTest {
    private lateinit var browser: MediaBrowser

    @Before
    fun start() {
        Host.startService()
        browser = Host.browser()
    }

    @After
    fun stop() {
        browser.release()
        Host.stopService()
    }

    private fun children(id: String, page: Int = 0, size: Int = 50) = Host.await(browser.getChildren(id, page, size, null))
    private fun ids(id: String, page: Int = 0, size: Int = 50) = children(id, page, size).value!!.map { it.mediaId }
    /**
     * Null when the lookup fails, since a failed LibraryResult has no value.
     */
    private fun titleOf(id: String) = Host.await(browser.getItem(id)).value?.mediaMetadata?.title?.toString()

    @Test
    fun browseTheTree() {
        val root = children("root").value!!
        // recent is not a root child while nothing has been heard; PageTest shows it appended once
        // a station has played.
        assertEquals(listOf("spin", "genres", "countries"), root.map { it.mediaId })
        // The spin folder's subtitle counts the countries it draws from.
        assertEquals("1 from each of 4 countries", root[0].mediaMetadata.subtitle)
        assertEquals(listOf("genre/jazz", "genre/fado", "genre/news"), ids("genres"))
        assertEquals(listOf("country/de", "country/br", "country/pt", "country/fr"), ids("countries"))
        assertEquals("🇩🇪 Germany", children("countries").value!![0].mediaMetadata.title)
        // A country's children are queue items of that country's queue, numbered from 0, so Berlin
        // Beat is the third at index 2.
        assertEquals(listOf("q/country:de/0", "q/country:de/1", "q/country:de/2"), ids("country/de"))
        assertEquals("Berlin Beat", children("country/de").value!![2].mediaMetadata.title)
        assertEquals(listOf("q/genre:jazz/0", "q/genre:jazz/1", "q/genre:jazz/2"), ids("genre/jazz"))
        assertEquals(4, ids("spin").size)
        // Paging: page 1 of 3 holds the fourth country; a page past the end is empty.
        assertEquals(listOf("country/fr"), ids("countries", 1, 3))
        assertEquals(emptyList<String>(), ids("countries", 2, 3))
        assertTrue(ids("recent").isEmpty())
        // An unknown id, an unknown country and an empty genre slug each give
        // RESULT_ERROR_BAD_VALUE; the id is the assertion message.
        for (bad in listOf("nope", "country/zz", "genre/")) {
            assertEquals(bad, LibraryResult.RESULT_ERROR_BAD_VALUE, children(bad).resultCode)
        }
    }

    @Test
    fun dialFromTheOriginElseTheBundledAsset() {
        val app = App.get()
        assertEquals(listOf("jazz", "fado", "news"), app.catalogue.dial().map { it.slug })
        assertEquals("url", app.catalogue.dialSource)
        // A Catalogue with its own cache directory, pointed at a path that yields no dial, falls
        // back to the dial bundled in assets, which has a different order.
        val nowhere = Catalogue(Http(File(app.cacheDir, "other"), "test"), app.assets, "https://globalradio.app/gone")
        assertEquals(listOf("jazz", "news", "classical", "rock", "fado"), nowhere.dial().map { it.slug })
        assertEquals("asset", nowhere.dialSource)
    }

    @Test
    fun lookUpEveryKindOfId() {
        assertEquals("Global Radio", titleOf("root"))
        assertEquals("Spin the globe", titleOf("spin"))
        assertEquals("Genres", titleOf("genres"))
        assertEquals("Countries", titleOf("countries"))
        assertEquals("Recent", titleOf("recent"))
        assertEquals("Fado", titleOf("genre/fado"))
        assertEquals("🇧🇷 Brazil", titleOf("country/br"))
        assertEquals("Café Jazz Paris", titleOf("station/fr/cafe-jazz"))
        assertEquals("Bossa FM", titleOf("q/genre:jazz/2"))
        // Unknown prefix, unknown station, an index past the spin's four items, and a genre that
        // is not in the dial.
        for (bad in listOf("bogus", "station/fr/nope", "q/spin/99", "genre/blues")) {
            assertEquals(bad, LibraryResult.RESULT_ERROR_BAD_VALUE, Host.await(browser.getItem(bad)).resultCode)
        }
    }

    @Test
    fun searchFromAController() {
        // search only starts the query; the hits are read with getSearchResult for the same query,
        // the genre first and then the stations.
        Host.await(browser.search("JAZZ", null))
        val hits = Host.await(browser.getSearchResult("JAZZ", 0, 10, null)).value!!.map { it.mediaId }
        assertEquals(listOf("genre/jazz", "station/br/sp-jazz", "station/fr/cafe-jazz"), hits)
        // A blank query is accepted but finds nothing.
        Host.await(browser.search("   ", null))
        assertTrue(Host.await(browser.getSearchResult("   ", 0, 10, null)).value!!.isEmpty())
    }

    @Test
    fun searchRanksAndFolds() {
        val catalogue = App.get().catalogue
        // Turns each Hit into a readable id, so the order of the hit kinds can be compared.
        fun ids(q: String, limit: Int = 20) = catalogue.search(q, limit).map {
            when (it) {
                is Hit.GenreHit -> "genre/${it.genre.slug}"
                is Hit.CountryHit -> "country/${it.country.cc}"
                is Hit.StationHit -> "station/${it.station.id}"
            }
        }
        // Accents and case fold away in the query and the names alike.
        assertEquals(listOf("station/cafe-jazz"), ids("  CAFÉ "))
        assertEquals(ids("sao paulo"), ids("São Paulo"))
        // An exact country (by alias) comes before the stations whose haystack names it.
        assertEquals(listOf("country/br", "station/sp-jazz", "station/bossa"), ids("brasil"))
        // A station hit by its name comes first and is not listed again for its haystack.
        assertEquals(listOf("country/pt", "station/alfama", "station/antena-fado"), ids("portugal"))
        assertEquals(listOf("genre/fado", "station/antena-fado", "station/alfama"), ids("fado"))
        // limit caps the number of hits returned.
        assertEquals(2, ids("a", 2).size)
        assertTrue(ids("").isEmpty())
    }

    private fun playFromController(item: MediaItem): MediaItem {
        browser.setMediaItem(item)
        browser.prepare()
        browser.play()
        // Polls until the session reports playing, then returns the item the service chose, which
        // need not be the one passed in.
        Host.until("playing") { browser.isPlaying }
        return browser.currentMediaItem!!
    }

    @Test
    fun playFromAController() {
        // A country id plays its queue from the first item; Brazil's queue holds two stations.
        assertEquals("q/country:br/0", playFromController(MediaItem.Builder().setMediaId("country/br").build()).mediaId)
        assertEquals(2, browser.mediaItemCount)
        // A station id plays inside its country's queue, at its own index.
        assertEquals("q/country:de/2", playFromController(MediaItem.Builder().setMediaId("station/de/berlin-beat").build()).mediaId)
        assertEquals("q/spin/3", playFromController(MediaItem.Builder().setMediaId("q/spin/3").build()).mediaId)
        val genre = playFromController(MediaItem.Builder().setMediaId("genre/jazz").build())
        // A genre starts at a random index in its queue of three.
        assertTrue(genre.mediaId.matches(Regex("q/genre:jazz/[0-2]")))
        assertEquals(3, browser.mediaItemCount)
        // An item with no id is a voice request: its query's best hit plays, inside its queue.
        val voice = MediaItem.Builder()
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery("bossa fm").build()).build()
        // Bossa FM is Brazil's second station, so it plays at index 1 of Brazil's queue.
        assertEquals("q/country:br/1", playFromController(voice).mediaId)
        assertEquals("Bossa FM", browser.mediaMetadata.title)
    }

    @Test
    fun randomStartsForSpinAndGenres() {
        val tree = Tree(App.get().catalogue, Recents(App.get()))
        // The lambda picks the start from the queue size; size - 1 starts the four-station spin on
        // its last item.
        val spin = tree.resolvePlayable("spin") { size -> size - 1 }!!
        assertEquals(listOf("spin", "3", "4"), listOf(spin.queueId, "${spin.startIndex}", "${spin.stations.size}"))
        assertEquals(2, tree.resolvePlayable("genre/jazz") { it - 1 }!!.startIndex)
        // Countries always start at 0 and station ids at their own index, so the lambda is not
        // called; error() would fail the test if it were.
        assertEquals(0, tree.resolvePlayable("country/pt") { error("no random start for a country") }!!.startIndex)
        assertEquals(1, tree.resolvePlayable("station/pt/antena-fado") { error("none") }!!.startIndex)
        // Folders, unknown stations, out-of-range queue items, unknown countries and malformed ids
        // resolve to nothing playable.
        for (none in listOf("root", "genres", "recent", "station/pt/nope", "q/spin/4", "country/zz", "genre/news/x")) {
            assertNull(none, tree.resolvePlayable(none) { 0 })
        }
    }

    @Test
    fun idsParseOnlyTheirOwnShapes() {
        // Each builder's output parses back to the matching Parsed case.
        assertEquals(Ids.Parsed.OneGenre("jazz"), Ids.parse(Ids.genre("jazz")))
        assertEquals(Ids.Parsed.OneStation("pt", "alfama"), Ids.parse(Ids.station("pt", "alfama")))
        assertEquals(Ids.Parsed.QueueItem("genre:jazz", 3), Ids.parse(Ids.queueItem(Ids.genreQueue("jazz"), 3)))
        assertEquals(Ids.Parsed.Spin, Ids.parse("spin"))
        // Null, empty ids, wrong part counts, negative or non-numeric indexes, empty queue names
        // and unknown prefixes all parse to null.
        for (bad in listOf(null, "", "genre/", "station/pt", "station/pt/a/b", "q/spin/-1", "q/spin/x", "q//1", "album/1")) {
            assertNull(bad, Ids.parse(bad))
        }
        assertEquals("jazz", Ids.genreOfQueue("genre:jazz"))
        assertNull(Ids.genreOfQueue("country:de"))
        assertEquals("de", Ids.countryOfQueue("country:de"))
        // A prefix with nothing after it gives null, not an empty string.
        assertNull(Ids.countryOfQueue("country:"))
    }

    @Test
    fun resumeTheLastStationInItsCountry() {
        // With no recents and no items, play does nothing: half a second later the queue is still
        // empty.
        browser.play()
        Host.pass(500)
        assertEquals(0, browser.mediaItemCount)
        // Once berlin-beat is recorded as recent, play with nothing loaded resumes it inside
        // Germany's three-station queue at index 2.
        Recents(App.get()).add("de", "berlin-beat")
        browser.play()
        Host.until("resumed") { browser.isPlaying }
        assertEquals(3, browser.mediaItemCount)
        assertEquals("q/country:de/2", browser.currentMediaItem!!.mediaId)
    }
}
