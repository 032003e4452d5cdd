package dev.branenex.globalradio.data

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import org.json.JSONException

/**
 * The read-side catalogue: fetch + cache the search index, the genre queues and
 * spin.json. The station index is fetched once (it doubles as the search index);
 * per-country grouping is derived from it so a country's stations load
 * without a second round-trip. The Dial is fetched remotely and falls back to a
 * bundled dial.json asset when the remote fetch fails or returns nothing.
 */
class Catalogue(
    private val http: Http,
    private val assets: AssetManager?,
    private val origin: String = "https://globalradio.app",
) {
    // lazily populated caches
    @Volatile private var indexFile: Parsers.IndexFile? = null
    @Volatile private var countryList: List<Country>? = null
    @Volatile private var dialList: List<Genre>? = null
    @Volatile private var spinCache: Parsers.SpinFile? = null
    private val genreCache = HashMap<String, List<Station>>()
    private val byCountry = HashMap<String, List<Station>>()

    @Synchronized
    fun index(): Parsers.IndexFile {
        indexFile?.let { return it }
        val txt = http.get("$origin/search/index.json").text
        val parsed = Parsers.index(txt)
        indexFile = parsed
        return parsed
    }

    @Synchronized
    fun countries(): List<Country> {
        countryList?.let { return it }
        val parsed = Parsers.countries(http.get("$origin/search/countries-en.json").text)
        countryList = parsed
        return parsed
    }

    fun country(cc: String): Country? = countries().firstOrNull { it.cc == cc }

    /** All stations in a country, from the global index (no per-country fetch). */
    @Synchronized
    fun stationsOf(cc: String): List<Station> = byCountry.getOrPut(cc) {
        index().stations.filter { it.cc == cc }
    }

    fun station(cc: String, id: String): Station? = stationsOf(cc).firstOrNull { it.id == id }

    /** The Dial dataset: best-effort remote, bundled asset fallback. */
    @Synchronized
    fun dial(): List<Genre> {
        dialList?.let { return it }
        val fromUrl = try {
            // An empty remote dial counts as a failure so the bundled asset is used instead.
            Parsers.dial(http.get("$origin/dial.json").text).takeIf { it.isNotEmpty() }
        } catch (e: IOException) {
            Log.w(TAG, """{"event":"dial_url_failed","error":"${e.message}"}""")
            null
        }
        if (fromUrl != null) {
            dialSource = "url"
            Log.i(TAG, """{"event":"dial","source":"url","n":${fromUrl.size}}""")
            dialList = fromUrl
            return fromUrl
        }
        val fromAsset = assets?.let {
            // An unreadable asset gives null, and nothing is cached then, so the next call tries
            // the remote again.
            runCatching { it.open("dial.json").bufferedReader().use { r -> r.readText() } }.getOrNull()
        }
        if (fromAsset != null) {
            val parsed = Parsers.dial(fromAsset)
            dialSource = "asset"
            Log.i(TAG, """{"event":"dial","source":"asset","n":${parsed.size}}""")
            dialList = parsed
            return parsed
        }
        // Both sources failed; dialSource stays unset.
        return emptyList()
    }

    @Volatile var dialSource: String? = null
        private set

    @Synchronized
    fun genreQueue(slug: String): List<Station> = genreCache.getOrPut(slug) {
        // If the fetch throws, nothing is cached and the next call fetches again.
        Parsers.queueRows(http.get("$origin/genre/$slug.json").text)
    }

    @Synchronized
    fun spin(): Parsers.SpinFile {
        spinCache?.let { return it }
        val parsed = Parsers.spinFile(http.get("$origin/spin.json").text)
        spinCache = parsed
        return parsed
    }

    fun spinQueue(): List<Station> = spin().stations

    /**
     * Resolve a queue token into an ordered station list:
     *   spin · genre:<slug> · country:<cc>
     */
    fun queue(token: String): List<Station> = when {
        token == "spin" -> spinQueue()
        token.startsWith("genre:") -> genreQueue(token.removePrefix("genre:"))
        token.startsWith("country:") -> stationsOf(token.removePrefix("country:"))
        else -> emptyList()
    }

    // ---- search ----------------------------------------------------------

    sealed interface Hit {
        data class CountryHit(val country: Country) : Hit
        data class GenreHit(val genre: Genre) : Hit
        data class StationHit(val station: Station) : Hit
    }

    /**
     * Accent/case-folded substring search over genres, countries and stations.
     * Ranked: exact-ish matches first, capped at [limit].
     */
    fun search(query: String, limit: Int = 20): List<Hit> {
        // Queries go through the same folding as names, so an empty or whitespace-only query
        // returns nothing rather than matching everything.
        val q = fold(query)
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<Hit>()

        // genres: exact slug or label first, then substring
        for (g in dial()) if (fold(g.slug) == q || fold(g.label) == q) out.add(Hit.GenreHit(g))
        for (g in dial()) {
            // Exact matches were added in the pass above; skipping them by slug keeps each genre
            // once and keeps exact hits ahead of substring hits.
            if (out.any { it is Hit.GenreHit && it.genre.slug == g.slug }) continue
            if (fold(g.slug).contains(q) || fold(g.label).contains(q)) out.add(Hit.GenreHit(g))
        }
        // countries: exact name, alias or cc first, then substring on name or alias
        for (c in countries()) {
            if (fold(c.name) == q || c.aliases.any { fold(it) == q } || fold(c.cc) == q) out.add(Hit.CountryHit(c))
        }
        for (c in countries()) {
            if (out.any { it is Hit.CountryHit && it.country.cc == c.cc }) continue
            val nameHit = fold(c.name).contains(q)
            val aliasHit = c.aliases.any { fold(it).contains(q) }
            if (nameHit || aliasHit) out.add(Hit.CountryHit(c))
        }

        val idx = index()
        // station substring on display name first
        var i = 0
        // Genre and country hits are added without checking the limit, so only stations are
        // bounded here and the final take trims any overflow.
        while (i < idx.stations.size && out.size < limit) {
            if (fold(idx.stations[i].name).contains(q)) out.add(Hit.StationHit(idx.stations[i]))
            i++
        }
        // then substring on the haystack
        if (out.size < limit) {
            // Stations already hit by name are skipped, so no station appears twice.
            val have = out.filterIsInstance<Hit.StationHit>().map { it.station.id }.toHashSet()
            var j = 0
            while (j < idx.stations.size && out.size < limit) {
                // Haystacks are read by the same position as stations and compared to the folded
                // query without folding them here, so that list has to line up with stations and
                // already be folded.
                if (idx.haystacks[j].contains(q) && idx.stations[j].id !in have) out.add(Hit.StationHit(idx.stations[j]))
                j++
            }
        }
        return out.take(limit)
    }

    /**
     * Trims, lowercases with the root locale, splits accents off with NFD and drops the combining
     * marks, so "  Café " folds to "cafe".
     */
    private fun fold(s: String): String =
        Normalizer.normalize(s.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(COMBINING, "")

    companion object {
        const val TAG = "GRCatalogue"
        private val COMBINING = Regex("\\p{Mn}+")
    }
}
