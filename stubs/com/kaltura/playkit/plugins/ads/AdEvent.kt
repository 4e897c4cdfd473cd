// Stand-in for the video player SDK's ad events and ad controller (an ad service, not rebuilt here; no registry serves it).
package com.kaltura.playkit.plugins.ads

import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent

open class AdEvent(type: Type<*>) : PKEvent(type) {
    class AdInfoEvent(type: Type<AdInfoEvent>, val adInfo: AdInfo) : AdEvent(type)
    class AdPlaybackInfoUpdated(val width: Int, val height: Int, val bitrate: Int) : AdEvent(adPlaybackInfoUpdated)
    class AdRequestedEvent(val adTagUrl: String?) : AdEvent(adRequested)
    class AdClickedEvent(val clickThruUrl: String?) : AdEvent(adClickedEvent)
    class Error(val error: PKError) : AdEvent(AdEvent.error)

    companion object {
        val started = Type<AdInfoEvent>("started")
        val loaded = Type<AdInfoEvent>("loaded")
        val adPlaybackInfoUpdated = Type<AdPlaybackInfoUpdated>("adPlaybackInfoUpdated")
        val adRequested = Type<AdRequestedEvent>("adRequested")
        val adClickedEvent = Type<AdClickedEvent>("adClickedEvent")
        val error = Type<Error>("error")
        val contentResumeRequested = Type<AdEvent>("contentResumeRequested")
        val contentPauseRequested = Type<AdEvent>("contentPauseRequested")
        val skippableStateChanged = Type<AdEvent>("skippableStateChanged")
        val playHeadChanged = Type<AdEvent>("playHeadChanged")
        val adBreakStarted = Type<AdEvent>("adBreakStarted")
        val adBreakEnded = Type<AdEvent>("adBreakEnded")
        val resumed = Type<AdEvent>("resumed")
        val paused = Type<AdEvent>("paused")
        val skipped = Type<AdEvent>("skipped")
        val allAdsCompleted = Type<AdEvent>("allAdsCompleted")
        val completed = Type<AdEvent>("completed")
        val firstQuartile = Type<AdEvent>("firstQuartile")
        val midpoint = Type<AdEvent>("midpoint")
        val thirdQuartile = Type<AdEvent>("thirdQuartile")
    }
}

class AdController {
    /** True between an ad break's start and its end, as posted through the player. */
    var isAdActive = false
        internal set
}
