// Stand-in for the video player SDK's player events (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit

import com.kaltura.playkit.player.PKTracks

open class PlayerEvent(type: Type<*>) : PKEvent(type) {
    class TracksAvailable(val tracksInfo: PKTracks) : PlayerEvent(tracksAvailable)
    class StateChanged(val newState: PlayerState, val oldState: PlayerState) : PlayerEvent(stateChanged)
    class Error(val error: PKError) : PlayerEvent(PlayerEvent.error)
    class PlayheadUpdated(val position: Long, val bufferPosition: Long, val duration: Long) : PlayerEvent(playheadUpdated)

    /**
     * Each type here is a named object, whereas the SDK keys typed events by their class and the
     * others by an enum.
     */
    companion object {
        val tracksAvailable = Type<TracksAvailable>("tracksAvailable")
        val stateChanged = Type<StateChanged>("stateChanged")
        val error = Type<Error>("error")
        val playheadUpdated = Type<PlayheadUpdated>("playheadUpdated")
        val canPlay = Type<PlayerEvent>("canPlay")
        val ended = Type<PlayerEvent>("ended")
        val playing = Type<PlayerEvent>("playing")
        val play = Type<PlayerEvent>("play")
        val pause = Type<PlayerEvent>("pause")
    }
}
