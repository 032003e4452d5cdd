package dev.branenex.globalradio.data

/**
 * URL contract: "/s/…" → origin+path, absolute https kept, anything else dropped.
 */
object StreamUrl {
    const val ORIGIN = "https://stations.example"

    fun resolve(stream: String?): String? = when {
        stream.isNullOrEmpty() -> null
        stream.startsWith("/s/") -> ORIGIN + stream
        stream.startsWith("https://") -> stream
        else -> null
    }

    /** Per-slug PNG artwork URL. */
    fun countryArt(slug: String) = "$ORIGIN/og/$slug.png"
}
