// Stand-in for the video player SDK's track list (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit.player

class PKTracks(val videoTracks: List<VideoTrack>, val audioTracks: List<AudioTrack>, val textTracks: List<TextTrack>)

class VideoTrack(val id: String, val codec: PKVideoCodec?, val codecName: String?, val bitrate: Long)

class AudioTrack(
    val id: String, val codec: PKAudioCodec?, val codecName: String?, val bitrate: Long,
    val language: String?, val label: String?
)

class TextTrack(val id: String, val mime: String?, val language: String?, val label: String?)

enum class PKVideoCodec { AVC }

enum class PKAudioCodec { AAC }
