/*
 * The README's start command: starts the app as Android would, under Robolectric, against the
 * stand-ins of Stubs, and prints what it shows.
 */
package dev.branenex.globalradio.stubs

import dev.branenex.globalradio.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Host.startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("app: ${Host.app.getString(dev.branenex.globalradio.R.string.app_name)}")
        println("page: ${shadowOf(activity.findViewById<android.view.View>(android.R.id.content).let { findWeb(it) }).lastLoadedUrl}")
        val page = Host.Page()
        Host.until("the page's state") {
            Host.send(activity, page, """{"t":"hello"}""")
            page.got.isNotEmpty()
        }
        println("state: ${page.last}")
        val browser = Host.browser()
        val root = Host.await(browser.getLibraryRoot(null)).value!!
        println("root: ${root.mediaMetadata.title}")
        for (item in Host.await(browser.getChildren(root.mediaId, 0, 20, null)).value!!) {
            println("  ${item.mediaId}: ${item.mediaMetadata.title}" + (item.mediaMetadata.subtitle?.let { " ($it)" } ?: ""))
        }
        browser.release()
    }

    private fun findWeb(v: android.view.View): android.webkit.WebView? = when (v) {
        is android.webkit.WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }
}
