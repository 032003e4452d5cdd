package dev.branenex.globalradio.data

/** A country from countries-en.json. */
data class Country(
    val cc: String,
    val name: String,
    val flag: String,
    val slug: String,
    val aliases: List<String>,
    val count: Int,
)
