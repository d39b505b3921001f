/*
 * Checks PlayerDiagnostics against the shared PlayerManager. diagnosePlayerHealth() describes the
 * manager's current player as issues and suggestions, and attemptPlayerFix(activity) replaces that
 * player. Each test gets a fresh singleton from openPlayer(), with its player bound to the
 * activity's PlayerView. dropPlayerManager() then releases and discards it.
 */
package com.zalletix.nom.utils

import androidx.media3.common.Player
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.utils.PlayerDiagnostics.DiagnosticResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PLAYER_PACKAGE])
class PlayerDiagnosticsTest {
    @get:Rule
    val env = TestServer()
    private lateinit var activity: TestPlayerActivity
    private lateinit var pm: PlayerManager

    @Before
    fun open() {
        openPlayer().let { activity = it.first; pm = it.second }
    }

    @After
    fun drop() = dropPlayerManager()

    private fun diagnose() = PlayerDiagnostics.diagnosePlayerHealth()

    @Test
    fun theFixRecreatesThePlayerAtItsPositionWithItsHeaders() {
        pm.startPlay(serveWav(env.server), headers = mapOf("Referer" to "https://site.example/"))
        pump { pm.isPlaying() }
        pm.pause()
        pm.seekTo(60_000)
        // The old instance and the request count are kept so the replacement player and its first
        // request can be told apart.
        val old = pm.exoPlayer
        val requests = env.server.requests().size
        assertTrue(PlayerDiagnostics.attemptPlayerFix(activity))
        assertNotSame(old, pm.exoPlayer)
        assertSame(pm.exoPlayer, activity.playerView.player)
        // The new player is given time to prepare and become healthy before the state checks.
        pump { pm.exoPlayer!!.playbackState == Player.STATE_READY && pm.isPlayerHealthy() }
        // The fix keeps both the position and the paused state.
        assertEquals(60_000L, pm.getCurrentPosition())
        assertFalse(pm.exoPlayer!!.playWhenReady)
        // The replacement's first request still carries the Referer given to startPlay.
        assertEquals("https://site.example/", env.server.requests()[requests].header("Referer"))
        assertEquals(DiagnosticResult(true, emptyList(), emptyList()), diagnose())
    }

    @Test
    fun diagnosesNoPlayerAnIdleOneAndAnError() {
        // After release() the manager holds no player, the first case.
        pm.release()
        assertEquals(DiagnosticResult(false, listOf("播放器实例为空"), listOf("重新创建播放器实例")), diagnose())
        // A new player with no media sits idle.
        pm.createExoPlayer(activity)
        assertEquals(DiagnosticResult(false, listOf("播放器处于空闲状态"), listOf("检查是否有有效的播放源")), diagnose())
        env.server.serveFile("/media/bad.mp4", "video/mp4", ByteArray(4000) { 7 })
        pm.startPlay(env.server.baseUrl() + "media/bad.mp4")
        // Unparseable media leaves an error. Both the idle issue and the error issue are listed,
        // and the second suggestion answers the error.
        pump { pm.exoPlayer!!.playerError != null }
        val result = diagnose()
        assertEquals(listOf("播放器处于空闲状态", "播放器存在错误: Source error"), result.issues)
        assertEquals("清除错误状态并重新加载播放源", result.suggestions[1])
    }

    @Test
    fun aRunningAdIsOnlyASuggestionAndHoldsOffTheFix() {
        pm.startPlay(serveWav(env.server))
        pump { pm.isPlaying() }
        // While an ad plays the player still counts as healthy with only a wait suggestion, and
        // the fix declines and keeps the same instance.
        pm.onAdPlaybackStart()
        assertEquals(DiagnosticResult(true, emptyList(), listOf("等待广告播放完成")), diagnose())
        val player = pm.exoPlayer
        assertFalse(PlayerDiagnostics.attemptPlayerFix(activity))
        assertSame(player, pm.exoPlayer)
    }
}
