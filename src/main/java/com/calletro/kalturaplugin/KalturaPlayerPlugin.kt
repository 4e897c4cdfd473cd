package com.calletro.kalturaplugin

import android.content.Context
import com.kaltura.tvplayer.KalturaPlayer

/**
 * The plug-in's start: the host app creates it with the plug-in's settings, and it creates the players.
 */
class KalturaPlayerPlugin(
    val partnerId: Int,
    val playerType: KalturaPlayer.Type,
    val isAutoFitEnabled: Boolean,
    val ksStorageKey: String?
) {
    init {
        instance = this
    }

    fun createPlayer(context: Context): IPlayer = PlayerKaltura(context, partnerId, isAutoFitEnabled, playerType)

    companion object {
        /** The plug-in that the host created last. */
        var instance: KalturaPlayerPlugin? = null
    }
}
