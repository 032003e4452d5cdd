/*
 * Shows the site in a WebView and links the page to RadioService's media session while the
 * activity is started. onCreate builds the views in code, registers bridge as the listener for the
 * page's messages where the WebView supports web message listeners, and loads SITE. A main-frame
 * load error swaps the WebView for the offline panel, whose retry button hides the panel and loads
 * the site again. onStart asks for a MediaController for RadioService, marked as the page's
 * controller by a connection hint, and attaches it to bridge once connected; onStop detaches
 * bridge and releases the connection, so each start connects afresh.
 */
package dev.branenex.globalradio.ui

import android.app.Activity
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.common.util.concurrent.ListenableFuture
import dev.branenex.globalradio.R
import dev.branenex.globalradio.auto.RadioService

/**
 * The app's one screen: the site in a WebView, talking to [RadioService] through [Bridge].
 * Views are built in code; when the page can't load, an offline panel with a retry stands in.
 */
class MainActivity : Activity() {

    /** The page's channel; the WebView hands it the page's messages. */
    lateinit var bridge: Bridge
        private set
    private lateinit var web: WebView
    private lateinit var offline: View
    /**
     * Held from onStart to onStop so onStop can release the connection whether or not it has
     * finished connecting; null while the activity is stopped.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before anything else because the message listener below and the controller
        // callbacks in onStart both use it; being lateinit, reading it before onCreate throws.
        bridge = Bridge(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only the page itself failing counts; a broken image or embed does not.
                if (request.isForMainFrame) showOffline(true)
            }
        }
        // Without WEB_MESSAGE_LISTENER the site still loads, but no JS object named GR is
        // injected, so the page's messages never reach bridge; where it is supported, only pages
        // whose origin matches SITE get the object.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "GR", setOf(SITE), bridge)
        }
        offline = offlinePanel()
        // The panel is added after the WebView, so when visible it is drawn above it in the
        // FrameLayout.
        setContentView(FrameLayout(this).apply {
            addView(web)
            addView(offline)
        })
        // Starts with the panel hidden; only a main-frame error in onReceivedError shows it.
        showOffline(false)
        web.loadUrl(SITE)
    }

    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, RadioService::class.java))
        val future = MediaController.Builder(this, token)
            .setConnectionHints(Bundle().apply { putBoolean(RadioService.HINT_PAGE, true) })
            .setListener(bridge.controllerListener)
            .buildAsync()
        controllerFuture = future
        // The callback runs on the main executor, the same thread as onStop, so attach cannot
        // interleave with detach.
        future.addListener({
            // A future released before it connected has no controller to attach.
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller.addListener(bridge.playerListener)
            bridge.attach(controller)
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        // Detaches before releasing, so the bridge stops using the controller before releaseFuture
        // disconnects it.
        bridge.detach()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /** Paints the window and the system bars with [bg] (the site's colour when null). */
    fun applyTheme(bg: Int?, dark: Boolean) {
        val color = bg ?: getColor(R.color.site_bg)
        window.setBackgroundDrawable(ColorDrawable(color))
        window.statusBarColor = color
        window.navigationBarColor = color
        // A light bar appearance means dark icons, so dark = true clears both flags and gives
        // light icons on the dark colour.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    private fun showOffline(on: Boolean) {
        offline.visibility = if (on) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out under the panel while it is
        // covered.
        web.visibility = if (on) View.INVISIBLE else View.VISIBLE
    }

    private fun offlinePanel(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(getColor(R.color.paper))
        // 24 dp in pixels: at density 2.0 that is 48 px, used all round, and the body text takes
        // half of it above and the whole of it below.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(TextView(context).apply {
            setText(R.string.offline_title)
            textSize = 22f
            setTextColor(getColor(R.color.ink))
        })
        addView(TextView(context).apply {
            setText(R.string.offline_body)
            gravity = Gravity.CENTER
            setPadding(0, pad / 2, 0, pad)
            setTextColor(getColor(R.color.ink))
        })
        addView(Button(context).apply {
            setText(R.string.offline_retry)
            setTextColor(getColor(R.color.paper))
            setBackgroundColor(getColor(R.color.orange))
            // Hides the panel before reloading, so a second failure can show it again through
            // onReceivedError.
            setOnClickListener {
                showOffline(false)
                web.loadUrl(SITE)
            }
        })
    }

    private companion object {
        /** The site, at the catalogue's origin. */
        const val SITE = "https://globalradio.app"
    }
}
