package com.calletro.kalturaplugin.config

/**
 * Reads the host's entry map; a missing key gives null, and a missing autoplay false.
 */
object PlayableDataParser {
    fun parse(entry: Map<String, *>) = ParsedPlayableData(
        entryId = entry["entryId"]?.toString(),
        sources = (entry["sources"] as? List<*>)?.map { ParsedPlayableData.Source((it as? Map<*, *>)?.get("url") as? String) },
        startPosition = (entry["startPosition"] as? Number)?.toDouble(),
        duration = (entry["duration"] as? Number)?.toDouble(),
        autoplay = entry["autoplay"] as? Boolean ?: false
    )
}
