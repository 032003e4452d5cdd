/*
 * The host's part, which Android does on a device and Robolectric does here: it binds RadioService
 * for the controllers, hands the page's messages to the activity's Bridge as the WebView would,
 * and lets time pass on the main looper while the player's own threads work.
 */
package dev.branenex.globalradio.stubs

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import dev.branenex.globalradio.App
import dev.branenex.globalradio.auto.RadioService
import dev.branenex.globalradio.ui.MainActivity
import java.time.Duration
import java.util.concurrent.Future
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    private var service: ServiceController<RadioService>? = null

    /** Creates RadioService as Android would and registers its binder for its component. */
    fun startService() {
        Stubs.start()
        val created = Robolectric.buildService(RadioService::class.java).create()
        service = created
        val binder = created.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), binder,
        )
    }

    /** Destroys the service, which releases its session and player, as Android does at the end. */
    fun stopService() {
        service?.destroy()
        service = null
    }

    /** A media3 browser on the service, as Android Auto or another controller connects. */
    fun browser(listener: MediaBrowser.Listener = object : MediaBrowser.Listener {}): MediaBrowser =
        await(
            MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, RadioService::class.java)))
                .setListener(listener).buildAsync(),
        )

    /** The page's side of the channel: what the bridge posts to it, oldest first. */
    class Page : JavaScriptReplyProxy() {
        val got = ArrayList<JSONObject>()
        override fun postMessage(message: String) { got += JSONObject(message) }
        override fun postMessage(arrayBuffer: ByteArray) = Unit
        val last: JSONObject get() = got.last()
    }

    /** Starts MainActivity as Android does and waits until it answers [page]'s hello. */
    fun open(page: Page): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("the page's state") {
            send(activity, page, """{"t":"hello"}""")
            page.got.isNotEmpty()
        }
        return activity
    }

    /** Hands [json] from the page's main frame to [activity]'s bridge, as the WebView does. */
    fun send(activity: MainActivity, page: Page, json: String) =
        activity.bridge.onPostMessage(
            WebView(activity), WebMessageCompat(json), Uri.parse("https://globalradio.app"), true, page,
        )

    /** Lets [ms] of the app's time pass quickly, in [stepMs] steps. */
    fun pass(ms: Long, stepMs: Long = 10) {
        val end = SystemClock.uptimeMillis() + ms
        until("$ms ms to pass", stepMs = stepMs, paceMs = 1) { SystemClock.uptimeMillis() >= end }
    }

    /**
     * Lets time pass until [done], failing after [limitMs] of real time. Each [stepMs] of the app's
     * time takes [paceMs] of real time: at the default pace a stream's bytes arrive before the app's
     * clock runs out on them; a wait for the app's own timers may go faster.
     */
    fun until(what: String, limitMs: Long = 30_000, stepMs: Long = 10, paceMs: Long = stepMs, done: () -> Boolean) {
        val end = System.currentTimeMillis() + limitMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(paceMs)
        }
    }

    /** Every view under [v], [v] first. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun <T> await(future: Future<T>): T {
        until("a result") { future.isDone }
        return future.get()
    }
}
