// Stand-in for the video player SDK's player types (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.tvplayer

import android.content.Context

class KalturaOvpPlayer private constructor(context: Context, options: PlayerInitOptions) : KalturaPlayer(context, options) {
    companion object {
        fun create(context: Context, options: PlayerInitOptions) = KalturaOvpPlayer(context, options)
    }
}

class KalturaOttPlayer private constructor(context: Context, options: PlayerInitOptions) : KalturaPlayer(context, options) {
    companion object {
        fun create(context: Context, options: PlayerInitOptions) = KalturaOttPlayer(context, options)
    }
}

class KalturaBasicPlayer private constructor(context: Context, options: PlayerInitOptions) : KalturaPlayer(context, options) {
    companion object {
        fun create(context: Context, options: PlayerInitOptions) = KalturaBasicPlayer(context, options)
    }
}
