/*
 * Wraps a Kaltura player of the OVP, OTT or basic kind behind IPlayer and turns its playback,
 * track and ad events into callbacks on one bound CombinedEventListener. The constructor creates
 * the player and its full-size view, but listeners are registered and media is loaded only in
 * attach. An entry passed to open before attach is parsed and kept, and attach then loads it.
 * Media with a direct source URL is set straight away; otherwise it is fetched by entry id through
 * the type-specific loadMedia. Play intent lives in shouldPlayWhenReady and is applied the first
 * time the player reports READY for the current entry. release destroys the player, and calls that
 * use the null-safe player do nothing after that.
 */
package com.calletro.kalturaplugin

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.kalturaplugin.config.KalturaInitOptionsBuilder
import com.calletro.kalturaplugin.config.KalturaMediaBuilder
import com.calletro.kalturaplugin.config.ParsedPlayableData
import com.calletro.kalturaplugin.config.PlayableDataParser
import com.calletro.kalturaplugin.helper.PlayerViewManualFitResizer
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.player.PKPlayerErrorType
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.playkit.plugins.ads.AdInfo
import com.kaltura.tvplayer.KalturaBasicPlayer
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaOvpPlayer
import com.kaltura.tvplayer.KalturaPlayer
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The type chosen here decides both which player factory the constructor uses and which media
 * options loadMedia builds when an entry has no direct URL.
 */
