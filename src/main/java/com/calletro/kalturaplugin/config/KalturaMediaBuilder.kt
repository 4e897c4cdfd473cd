/*
 * Turns a parsed entry into what the SDK loads: either a direct media entry built from its URLs,
 * or OVP or OTT options that carry the entry id and the KS stored at call time.
 */
package com.calletro.kalturaplugin.config

import com.calletro.kalturaplugin.PlayerKaltura
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PKMediaSource
import com.kaltura.tvplayer.KalturaPlayer
import com.kaltura.tvplayer.OTTMediaOptions
import com.kaltura.tvplayer.OVPMediaOptions

object KalturaMediaBuilder {
    /**
     * Called before each load, so the player autoplays only the entries that ask for it.
     */
    fun configure(player: KalturaPlayer, data: ParsedPlayableData) {
        player.isAutoPlay = data.autoplay
    }

    /**
     * Sources without a URL are dropped before indexing. A duration of 60 s gives 60000 ms, and no
     * duration gives 0.
     */
    fun buildMediaEntry(data: ParsedPlayableData) = PKMediaEntry(
        id = data.entryId,
        sources = data.sources.orEmpty().mapNotNull { it.url }.mapIndexed { index, url -> PKMediaSource("${data.entryId}_$index", url) },
        duration = ((data.duration ?: 0.0) * 1000).toLong()
    )

    fun buildOvpMediaOptions(data: ParsedPlayableData) = OVPMediaOptions(data.entryId, PlayerKaltura.KS)

    fun buildOttMediaOptions(data: ParsedPlayableData) = OTTMediaOptions(data.entryId, PlayerKaltura.KS)
}
