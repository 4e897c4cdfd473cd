// Stand-in for the video player SDK's init options (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.tvplayer

class PlayerInitOptions(val partnerId: Int) {
    var ks: String? = null
    var isAutoFit: Boolean = true
}
