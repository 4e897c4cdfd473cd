package com.calletro.kalturaplugin.config

import com.calletro.kalturaplugin.PlayerKaltura
import com.kaltura.tvplayer.PlayerInitOptions

class KalturaInitOptionsBuilder {
    /**
     * The KS is the one stored now, read through PlayerKaltura.KS.
     */
    fun build(partnerId: Int, isAutoFitEnabled: Boolean) = PlayerInitOptions(partnerId).apply {
        ks = PlayerKaltura.KS
        isAutoFit = isAutoFitEnabled
    }
}
