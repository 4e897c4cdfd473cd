// Stand-in for the video player SDK's error types (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit.player

enum class PKPlayerErrorType { SOURCE_ERROR }
