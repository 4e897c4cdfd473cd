// Stand-in for the video player SDK's player states (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit

enum class PlayerState { IDLE, LOADING, READY }
