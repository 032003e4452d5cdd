/*
 * Converts JSON strings into Station, Country and Genre lists, with one function per file kind.
 * index, queueRows, spinFile and genreFile all read a "rows" array of positional string cells.
 * index uses its own column order, while the other three share rowsOf. A row is dropped when
 * StreamUrl.resolve returns null for its stream cell, or when its id, name or country code is
 * empty, so a returned list can be shorter than the wire array. Missing optional numbers fall back
 * to defaults such as -1 or 0, but a missing "rows" key or a non-array row makes org.json throw
 * JSONException.
 */
package dev.branenex.globalradio.data

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns wire JSON into domain models. Each parse point is a named function,
 * not inline array indexing scattered through call sites.
 *
 * Station row layouts:
 *   index rows:              [slug, haystack, title, country, url, website]
 *   queue, spin, genre rows: [slug, title, country, url, website, spots]
 */
object Parsers {

    data class IndexFile(val declared: Int, val stations: List<Station>, val haystacks: List<String>)
    data class SpinFile(val depth: Int, val countries: Int, val stations: List<Station>)
    data class GenreFile(val genre: Genre, val stations: List<Station>)

    fun index(json: String): IndexFile {
        val root = JSONObject(json)
        val rows = root.getJSONArray("rows")
        val stations = ArrayList<Station>(rows.length())
        val haystacks = ArrayList<String>(rows.length())
        for (i in 0 until rows.length()) {
            val r = rows.getJSONArray(i)
            // The continue inside the argument list abandons the row before any Station exists
            // when the stream cell does not resolve.
            val station = Station(
                id = r.optString(0),
                name = r.optString(2),
                cc = r.optString(3),
                stream = StreamUrl.resolve(r.optString(4)) ?: continue,
                format = "",
                hasPage = r.optString(5).isNotEmpty(),
            )
            if (station.id.isEmpty() || station.name.isEmpty() || station.cc.isEmpty()) continue
            // Both lists grow only together here, so haystacks[i] always belongs to stations[i],
            // and a search over haystacks can index stations by the same position.
            stations.add(station)
            haystacks.add(r.optString(1)) // the station's haystack cell
        }
        /**
         * declared is the file's own "n" value, -1 when absent, and can exceed stations.size once
         * rows have been skipped.
         */
        return IndexFile(root.optInt("n", -1), stations, haystacks)
    }

    fun countries(json: String): List<Country> {
        val root = JSONObject(json)
        val out = ArrayList<Country>(root.length())
        for (code in root.keys()) {
            val a = root.getJSONArray(code)
            if (a.optString(0).isEmpty()) continue // countries without a name are skipped
            out += Country(
                cc = code,
                name = a.optString(0),
                slug = a.optString(1),
                flag = a.optString(2),
                aliases = a.optString(3).split(' ').filter { it.isNotBlank() },
                count = a.optInt(4, 0),
            )
        }
        // Orders by count from largest, then by name on ties: counts 9, 5 "Chile" and 5 "Benin"
        // come out as 9, Benin, Chile.
        return out.sortedWith(compareByDescending<Country> { it.count }.thenBy { it.name })
    }

    fun queueRows(json: String): List<Station> {
        val rows = JSONObject(json).getJSONArray("rows")
        return rowsOf(rows)
    }

    /** d and c are the spin's depth and country count. */
    fun spinFile(json: String): SpinFile {
        val root = JSONObject(json)
        val rows = root.getJSONArray("rows")
        return SpinFile(
            depth = root.optInt("d", 0),
            countries = root.optInt("c", 0),
            stations = rowsOf(rows),
        )
    }

    fun genreFile(slug: String, json: String): GenreFile {
        val root = JSONObject(json)
        // When the keys are absent, label falls back to the slug itself and n to -1.
        val genre = Genre(
            slug = slug,
            label = root.optString("l", slug),
            n = root.optInt("n", -1),
            countries = root.optInt("c", 0),
        )
        return GenreFile(genre, rowsOf(root.getJSONArray("rows")))
    }

    /** Dial file: { genres:[{slug,label,n,c}] }. */
    fun dial(json: String): List<Genre> {
        val genres = JSONObject(json).getJSONArray("genres")
        val out = ArrayList<Genre>(genres.length())
        for (i in 0 until genres.length()) {
            val g = genres.getJSONObject(i)
            val slug = g.optString("slug")
            val label = g.optString("label")
            if (slug.isEmpty() || label.isEmpty()) continue
            // Unlike genreFile, a missing n or c defaults to 0 here.
            out += Genre(slug, label, g.optInt("n", 0), g.optInt("c", 0))
        }
        return out
    }

    private fun rowsOf(rows: JSONArray): List<Station> {
        val out = ArrayList<Station>(rows.length())
        for (i in 0 until rows.length()) {
            val r = rows.getJSONArray(i)
            out += Station(
                id = r.optString(0),
                name = r.optString(1),
                cc = r.optString(2),
                stream = StreamUrl.resolve(r.optString(3)) ?: continue,
                format = "",
                hasPage = r.optString(4).isNotEmpty(),
            )
        }
        // Rows with an empty id, name or country code are removed after building, whereas index
        // checks inside its loop; either way those rows are dropped.
        return out.filter { it.id.isNotEmpty() && it.name.isNotEmpty() && it.cc.isNotEmpty() }
    }
}
