package dev.branenex.globalradio.auto

/**
 * MediaItem media-id scheme. Typed constructors + parser instead of ad-hoc
 * string splitting.
 *
 *   "root" "genres" "countries" "recent"     browse nodes
 *   "spin"                                   the spin node
 *   "genre/{slug}" "country/{cc}"            drill-downs
 *   "station/{cc}/{id}"                      a station leaf
 *   "q/{queue}/{index}"                      a position in a built queue
 *
 * The queue id is the queue identity: "spin", "genre:{slug}" or "country:{cc}".
 * Queue leaves carry the queue id in their mediaId so the queue can be rebuilt
 * from the id alone.
 */
object Ids {
    const val ROOT = "root"
    const val GENRES = "genres"
    const val COUNTRIES = "countries"
    const val RECENT = "recent"
    const val SPIN = "spin"

    fun genre(slug: String) = "genre/$slug"
    fun country(cc: String) = "country/$cc"
    fun station(cc: String, id: String) = "station/$cc/$id"
    /**
     * Queue ids use ':' rather than '/', so "q/genre:jazz/3" still splits into exactly three
     * parts.
     */
    fun queueItem(queue: String, n: Int) = "q/$queue/$n"

    /**
     * The spin queue id is the same string as the spin browse node id.
     */
    fun spinQueue() = SPIN
    fun genreQueue(slug: String) = "genre:$slug"
    fun countryQueue(cc: String) = "country:$cc"

    sealed interface Parsed {
        data object Root : Parsed
        data object Genres : Parsed
        data object Countries : Parsed
        data object Recent : Parsed
        data object Spin : Parsed
        data class OneGenre(val slug: String) : Parsed
        data class OneCountry(val cc: String) : Parsed
        data class OneStation(val cc: String, val id: String) : Parsed
        data class QueueItem(val queue: String, val index: Int) : Parsed
    }

    fun parse(mediaId: String?): Parsed? {
        if (mediaId.isNullOrEmpty()) return null
        // The fixed node ids are matched exactly before any splitting.
        when (mediaId) {
            ROOT -> return Parsed.Root
            GENRES -> return Parsed.Genres
            COUNTRIES -> return Parsed.Countries
            RECENT -> return Parsed.Recent
            SPIN -> return Parsed.Spin
        }
        // A slug, cc or id containing '/' changes the part count and fails to parse. An empty
        // part, as in "genre/", also yields null.
        val parts = mediaId.split('/')
        return when {
            parts.size == 2 && parts[0] == "genre" && parts[1].isNotEmpty() ->
                Parsed.OneGenre(parts[1])
            parts.size == 2 && parts[0] == "country" && parts[1].isNotEmpty() ->
                Parsed.OneCountry(parts[1])
            parts.size == 3 && parts[0] == "station" && parts[1].isNotEmpty() && parts[2].isNotEmpty() ->
                Parsed.OneStation(parts[1], parts[2])
            // The index must be a non-negative Int, so "q/spin/-1" and "q/spin/x" give null. The
            // queue part is not checked against the known queue kinds.
            parts.size == 3 && parts[0] == "q" && parts[1].isNotEmpty() ->
                parts[2].toIntOrNull()?.takeIf { it >= 0 }?.let { Parsed.QueueItem(parts[1], it) }
            else -> null
        }
    }

    /** slug of a genre queue id, null if the id is for another kind of queue. */
    fun genreOfQueue(queue: String): String? =
        queue.removePrefix("genre:").takeIf { queue.startsWith("genre:") && it.isNotEmpty() }

    /**
     * "country:de" gives "de". "country:" and ids of other queue kinds give null.
     */
    fun countryOfQueue(queue: String): String? =
        queue.removePrefix("country:").takeIf { queue.startsWith("country:") && it.isNotEmpty() }
}
