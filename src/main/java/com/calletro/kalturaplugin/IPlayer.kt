/*
 * Defines what a host drives. attach hands in a RelativeLayout and the callback listener, open
 * hands in an entry map, and the playback and track calls steer playback until release ends it.
 * The properties read state back from the underlying player.
 */
package com.calletro.kalturaplugin

import android.widget.RelativeLayout
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent

/**
 * The host app's player interface.
 */
interface IPlayer {

    /**
     * The host's callbacks; the host hands it in with attach().
     */
    interface CombinedEventListener {
        fun onTracksChanged(tracks: Map<String, List<Map<String, Any?>>>)
        /**
         * isPlaying is null for events such as canPlay, and true or false for play, pause and
         * ended.
         */
        fun onKalturaStateChanged(type: PKEvent.Type<*>, isPlaying: Boolean? = null)
        /**
         * Only fatal errors reach this callback.
         */
        fun onKalturaError(error: PKError)
        /**
         * All three values are in milliseconds.
         */
        fun onPositionUpdate(position: Long, bufferPosition: Long, duration: Long)
        fun onAdEvent(name: String, data: Map<String, Any?>)
    }

    var entry: Map<String, *>?
    val isPlayingAd: Boolean
    val mediaSource: MediaSource?
    val videoFormat: Format?
    val trackSelector: MappingTrackSelector?
    val adsUrl: String?
    val isPlaying: Boolean
    val bufferedPosition: Long
    val currentPosition: Long
    val duration: Long
    val isCurrentWindowLive: Boolean
    val isReady: Boolean
    var playWhenReady: Boolean
    val playerImpl: Any?

    fun selectBestSubtitles()
    fun enableSubtitles(value: Boolean)
    fun setVideoRate(rate: Float)
    fun setSubtitlesLanguage(locale: String?)
    fun setAudioLanguage(locale: String?)
    fun enableNowPlaying(value: Boolean)
    fun attach(view: RelativeLayout, listener: CombinedEventListener)
    fun detach()
    fun open(entry: Map<String, *>)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(positionMs: Long)
    /**
     * ff and rw keep the result between zero and the duration.
     */
    fun ff(skipTime: Long)
    fun rw(skipTime: Long)
    fun setMuted(value: Boolean)
}
