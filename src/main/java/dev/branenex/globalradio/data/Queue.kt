/*
 * Pairs a queue id with its ordered list of stations.
 */
package dev.branenex.globalradio.data

data class Queue(val id: String, val stations: List<Station>)
