/*
 * Robolectric tests that the application starts as Android would start it, and that Parsers reads
 * the JSON files under stubs/site. The first test checks that the running application is an App
 * and is the instance App.get() returns, then starts the service through Host and browses the
 * library root and its children. The second test reads the files straight from disk and checks
 * which rows each parser keeps, which it drops and in what order they come. The @After hook stops
 * the service after each test.
 */
package dev.branenex.globalradio

import dev.branenex.globalradio.data.Parsers
import dev.branenex.globalradio.stubs.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun stop() = Host.stopService()

    @Test
    fun startsAsAndroidStartsIt() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, App.get())
        Host.startService()
        val browser = Host.browser()
        // A failed LibraryResult has a null value, so the !! fails the test on an error result
        // instead of comparing against null.
        assertEquals("root", Host.await(browser.getLibraryRoot(null)).value!!.mediaId)
        val children = Host.await(browser.getChildren("root", 0, 10, null)).value!!
        assertEquals(listOf("spin", "genres", "countries"), children.map { it.mediaId })
    }

    @Test
    fun parsersDropBrokenRowsAndOrderCountries() {
        // The path is relative to the working directory the tests run in.
        fun site(path: String) = File("stubs/site/$path").readText()
        val index = Parsers.index(site("search/index.json"))
        // plain-http has no https stream and no-title no title: both are gone, with their haystacks.
        assertEquals(8, index.stations.size)
        assertEquals(10, index.declared)
        assertTrue(index.stations.none { it.id == "plain-http" || it.id == "no-title" })
        val antena = index.stations.indexOfFirst { it.id == "antena-fado" }
        assertEquals("antena fado porto portugal", index.haystacks[antena])
        val alfama = index.stations.first { it.id == "alfama" }
        assertEquals("https://stations.example/s/h-alfama", alfama.stream)
        // Name, country code and page flag of one kept row; antena-fado, checked below, has no
        // page.
        assertEquals(listOf("Rádio Alfama", "pt", true), listOf(alfama.name, alfama.cc, alfama.hasPage))
        assertEquals("https://stations.example/s/h-antena", index.stations[antena].stream)
        assertEquals(false, index.stations[antena].hasPage)

        // By count, then by name; a country without a name is skipped.
        val countries = Parsers.countries(site("search/countries-en.json"))
        assertEquals(listOf("de", "br", "pt", "fr"), countries.map { it.cc })
        // The top country by count also carries its aliases and a flag.
        assertEquals(listOf("deutschland", "allemagne"), countries[0].aliases)
        assertEquals("🇩🇪", countries[0].flag)

        assertEquals(listOf("sp-jazz", "cafe-jazz", "bossa"), Parsers.queueRows(site("genre/jazz.json")).map { it.id })
        val spin = Parsers.spinFile(site("spin.json"))
        // Depth, country count and number of stations read from the spin file.
        assertEquals(listOf(1, 4, 4), listOf(spin.depth, spin.countries, spin.stations.size))
        assertEquals(listOf("jazz", "fado", "news"), Parsers.dial(site("dial.json")).map { it.slug })
    }
}
