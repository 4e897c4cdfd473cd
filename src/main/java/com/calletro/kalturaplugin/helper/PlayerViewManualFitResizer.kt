package com.calletro.kalturaplugin.helper

import android.view.View
import com.kaltura.tvplayer.KalturaPlayer

/**
 * Used when auto-fit is off: the player view takes the container's size once it is laid out, and again
 * whenever that size changes.
 */
class PlayerViewManualFitResizer {
    fun addViewRenderedListener(view: View, player: KalturaPlayer) {
        if (view.isLaidOut) player.setPlayerView(view.width, view.height)
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                player.setPlayerView(right - left, bottom - top)
            }
        }
    }
}
