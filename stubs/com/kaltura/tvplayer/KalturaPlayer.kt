// Stand-in for the video player SDK's player (a renderer, not rebuilt here; no registry serves it). It plays no
// stream: time passes on the main looper while it "plays". What would come from the stream or the ad service
// (tracks, ad events, player errors) is posted by the host side through post(). loadMedia looks entries up in
// an in-memory catalog that stands in for the provider's server.
package com.kaltura.tvplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.plugins.ads.AdController
import com.kaltura.playkit.plugins.ads.AdEvent

abstract class KalturaPlayer(context: Context, val initOptions: PlayerInitOptions) {
    enum class Type { ovp, ott, basic }

    fun interface OnEntryLoadListener {
        fun onEntryLoadComplete(options: MediaOptions, entry: PKMediaEntry, error: Exception?)
    }

    companion object {
        const val TICK_MS = 1000L
        const val BUFFER_AHEAD_MS = 10_000L

        /** The provider's entries by entry id (OVP) or asset id (OTT); the host side fills it. */
        val catalog = HashMap<String, PKMediaEntry>()
    }

    val playerView = View(context)
    val adController = AdController()
    var isAutoPlay = false

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Triple<Any, PKEvent.Type<*>, (PKEvent) -> Unit>>()
    private var media: PKMediaEntry? = null
    private var state = PlayerState.IDLE
    private var startPositionSec = 0L
    private var level = 1f
    private var playingBeforeAppPause = false

    var isPlaying = false
        private set
    var currentPosition = 0L
        private set
    val duration: Long
        get() = media?.duration ?: 0L
    val bufferedPosition: Long
        get() = if (isLive) currentPosition else minOf(currentPosition + BUFFER_AHEAD_MS, duration)
    val isLive: Boolean
        get() = media?.isLive == true
    val volume: Float
        get() = level
    val mediaEntry: PKMediaEntry?
        get() = media

    private val tick = object : Runnable {
        override fun run() {
            currentPosition = if (isLive) currentPosition + TICK_MS else minOf(currentPosition + TICK_MS, duration)
            post(PlayerEvent.PlayheadUpdated(currentPosition, bufferedPosition, duration))
            if (!isLive && currentPosition >= duration) {
                isPlaying = false
                post(PlayerEvent(PlayerEvent.ended))
            } else handler.postDelayed(this, TICK_MS)
        }
    }

    fun setPlayerView(width: Int, height: Int) {
        playerView.layoutParams = (playerView.layoutParams ?: ViewGroup.LayoutParams(width, height)).apply {
            this.width = width
            this.height = height
        }
    }

    fun <E : PKEvent> addListener(group: Any, type: PKEvent.Type<E>, listener: (E) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        listeners += Triple(group, type, listener as (PKEvent) -> Unit)
    }

    fun removeListeners(group: Any) {
        listeners.removeAll { it.first === group }
    }

    /** Hands the event to the listeners of its type; an ad break's start and end also set the ad controller. */
    fun post(event: PKEvent) {
        when (event.eventType()) {
            AdEvent.adBreakStarted -> adController.isAdActive = true
            AdEvent.adBreakEnded -> adController.isAdActive = false
        }
        listeners.filter { it.second == event.eventType() }.forEach { it.third(event) }
    }

    private fun changeState(newState: PlayerState) {
        val oldState = state
        state = newState
        post(PlayerEvent.StateChanged(newState, oldState))
    }

    /** Prepares the entry: LOADING now; on the main looper the start position, canPlay and READY. */
    fun setMedia(entry: PKMediaEntry) {
        media = entry
        isPlaying = false
        currentPosition = 0L
        startPositionSec = 0L
        handler.removeCallbacks(tick)
        changeState(PlayerState.LOADING)
        handler.post {
            if (media !== entry) return@post
            currentPosition = startPositionSec * 1000
            post(PlayerEvent(PlayerEvent.canPlay))
            changeState(PlayerState.READY)
            if (isAutoPlay) play()
        }
    }

    fun setStartPosition(seconds: Long) {
        startPositionSec = seconds
    }

    fun loadMedia(options: MediaOptions, listener: OnEntryLoadListener) {
        val entry = catalog[options.id]
        handler.post {
            if (entry != null) listener.onEntryLoadComplete(options, entry, null)
            else listener.onEntryLoadComplete(options, PKMediaEntry(options.id), Exception("Entry ${options.id} not found"))
        }
    }

    fun play() {
        isPlaying = true
        post(PlayerEvent(PlayerEvent.play))
        handler.removeCallbacks(tick)
        if (state == PlayerState.READY) handler.postDelayed(tick, TICK_MS)
    }

    fun pause() {
        isPlaying = false
        handler.removeCallbacks(tick)
        post(PlayerEvent(PlayerEvent.pause))
    }

    fun stop() {
        isPlaying = false
        handler.removeCallbacks(tick)
        currentPosition = 0L
    }

    fun destroy() {
        stop()
        media = null
        state = PlayerState.IDLE
    }

    fun seekTo(positionMs: Long) {
        currentPosition = positionMs
    }

    fun setVolume(volume: Float) {
        level = volume
    }

    fun onApplicationPaused() {
        playingBeforeAppPause = isPlaying
        if (isPlaying) pause()
    }

    fun onApplicationResumed() {
        if (playingBeforeAppPause) play()
        playingBeforeAppPause = false
    }
}
