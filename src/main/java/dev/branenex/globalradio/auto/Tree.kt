/*
 * Builds the Android Auto browse tree as Media3 MediaItems, drawing on a Catalogue and a Recents
 * list. Each entry point first parses the incoming media id with Ids.parse and then branches on
 * the parsed kind. children lists a folder's contents and item rebuilds a single item.
 * resolvePlayable turns a playable id into a queue and a start index, and search maps catalogue
 * hits to items. Every item is built by stationItem or folder, and both attach content-style hints
 * in the metadata extras.
 */
package dev.branenex.globalradio.auto

import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import dev.branenex.globalradio.auto.Ids.Parsed
import dev.branenex.globalradio.data.Catalogue
import dev.branenex.globalradio.data.Catalogue.Hit
import dev.branenex.globalradio.data.Country
import dev.branenex.globalradio.data.Genre
import dev.branenex.globalradio.data.Station
import dev.branenex.globalradio.data.StreamUrl

/**
 * The Android Auto browse tree: genres, countries, recents, search and a
 * playable "Spin the globe" folder.
 */
class Tree(private val catalogue: Catalogue, private val recents: Recents) {

    fun rootItem(): MediaItem = folder(Ids.ROOT, "Global Radio")

    fun children(parentId: String): List<MediaItem>? =
        when (val p = Ids.parse(parentId)) {
            // An unparsable id returns null, meaning no such parent, whereas playable ids further
            // down return an empty list.
            null -> null
            Parsed.Root -> rootChildren()
            Parsed.Genres -> catalogue.dial().map { genreItem(it) }
            Parsed.Countries -> catalogue.countries().map { countryItem(it) }
            is Parsed.OneCountry -> {
                // An unknown country gives null here, but genre, spin and recent children pass a
                // possibly null country on to stationItem.
                val c = catalogue.country(p.cc) ?: return null
                // Each child id records its queue and position, so resolvePlayable can start at
                // that spot; the third station of a country becomes queueItem(countryQueue(cc),
                // 2).
                catalogue.stationsOf(p.cc).mapIndexed { i, s ->
                    stationItem(s, c, Ids.queueItem(Ids.countryQueue(p.cc), i))
                }
            }
            is Parsed.OneGenre ->
                catalogue.genreQueue(p.slug).mapIndexed { i, s ->
                    stationItem(s, catalogue.country(s.cc), Ids.queueItem(Ids.genreQueue(p.slug), i))
                }
            Parsed.Spin ->
                catalogue.spinQueue().mapIndexed { i, s ->
                    stationItem(s, catalogue.country(s.cc), Ids.queueItem(Ids.spinQueue(), i))
                }
            // Recents whose station is no longer in the catalogue are dropped.
            Parsed.Recent ->
                recents.list().mapNotNull { (cc, id) ->
                    val s = catalogue.station(cc, id) ?: return@mapNotNull null
                    // Recent entries use plain station ids, so playing one loads the station's
                    // country queue.
                    stationItem(s, catalogue.country(cc), Ids.station(cc, id))
                }

            // A station or a queue entry is playable, not browsable.
            is Parsed.OneStation, is Parsed.QueueItem -> emptyList()
        }

    /**
     * The capacity of four matches the most entries added here: spin always, then each other
     * folder only when it has content.
     */
    private fun rootChildren(): List<MediaItem> = buildList(4) {
        add(playableFolder(Ids.SPIN, "Spin the globe", spinSubtitle()))
        val dial = catalogue.dial()
        if (dial.isNotEmpty()) add(folder(Ids.GENRES, "Genres", "${dial.size} on the dial"))
        val countries = catalogue.countries()
        if (countries.isNotEmpty()) add(folder(Ids.COUNTRIES, "Countries", "${countries.size} countries"))
        // recents.list() is read again when the Recent folder is browsed, so its contents there
        // can differ from this check.
        if (recents.list().isNotEmpty()) add(folder(Ids.RECENT, "Recent"))
    }

    /**
     * Subtitle of the spin folder; null when the spin file can't be read or
     * reports no stations.
     */
    private fun spinSubtitle(): String? = runCatching {
        val spin = catalogue.spin()
        // Both counts must be positive; for example, a depth of 3 and 40 countries gives "3 from
        // each of 40 countries".
        if (spin.depth > 0 && spin.countries > 0) {
            "${spin.depth} from each of ${spin.countries} countries"
        } else {
            null
        }
    }.getOrNull()

    /** Looks up a single item by its media id. */
    fun item(mediaId: String): MediaItem? =
        when (val p = Ids.parse(mediaId)) {
            null -> null
            Parsed.Root -> rootItem()
            Parsed.Spin -> playableFolder(Ids.SPIN, "Spin the globe", spinSubtitle())
            // Unlike rootChildren, these folders are rebuilt without count subtitles.
            Parsed.Genres -> folder(Ids.GENRES, "Genres")
            Parsed.Countries -> folder(Ids.COUNTRIES, "Countries")
            Parsed.Recent -> folder(Ids.RECENT, "Recent")
            is Parsed.OneGenre -> catalogue.dial().firstOrNull { it.slug == p.slug }?.let(::genreItem)
            is Parsed.OneCountry -> catalogue.country(p.cc)?.let(::countryItem)
            is Parsed.OneStation ->
                catalogue.station(p.cc, p.id)?.let { stationItem(it, catalogue.country(p.cc), mediaId) }
            is Parsed.QueueItem ->
                catalogue.queue(p.queue).getOrNull(p.index)?.let {
                    stationItem(it, catalogue.country(it.cc), mediaId)
                }
        }

