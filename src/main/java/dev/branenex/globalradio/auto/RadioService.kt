package dev.branenex.globalradio.auto

import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture

import dev.branenex.globalradio.App
import dev.branenex.globalradio.R
import dev.branenex.globalradio.data.Catalogue
import dev.branenex.globalradio.data.Station
import dev.branenex.globalradio.data.StreamUrl
import dev.branenex.globalradio.ui.MainActivity

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors

import kotlin.math.min
import kotlin.random.Random

import org.json.JSONException
import org.json.JSONObject

/**
 * The audio side of the app as a [MediaLibraryService]: one [ExoPlayer], the browse
 * [Tree] for Android Auto and other controllers, and the recovery logic around it.
 *
 *  - **Reconnect** ([reconnect]/[scheduleReconnect]): a station that was heard and
 *    drops is re-dialled with backoff ([RECONNECT_BACKOFF_MS]) until
 *    [RECONNECT_FOR_MS] has passed, then playback stops with an error.
 *  - **Walk** ([walkOn]): a station that never played is skipped to the next queue
 *    entry, at most [MAX_WALK] times in a row.
 *  - **Stall watchdog** ([stallCheck]): buffering longer than
 *    [STALL_BEFORE_HEARD_MS]/[STALL_AFTER_HEARD_MS] is treated like an error.
 *  - **Connectivity watch** ([networkWatch]): the network coming back skips the backoff.
 *  - **Commander** ([commander]): which surface steered playback, for the analytics label.
 *
 * Connection state is published as session extras ([EXTRA_RECONNECTING]/[EXTRA_FAILED]).
 * The app's own page can hand over a whole list with [CMD_PLAY_LIST].
 */
class RadioService : MediaLibraryService() {

