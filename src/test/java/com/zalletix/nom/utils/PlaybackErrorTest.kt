/*
 * Exercises PlayerManager's error handling and HlsSegmentErrorHandler with real ExoPlayer playback
 * from the fake server. open() gets a TestPlayerActivity and the shared PlayerManager from
 * openPlayer(), and drop() releases and discards the singleton so no state crosses tests. pump()
 * advances the main looper until a condition holds. Tests read the loading events the activity
 * records and count requests per path to see how many attempts were made. The last test drives the
 * segment handler directly against a bare ExoPlayer.
 */
package com.zalletix.nom.utils

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.zalletix.nom.testutil.TestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PLAYER_PACKAGE])
class PlaybackErrorTest {
    @get:Rule
    val env = TestServer()
    private lateinit var activity: TestPlayerActivity
    private lateinit var pm: PlayerManager
    /**
     * Expected error event: the activity prefixes "error:" to the message it receives through
     * onVideoLoadingError.
     */
    private val failed = "error:播放失败: Source error"

    @Before
    fun open() {
        openPlayer().let { activity = it.first; pm = it.second }
    }

    @After
    fun drop() = dropPlayerManager()

    /**
     * Number of times the server saw the path, i.e. the number of load attempts.
     */
    private fun count(path: String) = env.paths().count { it == path }

    @Test
    fun aMissingHlsSegmentIsSkipped() {
        // Four segments of 2.048 s each, with s0 not served.
        pm.startPlay(serveHls(env.server, 4, missing = setOf(0)))
        pump { pm.isPlaying() }
        // A position of at least 2048 ms means playback started past the first, missing segment.
        assertTrue(pm.getCurrentPosition() >= 2048)
        assertEquals(1, count("/hls/s1.aac"))
        assertEquals("HLS片段统计: 错误=1, 跳过=1, 成功=1, 成功率=100%", pm.getHlsSegmentStats())
        assertEquals(1f, pm.getHlsSegmentSuccessRate())
        // The skipped segment raises no error event.
        assertEquals(listOf("loading", "loading", "complete"), activity.events)
    }

    @Test
    fun aMalformedPlaylistIsRetriedTwiceThenReported() {
        // The #EXTINF duration "x" cannot be parsed, so the playlist itself fails.
        env.server.serveFile("/m/bad.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:x,\ns0.aac\n".toByteArray())
        pm.startPlay(env.server.baseUrl() + "m/bad.m3u8")
        pump { failed in activity.events }
        // Three loading events and three requests: the first attempt plus two retries, then the
        // error is reported.
        assertEquals(listOf("loading", "loading", "loading", failed), activity.events)
        assertEquals(3, count("/m/bad.m3u8"))
    }

    @Test
    fun aMissingFileIsRetriedTwiceThenReported() {
        // Nothing is served at this path, so every attempt fails.
        pm.startPlay(env.server.baseUrl() + "m/none.wav")
        pump { failed in activity.events }
        assertEquals(listOf("loading", "loading", "loading", failed), activity.events)
    }

    @Test
    fun anUnsupportedFileIsReportedWithoutRetry() {
        // Filler bytes served as MP4 cannot be parsed as media.
        env.server.serveFile("/m/bad.mp4", "video/mp4", ByteArray(4000) { 7 })
        pm.startPlay(env.server.baseUrl() + "m/bad.mp4")
        pump { failed in activity.events }
        // An unparseable file fails at once: one loading event, one request, no retry.
        assertEquals(listOf("loading", failed), activity.events)
        assertEquals(1, count("/m/bad.mp4"))
    }

    @Test
    fun aRetryResumesAtThePositionWhenTheFileComesBack() {
        // The file is not served yet, and the seek to 5000 ms happens before the first failure.
        pm.startPlay(env.server.baseUrl() + "m/late.wav")
        pm.seekTo(5000)
        pump { pm.exoPlayer!!.playerError != null }
        // Serving the file after the first error lets the pending retry succeed.
        serveWav(env.server, "/m/late.wav")
        pump { pm.isPlaying() }
        // The retry resumes near the seek position rather than from 0.
        assertTrue(pm.getCurrentPosition() in 5000..6000)
        assertFalse(activity.events.any { it.startsWith("error") })
    }

    @Test
    fun theSegmentHandlerSkipsAtMostThreeSegmentsInARow() {
        val handler = HlsSegmentErrorHandler()
        assertEquals(1f, handler.getSuccessRate())
        val player = ExoPlayer.Builder(activity).build()
        val missing = PlaybackException("404", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // With no player nothing can be skipped.
        assertFalse(handler.handleSegmentError(missing, null))
        player.setMediaItem(MediaItem.fromUri(env.server.baseUrl() + "a.wav"))
        // A non-HLS media item is not handled.
        assertFalse(handler.handleSegmentError(missing, player))
        player.setMediaItem(MediaItem.fromUri(env.server.baseUrl() + "v.m3u8"))
        val decoding = PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
        // A decoding error is not handled, while the HTTP status error above is once an HLS item
        // is set.
        assertFalse(handler.handleSegmentError(decoding, player))
        repeat(3) { assertTrue(handler.handleSegmentError(missing, player)) }
        // Three skips from position 0 leave the player at 30 000 ms, which is 10 000 ms per skip.
        assertEquals(30_000L, player.currentPosition)
        assertTrue(handler.isCurrentlySkipping)
        // A fourth error in a row is refused, yet it still counts toward the error total below.
        assertFalse(handler.handleSegmentError(missing, player))
        assertEquals("HLS片段统计: 错误=4, 跳过=3, 成功=0, 成功率=0%", handler.getStats())
        // reset() lets skipping start again but keeps the totals: the stats that follow show five
        // errors and four skips.
        handler.reset()
        assertTrue(handler.handleSegmentError(missing, player))
        handler.onSegmentPlaySuccess()
        // With one success against those totals the rate drops to 0.25.
        assertEquals(0.25f, handler.getSuccessRate())
        assertEquals("HLS片段统计: 错误=5, 跳过=4, 成功=1, 成功率=25%", handler.getStats())
        player.release()
    }
}
