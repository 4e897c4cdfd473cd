/*
 * Drives PlayerKaltura through the plug-in against the in-memory KalturaPlayer, whose clock moves
 * only when idle runs the main looper. Each test builds a player with create or attached, feeds it
 * entries and posted SDK events, and then checks the Recorder's callbacks and the SDK player's
 * state. setMedia defers canPlay and READY to the looper, so most checks need an idle() between
 * open and the assertion.
 */
package com.calletro.kalturaplugin

import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.calletro.storage.LocalStorage
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.player.*
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.playkit.plugins.ads.AdInfo
import com.kaltura.tvplayer.*
import com.kaltura.tvplayer.KalturaPlayer.Type.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerKalturaTest {
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val activity = host.get()
    private val recorder = Recorder()
    /**
     * Duration is 60 s and start is 5 s, so a ready player sits at 5000 ms of 60000 ms.
     */
    private val urlEntry = mapOf("entryId" to "e1", "sources" to listOf(mapOf("url" to "http://localhost/e1.m3u8")), "duration" to 60, "startPosition" to 5)

    /**
     * Advances the main looper by ms and runs what is due. With 0 it runs only work already
     * posted, such as the deferred canPlay.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun create(type: KalturaPlayer.Type = ovp, autoFit: Boolean = true, ksKey: String? = "ks") =
        KalturaPlayerPlugin(42, type, autoFit, ksKey).createPlayer(activity)

    private fun attached(type: KalturaPlayer.Type = ovp, listener: Recorder = recorder) =
        create(type).also { it.attach(activity.layout, listener) }

    /**
     * One idle makes the entry ready, and with playWhenReady left at its default the player is
     * then playing.
     */
    private fun playing() = attached().also { it.open(urlEntry); idle() }

    /**
     * Fails after release, when playerImpl is null.
     */
    private val IPlayer.kp get() = playerImpl as KalturaPlayer

    @Test
    fun startCreatesPlayerOfConfiguredType() {
        val plugin = KalturaPlayerPlugin(42, ott, true, "ks")
        assertSame(plugin, KalturaPlayerPlugin.instance)
        val player = plugin.createPlayer(activity)
        assertTrue(player is PlayerKaltura && player.playerImpl is KalturaOttPlayer)
        assertEquals(42, player.kp.initOptions.partnerId)
    }

    @Test
    fun sessionKsIsReadFromStorageIntoInitOptions() {
        LocalStorage.set("key", "ks-1", "ns")
        val player = create(ksKey = "ns.key")
        assertEquals("ks-1", PlayerKaltura.KS)
        assertEquals("ks-1", player.kp.initOptions.ks)
    }

    @Test
    fun ksKeyForms() {
        // A key with dots splits at the first one, so a.b.c reads key b.c in namespace a. A key
        // with no dot is read without a namespace, and an empty key gives no KS.
        LocalStorage.set("b.c", "ks-abc", "a")
        LocalStorage.set("token", "ks-plain")
        KalturaPlayerPlugin(1, ovp, true, "a.b.c")
        assertEquals("ks-abc", PlayerKaltura.KS)
        KalturaPlayerPlugin(1, ovp, true, "token")
        assertEquals("ks-plain", PlayerKaltura.KS)
        KalturaPlayerPlugin(1, ovp, true, "")
        assertNull(PlayerKaltura.KS)
        // KS is read from the current plug-in on each access, so clearing instance clears it.
        KalturaPlayerPlugin.instance = null
        assertNull(PlayerKaltura.KS)
    }

    @Test
    fun createsEachTypeAndFollowsHostLifecycle() {
        // Each type gives its own SDK subclass, and with auto-fit on the view fills its parent.
        mapOf(ovp to KalturaOvpPlayer::class, ott to KalturaOttPlayer::class, basic to KalturaBasicPlayer::class).forEach { (type, kind) ->
            val kp = create(type).kp
            assertEquals(kind, kp::class)
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, kp.playerView.layoutParams.height)
        }
        assertFalse(create(autoFit = false).kp.initOptions.isAutoFit)
        val player = playing()
        // The activity's lifecycle reaches the player: pausing the activity stops playback, and
        // resuming restarts it because it was playing.
        host.pause()
        assertFalse(player.isPlaying)
        host.resume()
        assertTrue(player.isPlaying)
    }

    @Test
    fun attachShowsViewLoadsEarlierEntryAndFitsManually() {
        val player = create(autoFit = false)
        // An entry opened before attach is kept, and it is loaded only when attach adds the view.
        player.open(urlEntry)
        assertNull(player.kp.mediaEntry)
        player.attach(activity.layout, recorder)
        assertSame(activity.layout, player.kp.playerView.parent)
        assertEquals("e1", player.kp.mediaEntry?.id)
        idle()
        assertEquals(1, recorder.count("canPlay"))
        // Auto-fit is off, so the view takes the laid-out container's size.
        assertTrue(activity.layout.width > 0)
        assertEquals(activity.layout.width, player.kp.playerView.layoutParams.width)
        assertEquals(activity.layout.height, player.kp.playerView.layoutParams.height)
    }

    @Test
    fun opensDirectUrlEntry() {
        val player = attached()
        // Mute set before open survives it: the 0.5 volume set directly is back to 0 once the
        // entry is ready.
        player.setMuted(true)
        player.kp.setVolume(0.5f)
        player.open(urlEntry)
        val media = player.kp.mediaEntry!!
        assertEquals("e1", media.id)
        assertEquals(listOf("http://localhost/e1.m3u8"), media.sources.map { it.url })
        assertEquals(60_000L, media.duration)
        idle()
        // startPosition 5 s lands at 5000 ms.
        assertEquals(5_000L, player.currentPosition)
        assertEquals(0f, player.kp.volume)
        assertTrue(player.isPlaying)
    }

    @Test
    fun opensEntryByIdThroughProvider() {
        val media = PKMediaEntry("1_abc", duration = 30_000)
        KalturaPlayer.catalog["1_abc"] = media
        // OVP and OTT both fetch by id through loadMedia, which looks the id up in the catalog.
        for (type in listOf(ovp, ott)) {
            val player = attached(type)
            player.open(mapOf("entryId" to "1_abc"))
            idle()
            assertSame(media, player.kp.mediaEntry)
        }
    }

    @Test
    fun providerErrorAndLoadAfterRelease() {
        // An unknown id reaches the listener as a SOURCE_ERROR whose message names the id.
        attached(ott).open(mapOf("entryId" to "missing"))
        idle()
        val error = recorder.last("error") as PKError
        assertEquals(PKPlayerErrorType.SOURCE_ERROR, error.errorType)
        assertTrue(error.message!!.contains("missing"))
        KalturaPlayer.catalog["1_abc"] = PKMediaEntry("1_abc")
        val player = attached(ovp)
        val kp = player.kp
        player.open(mapOf("entryId" to "1_abc"))
        // Releasing before the posted load completes leaves no entry set.
        player.release()
        idle()
        assertNull(kp.mediaEntry)
    }

    @Test
    fun basicPlayerWithoutUrlLoadsNothing() {
        // A basic player given only an id loads nothing and logs an error under PlayerKaltura.TAG.
        val player = attached(basic)
        player.open(mapOf("entryId" to "1_abc"))
        idle()
        assertNull(player.kp.mediaEntry)
        assertTrue(ShadowLog.getLogsForTag(PlayerKaltura.TAG).any { it.type == Log.ERROR })
    }

    @Test
    fun playbackControlsWithClampedSkips() {
        val player = playing()
        player.pause()
        assertFalse(player.isPlaying)
        player.setMuted(true)
        assertEquals(0f, player.kp.volume)
        player.kp.setVolume(0.5f)
        // play reapplies mute and undoes the 0.5 set directly, while unmuting gives full volume 1.
        player.play()
        assertTrue(player.isPlaying)
        assertEquals(0f, player.kp.volume)
        player.setMuted(false)
        assertEquals(1f, player.kp.volume)
        // 50000 + 30000 is capped at the 60000 duration, and 10000 - 30000 is capped at 0.
        player.seekTo(50_000)
        player.ff(30_000)
        assertEquals(60_000L, player.currentPosition)
        player.seekTo(10_000)
        player.rw(30_000)
        assertEquals(0L, player.currentPosition)
        player.playWhenReady = false
        assertFalse(player.isPlaying || player.playWhenReady)
        player.playWhenReady = true
        assertTrue(player.isPlaying)
        // stop also clears playWhenReady.
        player.stop()
        assertFalse(player.isPlaying || player.playWhenReady)
    }

    @Test
    fun playWaitsForFirstReadyAndHonoursWishes() {
        val player = attached()
        player.open(urlEntry)
        // A play call made before the entry is ready is held until canPlay, then reported once.
        player.play()
        assertEquals(0, recorder.count("play"))
        idle()
        assertEquals(1, recorder.count("play"))
        val off = attached(listener = Recorder())
        // Setting playWhenReady to false before open keeps the ready entry paused.
        off.playWhenReady = false
        off.open(urlEntry)
        idle()
        assertFalse(off.isPlaying)
        val auto = Recorder()
        // With autoplay the play callback still comes only once.
        attached(listener = auto).open(urlEntry + ("autoplay" to true))
        idle()
        assertEquals(1, auto.count("play"))
    }

    @Test
    fun status() {
        val player = attached()
        player.open(urlEntry)
        // isReady stays false from open until the deferred READY state.
        assertFalse(player.isReady)
        // Three ticks of 1000 ms move 5000 to 8000, and buffered sits 10000 ms ahead at 18000.
        idle(3_000)
        assertTrue(player.isReady && player.isPlaying)
        assertEquals(8_000L, player.currentPosition)
        assertEquals(60_000L, player.duration)
        assertEquals(18_000L, player.bufferedPosition)
        assertFalse(player.isCurrentWindowLive)
        assertEquals(urlEntry, player.entry)
        assertTrue(player.playerImpl is KalturaOvpPlayer)
        KalturaPlayer.catalog["live"] = PKMediaEntry("live", isLive = true)
        // Opening another entry makes the player not ready again until the looper runs.
        player.open(mapOf("entryId" to "live"))
        assertFalse(player.isReady)
        idle()
        assertTrue(player.isCurrentWindowLive)
    }

    @Test
    fun playerEventsReachListenerAndOnlyFatalErrors() {
        val player = attached()
        // A 7 s duration lets the start at 5 s run to the end within two ticks.
        player.open(urlEntry + ("duration" to 7))
        idle()
        player.kp.post(PlayerEvent.TracksAvailable(PKTracks(listOf(VideoTrack("v1", PKVideoCodec.AVC, "avc1", 800)),
            listOf(AudioTrack("a1", PKAudioCodec.AAC, "mp4a", 128, "en", "En")), listOf(TextTrack("t1", "text/vtt", "en", "En")))))
        // Codecs become their enum names and bitrates stay Long, while audio and text tracks add
        // language and label.
        assertEquals(mapOf(
            "video" to listOf(mapOf("id" to "v1", "codecType" to "AVC", "codecName" to "avc1", "bitrate" to 800L)),
            "audio" to listOf(mapOf("id" to "a1", "codecType" to "AAC", "codecName" to "mp4a", "bitrate" to 128L, "language" to "en", "label" to "En")),
            "text" to listOf(mapOf("id" to "t1", "mime" to "text/vtt", "language" to "en", "label" to "En"))), recorder.last("tracks"))
        val fatal = PKError(PKPlayerErrorType.SOURCE_ERROR, "boom", null)
        // The recoverable error is dropped, and only the fatal one is forwarded.
        player.kp.post(PlayerEvent.Error(PKError(PKPlayerErrorType.SOURCE_ERROR, "stall", null, PKError.Category.RECOVERABLE)))
        player.kp.post(PlayerEvent.Error(fatal))
        assertEquals(listOf("error" to fatal), recorder.calls.filter { it.first == "error" })
        idle(2_000)
        // The ticks give 6000 and then 7000, the buffer is capped at the 7000 duration, and the
        // second tick ends playback.
        assertEquals(listOf(listOf(6_000L, 7_000L, 7_000L), listOf(7_000L, 7_000L, 7_000L)), recorder.calls.filter { it.first == "position" }.map { it.second })
        player.play()
        player.pause()
        // isPlaying rides along with each event: null for canPlay, and false for ended and pause.
        assertEquals(listOf("canPlay" to null, "play" to true, "ended" to false, "play" to true, "pause" to false),
            recorder.calls.filter { it.first in setOf("canPlay", "play", "pause", "ended") })
    }

    @Test
    fun pauseDuringAdBreakOrWhilePlayingIsNotForwarded() {
        val player = playing()
        // A pause event posted while the player still reports playing is not forwarded.
        player.kp.post(PlayerEvent(PlayerEvent.pause))
        player.kp.post(AdEvent(AdEvent.adBreakStarted))
        // A pause during an ad break is not forwarded either, but after adBreakEnded it is.
        player.pause()
        assertEquals(0, recorder.count("pause"))
        player.kp.post(AdEvent(AdEvent.adBreakEnded))
        player.pause()
        assertEquals(1, recorder.count("pause"))
    }

    @Test
    fun adEventsReachListenerAndAdInfoIsCleared() {
        val player = playing()
        val started = AdEvent.AdInfoEvent(AdEvent.started, AdInfo("ad1", "sys", "video", "cr1", "adv", 15, 2, 1, 0, 1, 2))
        // The map the listener gets from started's AdInfo carries 15, 2, 1 and 0 into ad_duration,
        // total_ads, position and start_time.
        val info = mapOf("ad_id" to "ad1", "system" to "sys", "ad_type" to "video", "creative" to "cr1", "advertiser" to "adv",
            "ad_duration" to 15L, "total_ads" to 2, "position" to 1, "start_time" to 0L)
        val click = AdEvent.AdClickedEvent("http://localhost/click")
        val url = mapOf("url" to "http://localhost/click")
        listOf(AdEvent(AdEvent.adBreakStarted), started, AdEvent(AdEvent.skipped), click, AdEvent(AdEvent.completed), click, started,
            AdEvent.Error(PKError(PKPlayerErrorType.SOURCE_ERROR, null, null)), AdEvent(AdEvent.skipped), started).forEach(player.kp::post)
        player.open(urlEntry)
        player.kp.post(AdEvent(AdEvent.skipped))
        player.kp.post(AdEvent(AdEvent.adBreakEnded))
        // Ad info is attached from started until completed or an ad error clears it, so a later
        // click or skip carries only its own data. A null error message arrives as the text null,
        // and open clears the info as well.
        assertEquals(listOf("onAdBreakBegin" to emptyMap<String, Any?>(), "onAdBegin" to info, "onAdSkipped" to info, "onAdClicked" to info + url,
            "onAdEnd" to info, "onAdClicked" to url, "onAdBegin" to info, "onAdError" to info + mapOf("error" to "SOURCE_ERROR", "message" to "null"),
            "onAdSkipped" to emptyMap(), "onAdBegin" to info, "onAdSkipped" to emptyMap(), "onAdBreakEnd" to emptyMap()),
            recorder.calls.filter { it.first.startsWith("onAd") })
    }

    @Test
    fun releaseRemovesListenersAndStopsPlayerAndAgainIsHarmless() {
        val player = playing()
        val kp = player.kp
        // Release drops playerImpl, stops the SDK player, clears its entry and removes the
        // lifecycle observer.
        player.release()
        assertNull(player.playerImpl)
        assertFalse(kp.isPlaying)
        assertNull(kp.mediaEntry)
        assertEquals(0, activity.lifecycle.observerCount)
        val calls = recorder.calls.size
        // Events from the released SDK player no longer reach the listener.
        kp.post(PlayerEvent(PlayerEvent.canPlay))
        assertEquals(calls, recorder.calls.size)
        // Calling detach and then release again after release throws nothing and leaves no
        // observer.
        player.detach()
        player.release()
        assertEquals(0, activity.lifecycle.observerCount)
    }
}
