/*
 * The README's start command: starts the app as Android would, under Robolectric, against the
 * stand-ins of Stubs, and prints what it shows.
 */
package dev.branenex.globalradio.stubs

import android.webkit.WebView
import dev.branenex.globalradio.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Host.startService()
        val page = Host.Page()
        val activity = Host.open(page)
        println("app: ${Host.app.getString(R.string.app_name)}")
        val web = Host.views(activity.window.decorView).filterIsInstance<WebView>().single()
        println("page: ${shadowOf(web).lastLoadedUrl}")
        println("state: ${page.last}")
        val browser = Host.browser()
        val root = Host.await(browser.getLibraryRoot(null)).value!!
        println("root: ${root.mediaMetadata.title}")
        for (item in Host.await(browser.getChildren(root.mediaId, 0, 20, null)).value!!) {
            println("  ${item.mediaId}: ${item.mediaMetadata.title}" + (item.mediaMetadata.subtitle?.let { " ($it)" } ?: ""))
        }
        browser.release()
    }
}
