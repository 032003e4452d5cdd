package dev.branenex.globalradio.data

/**
 * Equality and copy cover all six fields, hasPage included, since this is a data class.
 */
data class Station(
    val name: String,
    val cc: String,
    val id: String,
    val stream: String,     // resolved: the origin's "/s/HASH" as an absolute URL, or an upstream https:// URL
    val format: String,     // "music" | "talk" | "mixed" | "" (unknown)
    val hasPage: Boolean = false,
) {
    /** Display label for the format; null = no badge. */
    val formatLabel: String? get() = when (format) {
        "music" -> "Music"
        "talk" -> "Talk"
        "mixed" -> "Mixed"
        else -> null
    }
}
