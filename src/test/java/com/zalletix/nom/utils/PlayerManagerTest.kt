/*
 * Covers PlayerManager playback through a real ExoPlayer bound to TestPlayerActivity's PlayerView.
 * It checks headers seen by the fake server, controls, end and loop reporting, host pause and
 * resume, player-type switching, floating-window mode, local files and ads. open() adds a listener
 * that records every play-state change into states. play() starts a URL and pumps until playing,
 * so most tests begin from a running player. request() takes the first server request for a path
 * so its headers can be inspected.
 */
package com.zalletix.nom.utils

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.zalletix.nom.testutil.TestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PLAYER_PACKAGE])
class PlayerManagerTest {
    @get:Rule
    val env = TestServer()
    private lateinit var activity: TestPlayerActivity
    private lateinit var pm: PlayerManager
    /**
     * Read on every use, so it follows whatever instance the manager holds; it throws once that
     * instance is null.
     */
    private val player get() = pm.exoPlayer!!
    private val states = mutableListOf<Boolean>()

    @Before
    fun open() {
        openPlayer().let { activity = it.first; pm = it.second }
        pm.setPlayStateChangeListener(object : PlayerManager.PlayStateChangeListener {
            override fun onPlayStateChanged(isPlaying: Boolean) { states += isPlaying }
        })
    }

    @After
    fun drop() = dropPlayerManager()

    private fun play(url: String = serveWav(env.server), headers: Map<String, String>? = null) {
        // startPlay has to accept the URL before waiting makes sense; otherwise pump would time
        // out.
        assertTrue(pm.startPlay(url, headers = headers))
        pump { pm.isPlaying() }
    }

    private fun request(path: String) = env.server.requests().first { it.path == path }

    @Test
    fun playsAProgressiveUrlWithHeadersInThePlayerView() {
        play(headers = mapOf("Referer" to "https://site.example/"))
        // The given Referer reaches the media request, and a browser-style default User-Agent is
        // added alongside it.
        assertEquals("https://site.example/", request("/media/a.wav").header("Referer"))
        assertTrue(request("/media/a.wav").header("User-Agent")!!.startsWith("Mozilla/5.0"))
        assertSame(player, activity.playerView.player)
        assertTrue("complete" in activity.events)
    }

    @Test
    fun withoutHeadersNoneAreAdded() {
        play()
        // With no headers, neither the default User-Agent nor a Referer is sent.
        assertFalse(request("/media/a.wav").header("User-Agent").orEmpty().startsWith("Mozilla"))
        assertNull(request("/media/a.wav").header("Referer"))
    }

    @Test
    fun playsHlsWithHeadersAndAGivenUserAgentReplacesTheDefault() {
        // A given User-Agent replaces the default on both the playlist and the segment requests.
        play(serveHls(env.server, 3), mapOf("User-Agent" to "NomTest/1", "Referer" to "https://site.example/"))
        for (path in listOf("/hls/v.m3u8", "/hls/s0.aac")) {
            assertEquals("NomTest/1", request(path).header("User-Agent"))
            assertEquals("https://site.example/", request(path).header("Referer"))
        }
    }

    @Test
    fun playsHlsWithoutHeaders() {
        play(serveHls(env.server, 3))
        assertNull(request("/hls/s0.aac").header("Referer"))
    }

    @Test
    fun controlsReachThePlayer() {
        play()
        pm.pause()
        assertFalse(player.playWhenReady)
        pm.resume()
        assertTrue(player.playWhenReady)
        // One change each for start, pause and resume.
        assertEquals(listOf(true, false, true), states)
        pm.seekTo(30_000)
        assertEquals(30_000L, pm.getCurrentPosition())
        pm.setRate(1.5f)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals(1.5f, pm.getRate())
        pm.setLoop(true)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        pm.setMute(true)
        assertEquals(0f, player.volume)
        pm.setVolume(50)
        assertEquals(0.5f, player.volume)
        // Volume is a percentage clamped to the player's range: 50 gives 0.5 and 150 gives 1.
        pm.setVolume(150)
        assertEquals(1f, player.volume)
        pm.setVolume(-10)
        pm.setMute(false)
        assertEquals(1f, player.volume)
        // stop() idles the player and clears its items but keeps the instance. release() drops it,
        // detaches the PlayerView and empties the container.
        pm.stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(0, player.mediaItemCount)
        pm.release()
        assertNull(pm.exoPlayer)
        assertNull(activity.playerView.player)
        assertEquals(0, activity.container.childCount)
    }

