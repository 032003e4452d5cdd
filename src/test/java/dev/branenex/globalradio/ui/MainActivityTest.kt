/*
 * Drives MainActivity through Host against the stub servers. A fake page (Host.Page) exchanges
 * JSON messages with the activity's bridge. The test follows the page's hello and state reply,
 * then theme messages that recolour the system bars. Last come WebView errors, which show the
 * offline panel, and its retry button, which hides the panel and reloads the site.
 */
package dev.branenex.globalradio.ui

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.widget.Button
import android.widget.TextView
import androidx.core.view.WindowCompat
import dev.branenex.globalradio.R
import dev.branenex.globalradio.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Destroys the RadioService that Host.startService created, releasing its session and player
     * before the next test.
     */
    @After
    fun stop() = Host.stopService()

    /**
     * Only isForMainFrame varies between the two error calls below. The URL and the other fields
     * are fixed.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://globalradio.app")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageBridgeThemeAndOffline() {
        // The service's binder is registered before the activity starts. Host.open then resends
        // hello until the page has received an answer.
        Host.startService()
        val page = Host.Page()
        val activity = Host.open(page)
        val views = Host.views(activity.window.decorView)
        val web = views.filterIsInstance<WebView>().single()
        assertEquals("https://globalradio.app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // The page's hello is answered with a state through its reply proxy.
        assertEquals("state", page.last.getString("t"))
        assertEquals("idle", page.last.getString("state"))

        // The controller is read once, and its light-bars flag is checked after each theme
        // message.
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // With dark set to true, the status bars must not use the light appearance.
        Host.send(activity, page, """{"t":"theme","bg":"#123456","dark":true}""")
        assertEquals(Color.parseColor("#123456"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#123456"), activity.window.navigationBarColor)
        assertFalse(bars.isAppearanceLightStatusBars)
        // A colour that cannot be parsed falls back to R.color.site_bg. With dark set to false,
        // the status bars switch to the light appearance.
        Host.send(activity, page, """{"t":"theme","bg":"not a colour","dark":false}""")
        assertEquals(activity.getColor(R.color.site_bg), activity.window.statusBarColor)
        assertTrue(bars.isAppearanceLightStatusBars)

        // A failing subframe changes nothing; the page itself failing shows the offline panel.
        val title = views.filterIsInstance<TextView>().first { it.text == activity.getString(R.string.offline_title) }
        // The panel is found as the parent of its title view, which the views list reaches through
        // the decor view.
        val panel = title.parent as View
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(web, request(false), error)
        assertEquals(View.GONE, panel.visibility)
        client.onReceivedError(web, request(true), error)
        assertEquals(View.VISIBLE, panel.visibility)
        // The WebView becomes INVISIBLE rather than GONE while the panel shows.
        assertEquals(View.INVISIBLE, web.visibility)
        assertTrue(views.any { it is TextView && it.text == activity.getString(R.string.offline_body) })

        // Loading another URL first means the check below can only pass if the retry loaded the
        // site again.
        web.loadUrl("about:blank")
        // Using single also asserts that exactly one retry button carries that text.
        views.filterIsInstance<Button>().single { it.text == activity.getString(R.string.offline_retry) }.performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("https://globalradio.app", shadowOf(web).lastLoadedUrl)
    }
}