    /**
     * Resolve a playable id to the queue to load it into, and where to
     * start in it.
     *
     * A station plays inside its own country's queue, at its position there.
     * A queue item keeps its position in its own queue. Spin and genres start
     * at a random position, a country at its first station.
     */
    fun resolvePlayable(mediaId: String, randomStart: (Int) -> Int): Resolved? =
        when (val p = Ids.parse(mediaId)) {
            Parsed.Spin -> {
                // An empty queue returns null before randomStart is called, so randomStart always
                // receives a size of at least one and is expected to return an index below it.
                val q = catalogue.spinQueue().takeIf { it.isNotEmpty() } ?: return null
                Resolved(Ids.spinQueue(), q, randomStart(q.size))
            }
            is Parsed.OneGenre -> {
                val q = catalogue.genreQueue(p.slug).takeIf { it.isNotEmpty() } ?: return null
                Resolved(Ids.genreQueue(p.slug), q, randomStart(q.size))
            }
            is Parsed.OneCountry -> {
                val q = catalogue.stationsOf(p.cc).takeIf { it.isNotEmpty() } ?: return null
                Resolved(Ids.countryQueue(p.cc), q, 0)
            }
            is Parsed.QueueItem -> {
                val q = catalogue.queue(p.queue)
                // An index at or past the end yields null; for example, index 5 in a five-station
                // queue.
                if (p.index >= q.size) null else Resolved(p.queue, q, p.index)
            }
            is Parsed.OneStation -> {
                // Start at this station inside its country's queue.
                val q = catalogue.stationsOf(p.cc)
                // indexOfFirst gives -1 when the id is absent, and takeIf turns that into a null
                // result.
                val i = q.indexOfFirst { it.id == p.id }.takeIf { it >= 0 } ?: return null
                Resolved(Ids.countryQueue(p.cc), q, i)
            }
            // Plain folders and unknown ids cannot be played.
            null, Parsed.Root, Parsed.Genres, Parsed.Countries, Parsed.Recent -> null
        }

    data class Resolved(val queueId: String, val stations: List<Station>, val startIndex: Int)

    /**
     * Station hits get plain station ids, so playing one resolves into its country queue, as
     * recents do.
     */
    fun search(query: String, limit: Int = 20): List<MediaItem> =
        catalogue.search(query, limit).map {
            when (it) {
                is Hit.GenreHit -> genreItem(it.genre)
                is Hit.CountryHit -> countryItem(it.country)
                is Hit.StationHit ->
                    stationItem(it.station, catalogue.country(it.station.cc), Ids.station(it.station.cc, it.station.id))
            }
        }

    /**
     * The stream URI is set on the item itself, so the player needs no further lookup; a null
     * country leaves artist and artwork unset.
     */
    fun stationItem(s: Station, c: Country?, mediaId: String): MediaItem = MediaItem.Builder()
        .setMediaId(mediaId)
        .setUri(s.stream)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(s.name)
                .setArtist(c?.name)
                .setSubtitle(subtitleOf(s, c))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .setArtworkUri(c?.slug?.let { slug -> Uri.parse(StreamUrl.countryArt(slug)) })
                .setExtras(styleExtras(null, Style.LIST))
                .build(),
        )
        .build()

    private fun subtitleOf(s: Station, c: Country?): String? {
        val bits = listOfNotNull(c?.name, s.formatLabel)
        // Both parts present, for example a country name A and label B, give "A · B"; when both
        // are absent the result is null rather than an empty string.
        return bits.takeIf { it.isNotEmpty() }?.joinToString(" \u00b7 ")
    }

    /**
     * Genres are browsable and playable at once, and playing one takes resolvePlayable's
     * random-start path.
     */
    private fun genreItem(g: Genre): MediaItem =
        folder(
            Ids.genre(g.slug),
            g.label,
            subtitle = "${g.n} stations in ${g.countries} countries",
            playable = true,
        )

    /**
     * trim drops the leading space when the flag is blank, and the grid hint applies to this
     * country's browsable children.
     */
    private fun countryItem(c: Country): MediaItem =
        folder(
            Ids.country(c.cc),
            "${c.flag} ${c.name}".trim(),
            subtitle = "${c.count} stations",
            browsableStyle = Style.GRID,
            artwork = StreamUrl.countryArt(c.slug),
        )

    /**
     * The browsable hint is always written, while the playable hint is written only for playable
     * folders, as list.
     */
    private fun folder(
        id: String,
        title: String,
        subtitle: String? = null,
        browsableStyle: Int = Style.LIST,
        playable: Boolean = false,
        artwork: String? = null,
    ) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIsBrowsable(true)
                .setIsPlayable(playable)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                .setArtworkUri(artwork?.let { Uri.parse(it) })
                .setExtras(styleExtras(browsableStyle, if (playable) Style.LIST else null))
                .build(),
        )
        .build()

    private fun playableFolder(id: String, title: String, subtitle: String?): MediaItem =
        folder(id, title, subtitle, playable = true)

    /** Content-style hints for browsable and playable children. */
    private fun styleExtras(browsable: Int?, playable: Int?): Bundle = Bundle().apply {
        browsable?.let { putInt(Style.BROWSABLE, it) }
        playable?.let { putInt(Style.PLAYABLE, it) }
    }

    /**
     * LIST and GRID are the values the Android Auto content-style hint keys below expect for list
     * and grid layouts.
     */
    private object Style {
        const val LIST = 1
        const val GRID = 2
        const val BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        const val PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
    }
}
