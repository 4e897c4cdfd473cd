package com.calletro.kalturaplugin.config

/**
 * The host's entry as the player reads it. Positions and durations are in seconds.
 */
data class ParsedPlayableData(
    val entryId: String?,
    val sources: List<Source>?,
    val startPosition: Double?,
    val duration: Double?,
    val autoplay: Boolean
) {
    data class Source(val url: String?)
}
