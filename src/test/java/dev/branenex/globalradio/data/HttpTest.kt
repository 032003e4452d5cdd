/*
 * Checks that Http falls back to its last cached copy of a URL when the stub catalogue server
 * refuses that path, and that a URL never fetched before still fails. The cache lives under the
 * app's cacheDir, and the refusals come from Stubs.cut.
 */
package dev.branenex.globalradio.data

import dev.branenex.globalradio.App
import dev.branenex.globalradio.stubs.Stubs
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {

    @Test
    fun lastCachedCopyWhenTheNetworkFails() {
        Stubs.start()
        val http = Http(File(App.get().cacheDir, "test"), "test")
        val fado = "https://globalradio.app/genre/fado.json"
        val fresh = http.get(fado)
        assertEquals(Http.Source.NETWORK, fresh.source)
        try {
            // Stubs starts once per JVM, so these refusals outlast this test unless the finally
            // block lifts them. News is cut as well, so its request fails instead of being served.
            Stubs.cut("/genre/fado.json", 60_000)
            Stubs.cut("/genre/news.json", 60_000)
            val stale = http.get(fado)
            assertEquals(Http.Source.STALE, stale.source)
            assertEquals(fresh.text, stale.text)
            // With nothing cached, the failure stands.
            assertThrows(IOException::class.java) { http.get("https://globalradio.app/genre/news.json") }
        } finally {
            // A cut of 0 ms sets the refusal's end to the current time, so later requests pass at
            // once.
            Stubs.cut("/genre/fado.json", 0)
            Stubs.cut("/genre/news.json", 0)
        }
    }
}