class PlayerKaltura(
    private val context: Context,
    partnerId: Int,
    private val isAutoFitEnabled: Boolean,
    private val type: KalturaPlayer.Type
) :
    IPlayer, LifecycleObserver {

    /**
     * Starts as true, so a newly loaded entry begins playing on its first READY unless pause, stop
     * or playWhenReady = false has been called first.
     */
    private var shouldPlayWhenReady: Boolean = true

    override var entry: Map<String, *>? = null

    private var boundListener: IPlayer.CombinedEventListener? = null

    /**
     * Holds the latest state from stateChanged; the only place it is read is that listener's READY
     * check.
     */
    private var playerState: PlayerState? = null

    /**
     * Null means no volume has been set, and updateVolumeSettings then leaves the player's own
     * level alone; setMuted stores only 0 or 1.
     */
    private var volume: Float? = null
    /**
     * Reset by loadMedia and set on the first READY for that entry; it gates play() and isReady.
     */
    private var entryLoaded = false

    /**
     * Returns false whatever the ad state is; the pause listener checks the ad controller directly
     * instead.
     */
    override val isPlayingAd: Boolean
        get() = false


    /**
     * Latest parsed entry from open, kept so that attach can load it if open came first.
     */
    private var playableData: ParsedPlayableData? = null

    override fun selectBestSubtitles() {
    }

    override fun enableSubtitles(value: Boolean) {

    }

    override val mediaSource: MediaSource?
        get() = null

    override fun setVideoRate(rate: Float) {

    }

    override val videoFormat: Format?
        get() = null


    override val trackSelector: MappingTrackSelector?
        get() = null

    override val adsUrl: String?
        get() = null

    override fun setSubtitlesLanguage(locale: String?) {
    }

    override fun setAudioLanguage(locale: String?) {
    }



    companion object {
        const val TAG = "PlayerKaltura"
        /**
         * Returns null when there is no plugin instance or the configured key is null or empty.
         */
        val KS: String?
        get() {
            val key = KalturaPlayerPlugin.instance?.ksStorageKey
            if (key.isNullOrEmpty()) return null
            // A key of the form "namespace.key" is looked up in that namespace
            val delimiterIndex = key.indexOf(".")
            // Only the first dot splits the key, so "user.session.ks" reads key "session.ks" from
            // namespace "user"; a key without a dot is read with a single argument.
            return if(delimiterIndex == -1) LocalStorage.get(key) else LocalStorage.get(key.substring(delimiterIndex + 1), key.substring(0, delimiterIndex))
        }

        /**
         * Prints the stack trace into a string so it can be placed inside a log message, as the
         * player error listener does.
         */
        fun Throwable.getStackTraceAsString(): String {
            val sw = StringWriter()
            printStackTrace(PrintWriter(sw))
            return sw.toString()
        }
    }

    /**
     * Becomes null in release; most uses are null-safe, but attach and loadMedia dereference it
     * with !! and require that release has not run.
     */
    private var player: KalturaPlayer? = null
    
    init {
        // The options are built from the partner id and the auto-fit flag; their ks is logged
        // below.
        val initOptions = KalturaInitOptionsBuilder().build(partnerId, isAutoFitEnabled)

        APLogger.getLogger().debug(TAG, "Initializing Kaltura", mapOf<String, Any?>("type" to type, "ks" to initOptions.ks))
        val kalturaPlayer = when (type) {
            KalturaPlayer.Type.ovp -> {
                KalturaOvpPlayer.create(context, initOptions)
            }
            KalturaPlayer.Type.ott -> {
                KalturaOttPlayer.create(context, initOptions)
            }
            KalturaPlayer.Type.basic -> {
                KalturaBasicPlayer.create(context, initOptions)
            }
        }
        // The view is sized to fill its parent, so it covers the RelativeLayout it is later added
        // to in attach.
        kalturaPlayer.setPlayerView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        player = kalturaPlayer

        // Registering with the host lifecycle lets pause and resume reach the player; if the host
        // is already resumed, the player is told so right away.
        if (context is LifecycleOwner) {
            context.lifecycle.run {
                addObserver(this@PlayerKaltura)
                if (this.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    kalturaPlayer.onApplicationResumed()
                }
            }
        }

    }

    override fun enableNowPlaying(value: Boolean) {

    }

    /**
     * Registers per-event handlers that pass playback changes on to boundListener, which is
     * null-checked at every call.
     */
    private fun addPlayerEventsListener() {
        player?.addListener(this, PlayerEvent.tracksAvailable) { event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            val tracksInfo = event.tracksInfo

            // Each track becomes a plain map of primitive fields so the listener gets no Kaltura
            // types.
            val videoTracksMap = mutableListOf<Map<String, Any?>>()
            for (videoTrack in tracksInfo.videoTracks) {
                videoTracksMap.add(
                    mapOf(
                        "id" to videoTrack.id,
                        "codecType" to videoTrack.codec?.name,
                        "codecName" to videoTrack.codecName,
                        "bitrate" to videoTrack.bitrate
                    )
                )
            }
            val audioTracksMap = mutableListOf<Map<String, Any?>>()
            for (audioTrack in tracksInfo.audioTracks) {
                audioTracksMap.add(
                    mapOf(
                        "id" to audioTrack.id,
                        "codecType" to audioTrack.codec?.name,
                        "codecName" to audioTrack.codecName,
                        "bitrate" to audioTrack.bitrate,
                        "language" to audioTrack.language,
                        "label" to audioTrack.label
                    )
                )
            }
            val textTracksMap = mutableListOf<Map<String, Any?>>()
            for (textTrack in tracksInfo.textTracks) {
                textTracksMap.add(
                    mapOf(
                        "id" to textTrack.id,
                        "mime" to textTrack.mime,
                        "language" to textTrack.language,
                        "label" to textTrack.label
                    )
                )
            }

            // The listener receives {"video": [...], "audio": [...], "text": [...]}, and a list is
            // empty when there are no tracks of that kind.
            val tracks = mapOf(
                "video" to videoTracksMap,
                "audio" to audioTracksMap,
                "text" to textTracksMap
            )

            APLogger.getLogger().debug(TAG, "Tracks available", tracks)
            boundListener?.onTracksChanged(tracks)
        }



        // canPlay is forwarded without a playing flag, while ended, play and pause pass false,
        // true and false; playing is only logged.
        player?.addListener(this, PlayerEvent.canPlay) { event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            boundListener?.onKalturaStateChanged(PlayerEvent.canPlay)
        }
        player?.addListener(this, PlayerEvent.ended) { event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            boundListener?.onKalturaStateChanged(PlayerEvent.ended, false)
        }
        player?.addListener(this, PlayerEvent.playing){ event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
        }

        player?.addListener(this, PlayerEvent.play) { event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            boundListener?.onKalturaStateChanged(PlayerEvent.play, true)
        }

        player?.addListener(this, PlayerEvent.pause) { event ->
            APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            // A pause sent while an ad is active or while the player still reports playing is
            // treated as ad-driven and kept from the listener, so the listener does not see
            // content as paused during an ad break.
            val isAdBreak = player?.adController?.isAdActive ?: false
            val isPlaying = player?.isPlaying ?: false
            if (!isPlaying && !isAdBreak) {
                boundListener?.onKalturaStateChanged(PlayerEvent.pause, false)
            } else APLogger.debug(TAG, "PlayerEvent ${event.eventType()} is not sent to RN since it was most likely caused by ad break")
        }

        player?.addListener(this, PlayerEvent.error) { event ->
            APLogger.error(TAG, "Error PlayerEvent ${event.error.message} isFatal = ${event.error.isFatal} Kaltura error category: ${event.error.errorCategory.name} Exception message: ${event.error.exception?.message} StackTrace: ${event.error.exception?.getStackTraceAsString()}", event.error.exception)
            // Errors that are not fatal are only logged; only fatal ones reach the listener.
            if (event.error.isFatal) boundListener?.onKalturaError(event.error)
        }

        // Position, buffer position and duration are forwarded on every playhead update.
        player?.addListener(this, PlayerEvent.playheadUpdated) { event ->
            boundListener?.onPositionUpdate(event.position, event.bufferPosition, event.duration)
        }

    }

    private fun addPlayerStateListener() {
        player?.addListener(this, PlayerEvent.stateChanged) { event ->
            APLogger.debug(TAG, "State changed from ${event.oldState} to ${event.newState}")
            playerState = event.newState
            // Only the first READY after loadMedia runs this setup. Later READY states, such as
            // after buffering, skip it because entryLoaded stays true until the next loadMedia.
            if (playerState == PlayerState.READY && !entryLoaded) {
                entryLoaded = true
                updateVolumeSettings()
                // When autoplay is on, the player starts by itself, so this starts playback only
                // when autoplay is off and play is still wanted.
                if (shouldPlayWhenReady && player?.isAutoPlay == false) player?.play()
            }
        }
    }

    private fun loadMedia(playableData: ParsedPlayableData) {
        // The player is configured for this entry before any media is set or requested.
        KalturaMediaBuilder.configure(player!!, playableData)
        // Ad info and the loaded flag belong to the previous entry and are cleared so the READY
        // handler runs again for this one.
        currentAdInfo = null
        entryLoaded = false
        // Only the first source's URL decides the path: if it is present, the entry is built and
        // set locally with no provider lookup.
        if (!playableData.sources.isNullOrEmpty()
            && !playableData.sources!![0].url.isNullOrEmpty()) {

            val mediaEntry = KalturaMediaBuilder.buildMediaEntry(playableData)
            setMediaEntry(mediaEntry)

            // The start position is applied after the media is set, and only when the parsed data
            // has one.
            playableData.startPosition?.let { player?.setStartPosition(it.toLong()) }

            return
        }

        // A load failure is reported to the listener as a SOURCE_ERROR PKError carrying the
        // provider's message.
        val onEntryLoadListener: KalturaPlayer.OnEntryLoadListener =
            KalturaPlayer.OnEntryLoadListener { _, mediaEntry, kalturaPlayerError ->
                when {
                    kalturaPlayerError != null -> {
                        APLogger.error(TAG, "Failed to open entry ${playableData.entryId} ${kalturaPlayerError.message}")
                        boundListener?.onKalturaError(PKError(PKPlayerErrorType.SOURCE_ERROR, kalturaPlayerError.message, null))
                    }
                    // The player can be released while the request is still pending; in that case
                    // the loaded entry is dropped.
                    player == null -> {
                        // No op
                    }
                    else -> {
                        APLogger.debug(TAG, "Loaded entry ${playableData.entryId}")
                        setMediaEntry(mediaEntry)
                    }
                }
            }

        when (type) {
            KalturaPlayer.Type.ovp -> {
                player?.loadMedia(KalturaMediaBuilder.buildOvpMediaOptions(playableData), onEntryLoadListener)
            }

            KalturaPlayer.Type.ott -> {
                player?.loadMedia(KalturaMediaBuilder.buildOttMediaOptions(playableData), onEntryLoadListener)
            }

            // A basic player has no provider to fetch from, so an entry without a URL is only
            // logged and no error reaches the listener.
            KalturaPlayer.Type.basic -> {
                APLogger.error(TAG,"Missing media url passed to basic (non OTT/OVP) player")
            }
        }
    }
    /**
     * Set when an ad starts and cleared on completion, on ad error and in loadMedia; it lets skip,
     * click, end and error events carry the current ad's details.
     */
    private var currentAdInfo: AdInfo? = null

    private fun mapAdInfo(adInfo: AdInfo?): Map<String, Any?> {
        // Without a current ad the event is still sent, with an empty payload.
        if (adInfo == null) return emptyMap()
        return mapOf(
            "ad_id" to adInfo.adId,
            "system" to adInfo.adSystem,
            "ad_type" to adInfo.adContentType,
            "creative" to adInfo.creativeId,
            "advertiser" to adInfo.advertiserName,
            "ad_duration" to adInfo.adDuration,
            "total_ads" to adInfo.podCount,
            "position" to adInfo.podIndex,
            "start_time" to adInfo.adPodTimeOffset,
        )
    }

    private fun setMediaEntry(mediaEntry: PKMediaEntry) {
        player?.setMedia(mediaEntry)
    }

    /**
     * Only ad start, break start and end, skip, completion, click and error reach the listener;
     * the other ad events are only logged.
     */
    private fun subscribeToAdEvents() {
        player?.addListener(this, AdEvent.started) { event ->
            currentAdInfo = event.adInfo
            APLogger.debug(TAG, "AD_STARTED")
            boundListener?.onAdEvent("onAdBegin", mapAdInfo(currentAdInfo))
        }
        player?.addListener(this, AdEvent.contentResumeRequested) {
            APLogger.debug(TAG, "ADS_PLAYBACK_ENDED")
        }
        player?.addListener(this, AdEvent.contentPauseRequested) {
            APLogger.debug(TAG, "AD_CONTENT_PAUSE_REQUESTED")
        }
        player?.addListener(this, AdEvent.adPlaybackInfoUpdated) { event ->
            APLogger.debug(TAG, "AD_PLAYBACK_INFO_UPDATED ${event.width}/${event.height}/${event.bitrate}")
        }
        player?.addListener(this, AdEvent.skippableStateChanged) {
            APLogger.debug(TAG, "SKIPPABLE_STATE_CHANGED")
        }
        player?.addListener(
            this, AdEvent.adRequested
        ) { event ->
            APLogger.debug(TAG, "AD_REQUESTED adtag = ${event.adTagUrl}")
        }
        player?.addListener(this, AdEvent.playHeadChanged) { _ ->
        }
        player?.addListener(this, AdEvent.adBreakStarted) { event ->
            APLogger.debug(TAG, "AD_BREAK_STARTED")
            boundListener?.onAdEvent("onAdBreakBegin", emptyMap())
        }
        player?.addListener(this, AdEvent.loaded) { event ->
            APLogger.debug(TAG, "AD_LOADED ${event.adInfo.adIndexInPod}/${event.adInfo.totalAdsInPod}")
        }
        player?.addListener(this, AdEvent.resumed) {
            APLogger.debug(TAG, "AD_RESUMED")
        }
        player?.addListener(this, AdEvent.paused) {
            APLogger.debug(TAG, "AD_PAUSED")
        }
        player?.addListener(this, AdEvent.skipped) { event ->
            APLogger.debug(TAG, "AD_SKIPPED")
            // Skipping does not clear currentAdInfo; the completed or error handler does that.
            boundListener?.onAdEvent("onAdSkipped", mapAdInfo(currentAdInfo))
        }
        player?.addListener(this, AdEvent.allAdsCompleted) {
            APLogger.debug(TAG, "AD_ALL_ADS_COMPLETED")
        }
        player?.addListener(this, AdEvent.completed) { event ->
            APLogger.debug(TAG, "AD_COMPLETED")
            boundListener?.onAdEvent("onAdEnd", mapAdInfo(currentAdInfo))
            currentAdInfo = null
        }
        player?.addListener(this, AdEvent.firstQuartile) {
            APLogger.debug(TAG, "FIRST_QUARTILE")
        }
        player?.addListener(this, AdEvent.midpoint) {
            APLogger.debug(TAG, "MIDPOINT")
        }
        player?.addListener(this, AdEvent.thirdQuartile) {
            APLogger.debug(TAG, "THIRD_QUARTILE")
        }
        player?.addListener(this, AdEvent.adBreakEnded) { event ->
            APLogger.debug(TAG, "AD_BREAK_ENDED")
            boundListener?.onAdEvent("onAdBreakEnd", emptyMap())
        }
        player?.addListener(this, AdEvent.adClickedEvent) { event ->
            APLogger.debug(TAG, "AD_CLICKED url = ${event.clickThruUrl}")
            // Map addition merges the click URL into the ad fields, and for a duplicate key the
            // right-hand value wins.
            boundListener?.onAdEvent("onAdClicked", mapAdInfo(currentAdInfo) + mapOf("url" to event.clickThruUrl))
        }
        player?.addListener(this, AdEvent.error) { event ->
            val error = mapAdInfo(currentAdInfo) + mapOf(
                "error" to event.error.errorType.name,
                "message" to (event.error.message ?: "null")
            )
            APLogger.getLogger().error(
                TAG,
                "AD_ERROR: ${event.error.errorType.name} ${event.error.message}",
                event.error.exception,
                error
            )
            boundListener?.onAdEvent("onAdError", error)
            currentAdInfo = null
        }
    }


    /**
     * Applied on the first READY, on play() and on setMuted; it does nothing until setMuted has
     * set a volume.
     */
    private fun updateVolumeSettings() {
        volume?.let { player?.setVolume(it) }
    }

    override val isPlaying: Boolean
        get() = player?.isPlaying == true

    /**
     * The order matters. The listener is bound and events are registered before loadMedia, so the
     * first READY and any load error are not missed.
     */
    override fun attach(view: RelativeLayout, listener: IPlayer.CombinedEventListener) {
        boundListener = listener
        view.addView(player!!.playerView)

        addPlayerEventsListener()
        addPlayerStateListener()
        subscribeToAdEvents()

        if(!isAutoFitEnabled){
            // With auto-fit off, sizing the player view is handed to the manual resizer attached
            // to this layout.
            PlayerViewManualFitResizer().addViewRenderedListener(view, player!!)
        }

        playableData?.let {
            loadMedia(it)
        }
    }

    /**
     * The player is destroyed and set to null, so a later attach on this instance fails at
     * player!!.
     */
    override fun detach() {
        release()
        boundListener = null
    }

    /**
     * Clamped to duration: at 50000 ms with duration 60000 and a skip of 15000, the target of
     * 65000 becomes 60000.
     */
    override fun ff(skipTime: Long) {
        player?.let {
            val toSeekMs = it.currentPosition + skipTime
            it.seekTo(toSeekMs.coerceAtMost(it.duration))
        }
    }

    override val bufferedPosition: Long
        get() = player?.bufferedPosition ?: 0L

    override val currentPosition: Long
        get() = player?.currentPosition ?: 0L

    override val duration: Long
        get() = player?.duration ?: 0L

    override val isCurrentWindowLive: Boolean
        get() = player?.isLive == true

    /**
     * Becomes true only after the current entry has reached READY, not when the player merely
     * exists.
     */
    override val isReady: Boolean
        get() = player != null && entryLoaded


    /**
     * Setting the value records the intent and at once calls play or pause with it.
     */
    override var playWhenReady: Boolean
        get() = shouldPlayWhenReady
        set(value) {
            if (value) {
                shouldPlayWhenReady = true
                play()
            } else {
                shouldPlayWhenReady = false
                pause()
            }
        }

    override val playerImpl: Any?
        get() = player

    /**
     * Called by the lifecycle registered in the constructor; after release the player is null and
     * the call does nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() = player?.onApplicationPaused()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() = player?.onApplicationResumed()

    /**
     * The media is loaded now only if attach has already run; otherwise attach loads the stored
     * playableData.
     */
    override fun open(entry: Map<String, *>) {
        this.entry = entry
        playableData = PlayableDataParser.parse(entry)
        if (player != null && boundListener != null) {
            loadMedia(playableData!!)
        }
    }

    override fun pause() {
        APLogger.debug(TAG, "Pause requested from API")
        shouldPlayWhenReady = false
        player?.pause()
    }

    override fun play() {
        APLogger.debug(TAG, "Play requested from API")
        shouldPlayWhenReady = true
        // Before the entry is READY, only the intent is recorded, and the stateChanged handler
        // starts playback later.
        if (entryLoaded) {
            updateVolumeSettings()
            player?.play()
        }
    }

    override fun release() {
        player?.run {
            // Listeners registered under this instance are removed before stop, so events from
            // stopping and destroying are not forwarded.
            removeListeners(this@PlayerKaltura)
            stop()
            destroy()
            player = null
        }
        // Removing the observer ends the lifecycle callbacks for this instance.
        if (context is LifecycleOwner) {
            context.lifecycle.run {
                removeObserver(this@PlayerKaltura)
            }
        }
    }

    /**
     * Clamped at zero: at 5000 ms a rewind of 10000 seeks to 0.
     */
    override fun rw(skipTime: Long) {
        player?.let {
            val toSeekMs = it.currentPosition - skipTime
            it.seekTo(toSeekMs.coerceAtLeast(0L))
        }
    }

    override fun seekTo(positionMs: Long) {
        APLogger.debug(TAG, "Seek to $positionMs from API")
        player?.seekTo(positionMs)
    }

    override fun setMuted(value: Boolean) {
        // The volume is stored and applied now when a player exists; the first READY or play()
        // applies it again.
        volume = if (value) 0.0f else 1.0f
        updateVolumeSettings()
    }

    override fun stop() {
        APLogger.debug(TAG, "Stop requested from API")
        // Clearing the intent stops the READY handler from restarting playback on its own.
        shouldPlayWhenReady = false
        player?.stop()
    }
}
