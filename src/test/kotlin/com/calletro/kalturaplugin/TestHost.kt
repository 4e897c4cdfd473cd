/*
 * Supplies the host side for tests and the example. The activity's lifecycle is driven by hand
 * from onResume and onPause, and the listener records each callback as a name and value pair for
 * assertions.
 */
package com.calletro.kalturaplugin

import android.app.Activity
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent

/** The host's part in tests and in the example: an Activity that is a LifecycleOwner and shows a RelativeLayout. */
class HostActivity : Activity(), LifecycleOwner {
    /**
     * Receives only ON_RESUME and ON_PAUSE, both sent from this class.
     */
    override val lifecycle = LifecycleRegistry(this)
    lateinit var layout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = RelativeLayout(this)
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        // Sent before super.onPause, mirroring onResume, which sends its event after super.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }
}

/** The host's listener: records every callback, and prints it when asked. */
class Recorder(private val print: Boolean = false) : IPlayer.CombinedEventListener {
    val calls = mutableListOf<Pair<String, Any?>>()

    fun count(name: String) = calls.count { it.first == name }

    /**
     * Gives the value of the latest call with that name, and throws NoSuchElementException when
     * there is none.
     */
    fun last(name: String) = calls.last { it.first == name }.second

    private fun record(name: String, value: Any?) {
        calls += name to value
        if (print) println("callback $name: $value")
    }

    override fun onTracksChanged(tracks: Map<String, List<Map<String, Any?>>>) = record("tracks", tracks)
    /**
     * Named by the type's toString, such as canPlay, with isPlaying as the value.
     */
    override fun onKalturaStateChanged(type: PKEvent.Type<*>, isPlaying: Boolean?) = record("$type", isPlaying)
    override fun onKalturaError(error: PKError) = record("error", error)
    /**
     * Recorded as the list of position, buffer position and duration.
     */
    override fun onPositionUpdate(position: Long, bufferPosition: Long, duration: Long) =
        record("position", listOf(position, bufferPosition, duration))
    override fun onAdEvent(name: String, data: Map<String, Any?>) = record(name, data)
}