    @Test
    fun theEndIsReportedUnlessLooping() {
        // A one-second file reaches its end quickly.
        play(serveWav(env.server, seconds = 1))
        pump { "ended" in activity.events }
        var repeats = 0
        // Loop repeats show up as media-item transitions. Two of them with still only one ended
        // event mean looping suppresses the end report.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { repeats++ }
        })
        pm.setLoop(true)
        pm.seekTo(0)
        pump { repeats >= 2 }
        assertEquals(1, activity.events.count { it == "ended" })
    }

    @Test
    fun hostPauseStopsAndHostResumeRestartsOnlyWhatWasPlaying() {
        play()
        // A host pause halts playback and marks the player unhealthy, and the host resume restarts
        // it.
        pm.onHostPause()
        assertFalse(pm.isPlaying())
        assertFalse(pm.isPlayerHealthy())
        pm.onHostResume()
        assertTrue(player.playWhenReady)
        assertTrue(pm.isPlayerHealthy())
        // After a user pause, a host pause and resume must leave it paused.
        pm.pause()
        pm.onHostPause()
        pm.onHostResume()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun switchingThePlayerTypeReplaysTheCurrentVideoAtItsOwnPosition() {
        play()
        // a.wav's position and a host pause and resume come first, so the switch must replay b.wav
        // at its own 10 s, not a.wav's 30 s.
        pm.seekTo(30_000)
        pm.onHostPause()
        pm.onHostResume()
        play(serveWav(env.server, "/media/b.wav"))
        pm.seekTo(10_000)
        pm.switchPlayerType(activity, 1)
        assertEquals("/media/b.wav", player.currentMediaItem!!.localConfiguration!!.uri.path)
        assertEquals(10_000L, pm.getCurrentPosition())
    }

    @Test
    fun floatingWindowModeKeepsPlayingInTheBackground() {
        play()
        // In floating-window mode host pause and resume leave playback running.
        pm.setFloatingWindowMode(true)
        assertTrue(pm.isFloatingWindowMode())
        pm.onHostPause()
        assertTrue(pm.isPlaying())
        pm.onHostResume()
        assertTrue(pm.isPlaying())
    }

    @Test
    fun playsALocalFileAndRefusesAMissingOne() {
        // A 120-second WAV in the cache dir is played as a file URI; a path that does not exist is
        // refused with false.
        val file = File(activity.cacheDir, "local.wav").apply { writeBytes(wav(120)) }
        assertTrue(pm.playLocalFile(file.path))
        pump { pm.isPlaying() }
        assertEquals(Uri.fromFile(file), player.currentMediaItem!!.localConfiguration!!.uri)
        assertFalse(pm.playLocalFile(File(activity.cacheDir, "none.wav").path))
    }

    @Test
    fun anAdPausesTheMainPlayerAndItsEndRestoresThePosition() {
        play()
        pm.seekTo(30_000)
        // Waits until playback has moved past the seek, so the position saved at ad start is a
        // running value.
        pump { pm.getCurrentPosition() > 30_500 }
        pm.onAdPlaybackStart()
        val position = pm.getCurrentPosition()
        assertTrue(pm.isAdPlaying())
        assertFalse(player.playWhenReady)
        // The seek during the ad is undone when it ends: the saved position comes back and
        // playback resumes.
        pm.seekTo(0)
        pm.onAdPlaybackEnd()
        assertFalse(pm.isAdPlaying())
        assertEquals(position, pm.getCurrentPosition())
        assertTrue(player.playWhenReady)
    }
}
