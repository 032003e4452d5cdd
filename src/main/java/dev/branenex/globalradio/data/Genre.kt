package dev.branenex.globalradio.data

/** A genre entry on the Dial (dial.json). */
data class Genre(
    val slug: String,
    val label: String,
    val n: Int,
    val countries: Int,
)
