// Stand-in for the video player SDK's media entry (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit

class PKMediaEntry(
    var id: String? = null,
    var sources: List<PKMediaSource> = emptyList(),
    /** Milliseconds. */
    var duration: Long = 0L,
    var isLive: Boolean = false
)

class PKMediaSource(val id: String, val url: String)