    private val io = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2))
    private val main = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private lateinit var recents: Recents
    private lateinit var tree: Tree
    private lateinit var stats: Analytics
    private lateinit var connectivity: ConnectivityManager

    // ---- reconnect + walk state --------------------------------------------------------
    private var heardCurrent = false
    private var consecutiveFailures = 0
    private var bufferingSince = 0L

    /** Error code of the last failure, sent with audio_fail. */
    private var lastErrorCode = ""

    /**
     * The current play: its sid, the label `path` of what steered here ("(app)" or
     * "(app:<from>)"), and its listening totals. `walking` marks transitions the app
     * made itself while skipping a failed station.
     */
    private var play: Play? = null

    private var lastEndSentAt = 0L
    private var walking = false
    private var commander = "page" // which surface last steered playback

    /** Last random start index picked by [randomStart]. */
    private var lastRandomStart = -1

    /** When playback last went quiet (paused or suppressed); 0 = not quiet. */
    private var quietSince = 0L

    // ---- connection survival -----------------------------------------------------------
    /** When the current drop began; 0 = the connection is up. */
    private var reconnectSince = 0L
    private var reconnectAttempt = 0
    private var reconnecting = false
    private var failed = false
    private val reconnectNow = Runnable { reconnect("backoff") }
    private val stallCheck = object : Runnable {
        override fun run() {
            // Reschedules itself before any early return, so the watchdog keeps ticking every
            // STALL_CHECK_MS for the whole service life. With a 5 s tick, a stall is acted on up
            // to 5 s after the limit is crossed.
            main.postDelayed(this, STALL_CHECK_MS)
            val since = bufferingSince
            if (since == 0L || !player.playWhenReady) return
            val waited = SystemClock.elapsedRealtime() - since
            val limit = if (heardCurrent) STALL_AFTER_HEARD_MS else STALL_BEFORE_HEARD_MS
            if (waited < limit) return
            Log.w(TAG, """{"event":"stall","waitedMs":$waited,"heard":$heardCurrent}""")
            // Clearing the start time makes one buffering episode trigger at most once; the next
            // trigger needs a fresh switch into STATE_BUFFERING.
            bufferingSince = 0L
            lastErrorCode = "STALL"
            if (heardCurrent) reconnect("stall") else walkOn("stall")
        }
    }
    private val networkWatch = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Re-dial now instead of waiting out the backoff, unless the user paused meanwhile.
            main.post {
                if (reconnectSince != 0L && player.playWhenReady) {
                    Log.i(TAG, """{"event":"network_back","attempt":$reconnectAttempt}""")
                    // Drops the pending backoff re-dial so the station is not dialled twice.
                    main.removeCallbacks(reconnectNow)
                    reconnect("network")
                }
            }
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        val app = application as App
        recents = Recents(this)
        stats = Analytics(this, app.http.client, userAgent())
        tree = Tree(app.catalogue, recents)

        val upstream = OkHttpDataSource.Factory(app.http.client)
            .setUserAgent(userAgent())
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, upstream)))
            // Let the player handle audio focus (calls, assistants).
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true /* handleAudioFocus */,
            )
            // Pause when headphones are unplugged.
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // keep the network up while the screen is off
            .build()
        player.addListener(PlayerWatch())
        main.postDelayed(stallCheck, STALL_CHECK_MS)
        main.postDelayed(statsTick, STATS_TICK_MS)
        connectivity = getSystemService(ConnectivityManager::class.java)
        // If registration fails, recovery falls back to the backoff timer alone.
        runCatching { connectivity.registerDefaultNetworkCallback(networkWatch) }

        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(openApp)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiped from recents: keep running only while something is playing.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Sends the last session_end while the player and stats are still alive. Removing
        // callbacks then stops the watchdog and stats loops.
        closePlay("destroy")
        main.removeCallbacksAndMessages(null)
        runCatching { connectivity.unregisterNetworkCallback(networkWatch) }
        session.release()
        player.release()
        io.shutdown()
        super.onDestroy()
    }

    private fun userAgent(): String {
        // A missing versionName becomes "0".
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "0"
        return "GlobalRadio-Android/$version (+https://stations.example)"
    }

    /**
     * Which surface asked for the current item. Controllers that set [HINT_PAGE] are
     * the page; everything else is labelled by package.
     */
    private fun fromOf(controller: MediaSession.ControllerInfo): String {
        // The page hint wins over the package name.
        if (controller.connectionHints.getBoolean(HINT_PAGE, false)) return "page"
        return fromOf(controller.packageName)
    }

    private fun fromOf(pkg: String): String = when {
        pkg == packageName                                   -> "button"  // the app itself
        pkg == "com.google.android.projection.gearhead"      -> "car"     // Android Auto
        pkg.startsWith("com.android.car.") ||
        pkg.startsWith("com.google.android.car.")            -> "automotive"
        pkg == "com.android.systemui"                        -> "system"  // media keys via framework
        pkg == "com.google.android.googlequicksearchbox"     -> "voice"   // google assistant
        else                                                 -> pkg
    }

    // ---- listening analytics -----------------------------------------------------------

    /** Begin a play: mint a sid and remember who steered ([commander]) for the label. */
    private fun openPlay(item: MediaItem, reason: Int) {
        // Ends the previous play and sends its session_end before the new sid is minted.
        closePlay("next") // close the previous play, if any
        val xs = item.mediaMetadata.extras
        val cc = xs?.getString(EXTRA_CC).orEmpty()
        val id = xs?.getString(EXTRA_ID).orEmpty()
        // Falls back to "cc:id" built from the extras, then to the media id, when no key extra was
        // set.
        val key = xs?.getString(EXTRA_KEY) ?: if (cc.isNotEmpty() && id.isNotEmpty()) "$cc:$id" else item.mediaId
        // Plays from the page carry their own sid; others use the app session.
        val sid = xs?.getString(EXTRA_SID)?.takeIf { it.isNotEmpty() }
        val from = when {
            // AUTO transitions (the player moving on by itself) count as a walk, like the
            // service's own skips.
            walking || reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "walk"
            else -> commander
        }
        walking = false
        val started = Play(
            sid = sid ?: stats.appSession(),
            key = key,
            name = item.mediaMetadata.title?.toString().orEmpty(),
            cc = cc,
            path = if (from != "page" && (from != "walk" || sid == null)) "(app:$from)" else "(app)",
            startedAt = SystemClock.elapsedRealtime(),
        )
        play = started
        // Plays neither started from the page nor walked to log their own play_intent.
        if (from != "page" && from != "walk") {
            stats.event(started.sid, "play_intent", started.path, key, started.name, cc,
                null, JSONObject().put("from", from))
        }
        Log.i(TAG, """{"event":"play_open","key":${key.quote()},"from":"$from","sid":"${started.sid.take(8)}"}""")
    }

    /** Close the current play once. [why] "pause" keeps it open (a resume continues). */
    private fun closePlay(why: String) {
        val p = play ?: return
        // Folds the running interval into the totals first, so sendEnd below sees no in-flight
        // time.
        if (p.playingSince != 0L) {
            val now = SystemClock.elapsedRealtime()
            p.heardMs += now - p.playingSince
            listenedMs[p.sid] = (listenedMs[p.sid] ?: 0L) + (now - p.playingSince)
            p.playingSince = 0L
        }
        sendEnd(p.sid)
        stats.flush()
        // A pause leaves the play open, so the listen milestones and the sid carry on after a
        // resume.
        if (why != "pause") play = null
    }

    /** Send session_end with the sid's total listened seconds, including any in-flight interval. */
    private fun sendEnd(sid: String) {
        val p = play
        val inFlight = if (p != null && p.sid == sid && p.playingSince != 0L)
            SystemClock.elapsedRealtime() - p.playingSince else 0L
        // Whole seconds, rounded down. For example, 95_400 ms stored plus 4_700 ms in flight gives
        // 100_100 ms, sent as 100.
        val sec = ((listenedMs[sid] ?: 0L) + inFlight) / 1000
        // Restarts the SESSION_END_EVERY_MS clock that statsTick checks.
        lastEndSentAt = SystemClock.elapsedRealtime()
        stats.event(sid, "session_end", p?.path ?: "(app)", n = sec, s = JSONObject().put("from", "app"))
    }

    /** Transport started carrying sound: log audio_start once, restart the interval. */
    private fun soundStarted() {
        val p = play ?: return
        val now = SystemClock.elapsedRealtime()
        if (!p.heard) {
            p.heard = true
            stats.event(p.sid, "audio_start", p.path, p.key, p.name, p.cc, now - p.startedAt)
        }
        if (p.playingSince == 0L) p.playingSince = now
        stats.heardSound(p.sid)
    }

    /** Audio stopped (pause/stop/end). Fold the interval into the sid's running total. */
    private fun soundStopped(why: String) {
        val p = play ?: return
        if (p.playingSince == 0L) return
        val now = SystemClock.elapsedRealtime()
        p.heardMs += now - p.playingSince
        listenedMs[p.sid] = (listenedMs[p.sid] ?: 0L) + (now - p.playingSince)
        p.playingSince = 0L
        Log.i(TAG, """{"event":"sound_stopped","why":"$why","heardMs":${p.heardMs}}""")
        // The total lives per sid in listenedMs, so a later session_end for the same sid keeps
        // counting from here.
        sendEnd(p.sid) // pause closes the cycle; the sid's listen total survives in listenedMs
        stats.flush()
    }

    /** sid → total milliseconds heard this service life, for session_end. */
    private val listenedMs = HashMap<String, Long>()

    /** Logs listen milestones, keeps the session alive and sends periodic session_end. */
    private val statsTick = object : Runnable {
        override fun run() {
            main.postDelayed(this, STATS_TICK_MS)
            val p = play ?: return
            val now = SystemClock.elapsedRealtime()
            val heardSec = ((p.heardMs + (if (p.playingSince != 0L) now - p.playingSince else 0L)) / 1000).toInt()
            for (mark in LISTEN_MARKS) {
                // add() returns false for milestones already logged. At heardSec 65 the play logs
                // 10, 30 and 60 once each, even when several are crossed in one tick.
                if (heardSec >= mark && p.marks.add(mark)) {
                    stats.event(p.sid, "listen", p.path, p.key, p.name, p.cc, mark.toLong())
                }
            }
            if (p.playingSince != 0L) stats.heardSound(p.sid)
            // Sent only while sound is playing and at least 60 s after the last session_end. With
            // a 10 s tick, the gap falls between 60 and 70 s.
            if (p.playingSince != 0L && now - lastEndSentAt >= SESSION_END_EVERY_MS) sendEnd(p.sid)
            stats.flush()
        }
    }

    /**
     * Dial the current item again — same URL, never walking the queue. After
     * [RECONNECT_FOR_MS] of trying, stop and report an error to controllers.
     */
    private fun reconnect(why: String) {
        if (player.mediaItemCount == 0) return
        val now = SystemClock.elapsedRealtime()
        if (reconnectSince == 0L) reconnectSince = now
        val waited = now - reconnectSince
        val attempt = reconnectAttempt
        // The limit is measured from the first drop (reconnectSince), not from each attempt. The
        // whole run of re-dials is capped at RECONNECT_FOR_MS, 5 minutes.
        if (waited > RECONNECT_FOR_MS) {
            Log.w(TAG, """{"event":"reconnect_gave_up","afterMs":$waited,"attempts":$attempt}""")
            play?.let { stats.event(it.sid, "reconnect_fail", it.path, it.key, it.name, it.cc, now - reconnectSince) }
            endReconnect()
            player.stop()
            setFailed(true)
            runCatching { session.sendError(SessionError(SessionError.ERROR_IO, getString(R.string.play_error, currentName()))) }
            return
        }
        reconnectAttempt++
        Log.i(TAG, """{"event":"reconnect","why":"$why","attempt":$reconnectAttempt,"station":${currentName().quote()}}""")
        setReconnecting(true)
        // stop() then prepare() re-opens the same item from scratch instead of resuming the broken
        // connection. The queue position never moves here.
        player.stop()
        player.prepare()
        player.play()
    }

    /** Re-dial after the backoff for the current attempt. */
    private fun scheduleReconnect() {
        // The attempt number is clamped to the last index. Attempts 0..4 wait 1, 2, 4, 7 and 10 s,
        // and every later attempt waits 10 s again.
        val delay = RECONNECT_BACKOFF_MS[min(reconnectAttempt, RECONNECT_BACKOFF_MS.lastIndex)]
        if (reconnectSince == 0L) reconnectSince = SystemClock.elapsedRealtime()
        setReconnecting(true)
        // Removing first keeps at most one re-dial pending, however many errors arrive in a row.
        main.removeCallbacks(reconnectNow)
        main.postDelayed(reconnectNow, delay)
        Log.i(TAG, """{"event":"reconnect_scheduled","inMs":$delay,"attempt":${reconnectAttempt + 1}}""")
    }

    private fun endReconnect() {
        main.removeCallbacks(reconnectNow)
        // Extras are published only when a drop was actually in progress.
        if (reconnectSince != 0L) setReconnecting(false)
        reconnectSince = 0L
        reconnectAttempt = 0
    }

    /** Publish the reconnecting/failed flags to controllers as session extras. */
    private fun setReconnecting(on: Boolean) {
        reconnecting = on
        // Starting a reconnect clears the failed flag, so controllers never see both set.
        if (on) failed = false
        publishFlags()
    }

    private fun setFailed(on: Boolean) {
        failed = on
        publishFlags()
    }

    private fun publishFlags() {
        runCatching {
            session.setSessionExtras(Bundle().apply {
                putBoolean(EXTRA_RECONNECTING, reconnecting)
                putBoolean(EXTRA_FAILED, failed)
            })
        }
    }

    // ---- station walk ------------------------------------------------------------------

    /**
     * Skip this station for the next one in the queue, at most [MAX_WALK] times in a
     * row; past that, stop and send an error controllers can show or speak.
     */
    private fun walkOn(why: String) {
        val name = currentName()
        consecutiveFailures++
        Log.w(TAG, """{"event":"walk","why":"$why","station":${name.quote()},"walk":$consecutiveFailures}""")
        play?.let {
            stats.event(it.sid, "audio_fail", it.path, it.key, it.name, it.cc,
                SystemClock.elapsedRealtime() - it.startedAt,
                JSONObject().put("why", why).put("code", lastErrorCode))
        }
        if (consecutiveFailures <= MAX_WALK && player.hasNextMediaItem()) {
            // The flag labels just the transition this seek reports through onMediaItemTransition
            // and openPlay, which clears it; inside a listener dispatch that report comes only
            // after this returns. Any later transition falls back to commander.
            walking = true
            player.seekToNextMediaItem()
            // A failed player is left idle, so the next item has to be prepared before play() has
            // any effect.
            player.prepare()
            player.play()
        } else {
            Log.w(TAG, """{"event":"walk_stopped","after":$consecutiveFailures,"station":${name.quote()}}""")
            player.stop()
            setFailed(true)
            runCatching { session.sendError(SessionError(SessionError.ERROR_IO, getString(R.string.play_error, name))) }
            consecutiveFailures = 0
        }
    }

    private fun currentName(): String = player.currentMediaItem?.mediaMetadata?.title?.toString() ?: "this station"

    // ---- the page's "play this list" -----------------------------------------------------

    private fun playList(args: Bundle): ListenableFuture<SessionResult> {
        val future = SettableFuture.create<SessionResult>()
        // The list is built on the io pool; all player calls and the future's result happen back
        // on the main thread.
        io.execute {
            val built = runCatching { buildList(args) }
                .onFailure { Log.w(TAG, """{"event":"play_list_failed","error":${it.toString().quote()}}""") }
                .getOrNull()
            main.post {
                if (built == null) {
                    // Both bad arguments and an exception in buildList end up here as BAD_VALUE.
                    future.set(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
                    return@post
                }
                // A fresh list from the page starts the walk count over.
                consecutiveFailures = 0
                player.setMediaItems(built.first, built.second, C.TIME_UNSET)
                player.prepare()
                player.play()
                future.set(SessionResult(SessionResult.RESULT_SUCCESS))
            }
        }
        return future
    }

    private fun buildList(args: Bundle): Pair<List<MediaItem>, Int>? {
        val keys = args.getStringArray(ARG_KEYS).orEmpty()
        val names = args.getStringArray(ARG_NAMES).orEmpty()
        val streams = args.getStringArray(ARG_STREAMS).orEmpty()
        val subs = args.getStringArray(ARG_SUBS).orEmpty()
        val countries = args.getStringArray(ARG_COUNTRIES).orEmpty()
        val sps = args.getStringArray(ARG_SPS).orEmpty()
        val chs = args.getStringArray(ARG_CHS).orEmpty()
        val started = args.getInt(ARG_AT, 0)
        // The page's own session for this click — listens aggregate under it.
        val sid = args.getString(ARG_SID).orEmpty()
        stats.self = args.getBoolean(ARG_SELF, false)
        // Only keys, names and streams must line up. The optional arrays are read with getOrNull,
        // so shorter ones just leave fields unset.
        val rows = minOf(keys.size, names.size, streams.size)
        val items = ArrayList<MediaItem>(rows)
        var startIndex = -1
        for (i in 0 until rows) {
            // Only https streams with a "cc:id" key and a name are playable.
            if (!streams[i].startsWith("https://")) continue
            val key = keys[i]
            val colon = key.indexOf(':')
            // A colon at index 0 or no colon at all rejects the row, so cc is never empty; id may
            // be.
            if (colon <= 0 || names[i].isBlank()) continue
            // The requested row maps to its index in the filtered list. With at = 3 and row 1
            // skipped, playback starts at item 2.
            if (i == started) startIndex = items.size
            val cc = key.substring(0, colon)
            val id = key.substring(colon + 1)
            val subtitle = subs.getOrNull(i)?.takeIf { it.isNotBlank() }
            val sp = sps.getOrNull(i)?.takeIf { it.isNotBlank() }
            val slug = runCatching { App.get().catalogue.country(cc)?.slug }.getOrNull()
            items += MediaItem.Builder()
                .setMediaId("web/$i/${key}")
                .setUri(streams[i])
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(names[i])
                        // artist = country, subtitle = the station's label
                        .setArtist(countries.getOrNull(i)?.takeIf { it.isNotBlank() })
                        .setSubtitle(subtitle)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .setExtras(Bundle().apply {
                            putString(EXTRA_CC, cc)
                            putString(EXTRA_ID, id)
                            putString(EXTRA_KEY, key)
                            if (sid.isNotEmpty()) putString(EXTRA_SID, sid)
                            if (subtitle != null) putString(EXTRA_SUB, subtitle)
                            if (sp != null) putString(EXTRA_SP, sp)
                            chs.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { putString(EXTRA_CH, it) }
                        })
                        .apply { if (slug != null) setArtworkUri(Uri.parse(StreamUrl.countryArt(slug))) }
                        .build()
                )
                .build()
        }
        Log.i(TAG, """{"event":"play_list","rows":$rows,"playable":${items.size},"at":$started,"start":$startIndex}""")
        // If the requested row itself was filtered out, the whole request fails rather than
        // starting elsewhere.
        return if (items.isEmpty() || startIndex < 0) null else items to startIndex
    }

    // ---- search, queues and ICY titles ---------------------------------------------------

    /** Turn a free-text query into the id of the best catalogue hit, or null. */
    @Throws(IOException::class, JSONException::class)
    private fun searchToId(query: String?): String? {
        val q = query?.trim().orEmpty()
        if (q.isEmpty()) return null
        val id = when (val hit = App.get().catalogue.search(q, 1).firstOrNull()) {
            is Catalogue.Hit.GenreHit -> Ids.genre(hit.genre.slug)
            is Catalogue.Hit.CountryHit -> Ids.country(hit.country.cc)
            is Catalogue.Hit.StationHit -> Ids.station(hit.station.cc, hit.station.id)
            null -> null
        }
        Log.i(TAG, """{"event":"play_from_search","query":${q.quote()},"hit":${(id ?: "").quote()}}""")
        return id
    }

    /** The tree's item for [s] as entry [index] of a queue, with the station extras filled in. */
    @Throws(IOException::class, JSONException::class)
    private fun itemFor(s: Station, queueId: String, index: Int): MediaItem {
        val item = tree.stationItem(s, App.get().catalogue.country(s.cc), Ids.queueItem(queueId, index))
        // Copies the extras into a new Bundle, so the tree's own item is not changed.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle())
        extras.putString(EXTRA_CC, s.cc)
        extras.putString(EXTRA_ID, s.id)
        extras.putString(EXTRA_KEY, "${s.cc}:${s.id}")
        item.mediaMetadata.subtitle?.let { extras.putString(EXTRA_SUB, it.toString()) }
        val metadata = item.mediaMetadata.buildUpon().setExtras(extras).build()
        return item.buildUpon().setMediaMetadata(metadata).build()
    }

    /** A random start index into a queue of [size] entries. */
    private fun randomStart(mediaId: String, size: Int): Int {
        // A queue of 0 or 1 entries always starts at 0, and nothing is logged.
        if (size <= 1) return 0
        val index = Random.nextInt(size)
        lastRandomStart = index
        Log.i(TAG, """{"event":"queue_start","for":"$mediaId","index":$index,"of":$size}""")
        return index
    }

    /** A usable ICY song title, or null for empty, overlong, markup or placeholder values. */
    private fun songTitle(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s.length > MAX_ICY) return null
        if (s.startsWith("<") || s.contains("<?") || s.contains("</") ||
            s.equals("null", ignoreCase = true) || s == "-" || s == "unknown") return null
        return s
    }

    // ---- session callback ----------------------------------------------------------------

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            // Only the app itself may hand over a list.
            if (controller.packageName == packageName) {
                // The play-list command is offered only to the app's own package; onCustomCommand
                // checks the package again.
                commands.add(SessionCommand(CMD_PLAY_LIST, Bundle.EMPTY))
            }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            if (customCommand.customAction == CMD_PLAY_LIST && controller.packageName == packageName) {
                commander = "page"
                return playList(args)
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            isForPlayback: Boolean,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            io.submit(Callable<MediaSession.MediaItemsWithStartPosition> {
                main.post { commander = "resume" }
                // Throwing fails the resumption future when there is nothing to resume.
                val (cc, id) = recents.list().firstOrNull()
                    ?: throw UnsupportedOperationException("nothing played yet")
                // The start picker always answers 0, so resumption never starts at a random entry.
                val resolved = tree.resolvePlayable(Ids.station(cc, id)) { 0 }
                    ?: throw UnsupportedOperationException("last station $cc/$id is no longer in the catalogue")
                Log.i(TAG, """{"event":"resumption","station":"$cc/$id","forPlayback":$isForPlayback}""")
                val items = resolved.stations.mapIndexed { i, st -> itemFor(st, resolved.queueId, i) }
                MediaSession.MediaItemsWithStartPosition(items, resolved.startIndex, C.TIME_UNSET)
            })

        @Deprecated("Media3 keeps it for exactly this: seeing which controller asked")
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // Remember who skipped, for the next play's label.
            when (playerCommand) {
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_MEDIA_ITEM -> commander = fromOf(controller)
            }
            // Remembering the controller never changes the answer; the default decision is
            // returned.
            return super.onPlayerCommandRequest(session, controller, playerCommand)
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(tree.rootItem(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            io.submit(Callable<LibraryResult<ImmutableList<MediaItem>>> {
                val list = try {
                    tree.children(parentId)
                } catch (e: Exception) {
                    Log.w(TAG, """{"event":"children_failed","parent":"$parentId","error":${e.toString().quote()}}""")
                    null
                } ?: return@Callable LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                // Page and pageSize give a window. Page 2 of size 20 covers items 40..59, and a
                // page past the end is empty.
                val from = page * pageSize
                LibraryResult.ofItemList(
                    ImmutableList.copyOf(
                        if (from >= list.size) emptyList() else list.subList(from, min(list.size, from + pageSize))
                    ),
                    params,
                )
            })

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            io.submit(Callable<LibraryResult<MediaItem>> {
                val item = try {
                    tree.item(mediaId)
                } catch (e: Exception) {
                    null
                } ?: return@Callable LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                LibraryResult.ofItem(item, null)
            })

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> =
            io.submit(Callable<LibraryResult<Void>> {
                val n = try {
                    tree.search(query).size
                } catch (e: Exception) {
                    0
                }
                Log.i(TAG, """{"event":"search","q":${query.quote()},"n":$n}""")
                // Results are counted here, and the items themselves are fetched again through
                // onGetSearchResult.
                session.notifySearchResultChanged(browser, query, n, params)
                LibraryResult.ofVoid()
            })

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            io.submit(Callable<LibraryResult<ImmutableList<MediaItem>>> {
                val list = try {
                    tree.search(query)
                } catch (e: Exception) {
                    emptyList()
                }
                val from = page * pageSize
                LibraryResult.ofItemList(
                    ImmutableList.copyOf(
                        if (from >= list.size) emptyList() else list.subList(from, min(list.size, from + pageSize))
                    ),
                    params,
                )
            })

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            io.submit(Callable<MutableList<MediaItem>> {
                // Items from browsing carry only an id; resolve them to playable items.
                mediaItems.mapNotNull { item ->
                    if (item.localConfiguration == null) tree.item(item.mediaId) else item
                }.toMutableList()
            })

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            io.submit(Callable<MediaSession.MediaItemsWithStartPosition> {
                val from = fromOf(controller)
                // The label is set on the main thread, where openPlay reads it.
                main.post { commander = from }
                val first = mediaItems.firstOrNull()
                    ?: return@Callable MediaSession.MediaItemsWithStartPosition(emptyList(), 0, C.TIME_UNSET)
                // No id means a voice request: resolve its search query instead.
                val mediaId = first.mediaId.takeIf { it.isNotEmpty() && it != MediaItem.DEFAULT_MEDIA_ID }
                    ?: searchToId(first.requestMetadata.searchQuery)
                    ?: return@Callable MediaSession.MediaItemsWithStartPosition(emptyList(), 0, C.TIME_UNSET)
                // A random start picked inside the queue becomes resolved.startIndex; randomStart
                // logs only queues of two or more.
                val resolved = tree.resolvePlayable(mediaId) { size -> randomStart(mediaId, size) }
                    ?: return@Callable MediaSession.MediaItemsWithStartPosition(emptyList(), 0, C.TIME_UNSET)
                val items = resolved.stations.mapIndexed { i, st -> itemFor(st, resolved.queueId, i) }
                Log.i(TAG, """{"event":"queue","id":"${resolved.queueId}","n":${items.size},"start":${resolved.startIndex}}""")
                MediaSession.MediaItemsWithStartPosition(items, resolved.startIndex, C.TIME_UNSET)
            })
    }

    /** One play of one station, from transition to the next transition. */
    private class Play(
        val sid: String,
        val key: String,
        val name: String,
        val cc: String,
        val path: String,
        val startedAt: Long,
    ) {
        var heard = false
        var heardMs = 0L

        /** When this play last started carrying sound; 0 = not playing. */
        var playingSince = 0L

        /** Listen milestones already logged for this play. */
        val marks = HashSet<Int>()
    }

    // ---- player events -------------------------------------------------------------------

    private inner class PlayerWatch : Player.Listener {

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val item = mediaItem ?: return
            val mediaId = item.mediaId
            Log.i(TAG, """{"event":"transition","mediaId":"$mediaId","reason":$reason}""")
            openPlay(item, reason)
            // Reset after openPlay, so the new item starts counted as never heard.
            heardCurrent = false
            // Ending the reconnect state here cancels any backoff re-dial still pending for the
            // previous item.
            endReconnect()
            if (failed) setFailed(false)
            // A seek on a stopped player leaves it idle; prepare it for the new item.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && player.playbackState == Player.STATE_IDLE) {
                Log.i(TAG, """{"event":"reprepare_after_seek","mediaId":"$mediaId"}""")
                player.prepare()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) {
                // Stopped with playWhenReady still true means buffering, suppression or an error
                // rather than a user pause.
                soundStopped(if (player.playWhenReady) "interrupted" else "pause")
                return
            }
            // Any real sound resets the walk counter, so MAX_WALK limits only failures in a row.
            consecutiveFailures = 0
            // The reconnect event needs reconnectSince and reconnectAttempt, so it must be logged
            // before endReconnect() below resets them.
            if (reconnectSince != 0L) {
                val waited = SystemClock.elapsedRealtime() - reconnectSince
                Log.i(TAG, """{"event":"reconnected","attempts":$reconnectAttempt,"afterMs":$waited}""")
                play?.let {
                    stats.event(it.sid, "reconnect", it.path, it.key, it.name, it.cc, waited,
                        JSONObject().put("attempts", reconnectAttempt))
                }
            }
            soundStarted()
            endReconnect()
            if (!heardCurrent) {
                Log.i(TAG, """{"event":"heard","station":${currentName().quote()}}""")
            }
            heardCurrent = true
            quietSince = 0L
            val current = player.currentMediaItem ?: return
            val xs = current.mediaMetadata.extras
            val cc = xs?.getString(EXTRA_CC)
            val id = xs?.getString(EXTRA_ID)
            if (cc != null && id != null) {
                recents.add(cc, id)
                return
            }
            val parsed = Ids.parse(current.mediaId)
            if (parsed is Ids.Parsed.OneStation) {
                recents.add(parsed.cc, parsed.id)
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            // Every entry into BUFFERING restarts the stall clock, and every other state clears
            // it.
            bufferingSince = if (state == Player.STATE_BUFFERING) SystemClock.elapsedRealtime() else 0L
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady && failed) setFailed(false)
            if (!playWhenReady) {
                quietSince = SystemClock.elapsedRealtime()
                // A user pause cancels the pending re-dial; onPlayerError also ignores errors
                // while paused.
                main.removeCallbacks(reconnectNow)
                return
            }
            rejoinIfStale("resume")
        }

        override fun onPlaybackSuppressionReasonChanged(reason: Int) {
            if (reason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                if (quietSince == 0L) quietSince = SystemClock.elapsedRealtime()
                return
            }
            rejoinIfStale("focus_back")
        }

        /** After [QUIET_REJOIN_MS] or more of quiet, re-open the stream to rejoin it live. */
        private fun rejoinIfStale(why: String) {
            val since = quietSince
            // The quiet mark is used up on every call, even when no rejoin happens, so one quiet
            // period rejoins at most once.
            quietSince = 0L
            if (since == 0L || player.mediaItemCount == 0) return
            val quiet = SystemClock.elapsedRealtime() - since
            // An idle player is skipped because it gets prepared anyway; under 30 s of quiet, the
            // buffered position is kept.
            if (quiet < QUIET_REJOIN_MS || player.playbackState == Player.STATE_IDLE) return
            Log.i(TAG, """{"event":"rejoin_live","why":"$why","quietMs":$quiet}""")
            // Posted so the re-open runs after the current listener dispatch. playWhenReady is
            // left as is, so playback resumes at the live edge.
            main.post {
                player.stop()
                player.prepare()
            }
        }

        override fun onMetadata(metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                if (entry !is IcyInfo) continue
                // Only the first usable ICY title in a metadata batch is shown.
                val title = songTitle(entry.title) ?: continue
                Log.i(TAG, """{"event":"icy","title":${title.quote()}}""")
                // Show the song as the current item's subtitle.
                val current = player.currentMediaItem ?: return
                val updated = current.mediaMetadata.buildUpon().setSubtitle(title).build()
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    current.buildUpon().setMediaMetadata(updated).build(),
                )
                return
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Stored so a later walk's audio_fail, or a stall, reports the code.
            lastErrorCode = error.errorCodeName
            val cause = error.cause?.toString() ?: ""
            Log.w(TAG, """{"event":"play_error","station":${currentName().quote()},"code":"${error.errorCodeName}","heard":$heardCurrent,"cause":${cause.quote()}}""")
            // Errors while paused are left alone. Recovery starts only when the user wants sound.
            if (!player.playWhenReady) return
            // A station that was heard gets the same URL re-dialled with backoff. One that never
            // played is skipped.
            if (heardCurrent) scheduleReconnect() else walkOn("error")
        }
    }

    companion object {
        const val ARG_AT = "at"
        const val ARG_CHS = "chs"
        const val ARG_COUNTRIES = "countries"
        const val ARG_KEYS = "keys"
        const val ARG_NAMES = "names"
        const val ARG_SELF = "self"
        const val ARG_SID = "sid"
        const val ARG_SPS = "sps"
        const val ARG_STREAMS = "streams"
        const val ARG_SUBS = "subs"
        const val CMD_PLAY_LIST = "dev.branenex.globalradio.PLAY_LIST"
        const val CMD_TEST_QUEUE = "dev.branenex.globalradio.TEST_QUEUE"
        const val EXTRA_CC = "gr.cc"
        const val EXTRA_CH = "gr.ch"
        const val EXTRA_FAILED = "gr.failed"
        const val EXTRA_ID = "gr.id"
        const val EXTRA_KEY = "gr.key"
        const val EXTRA_RECONNECTING = "gr.reconnecting"
        const val EXTRA_SID = "gr.sid"
        const val EXTRA_SP = "gr.sp"
        const val EXTRA_SUB = "gr.sub"
        const val HINT_PAGE = "gr.page"
        const val TAG = "GRService"

        /** Longest ICY title shown. */
        const val MAX_ICY = 200

        /** Buffering this long counts as a stall, after / before the station was heard. */
        const val STALL_AFTER_HEARD_MS = 20_000L
        const val STALL_BEFORE_HEARD_MS = 15_000L
        const val STALL_CHECK_MS = 5_000L
        const val STATS_TICK_MS = 10_000L

        /** Quiet this long before resuming re-joins the live stream. */
        const val QUIET_REJOIN_MS = 30_000L
        const val SESSION_END_EVERY_MS = 60_000L

        /** How long to keep re-dialling a dropped station before giving up. */
        const val RECONNECT_FOR_MS = 5 * 60_000L

        /** Consecutive failed stations before giving up on the queue. */
        const val MAX_WALK = 3

        /** Listen milestones in seconds, each logged once per play. */
        val LISTEN_MARKS = intArrayOf(10, 30, 60, 300)

        /** Waits before each re-dial of a station that was heard; the last value repeats. */
        val RECONNECT_BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 7_000, 10_000)

        /** A quoted JSON string, good enough for the values this file logs. */
        private fun String.quote() = """"${replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")}""""
    }
}
