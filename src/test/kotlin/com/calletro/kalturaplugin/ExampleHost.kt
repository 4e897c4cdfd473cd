package com.calletro.kalturaplugin

import android.os.Looper
import com.calletro.storage.LocalStorage
import com.kaltura.tvplayer.KalturaPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example host, run by the README's second command; not part of the normal test run, and it asserts nothing.
 * It does a host app's part and prints every callback that the plug-in makes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val plugin = KalturaPlayerPlugin(12345, KalturaPlayer.Type.ovp, false, "session.ks")
        LocalStorage.set("ks", "example-ks", "session")
        val player = plugin.createPlayer(activity)
        player.attach(activity.layout, Recorder(print = true))
        player.open(mapOf("entryId" to "example", "sources" to listOf(mapOf("url" to "http://localhost/example.m3u8")), "duration" to 30))
        player.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        player.pause()
        println("paused at ${player.currentPosition} of ${player.duration} ms")
        player.release()
    }
}
