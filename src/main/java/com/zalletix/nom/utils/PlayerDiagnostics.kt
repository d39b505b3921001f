/*
 * Inspects the ExoPlayer held by the PlayerManager singleton, turning its state into a health
 * verdict, a recreate-based repair attempt, or a log dump. Every method re-reads the singleton on
 * each call, so results follow whatever instance it holds at that moment, including one just
 * rebuilt by attemptPlayerFix.
 */
package com.zalletix.nom.utils

import android.content.Context
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * 播放器诊断工具类
 * 用于检测和修复播放器常见问题
 */
object PlayerDiagnostics {
    private const val TAG = "PlayerDiagnostics"

    /**
     * 诊断播放器状态
     * @return 诊断结果
     */
    fun diagnosePlayerHealth(): DiagnosticResult {
        val playerManager = PlayerManager.getInstance()
        val exoPlayer: ExoPlayer? = playerManager.exoPlayer
        val issues = mutableListOf<String>()
        val suggestions = mutableListOf<String>()

        // 检查播放器实例是否存在
        if (exoPlayer == null) {
            issues.add("播放器实例为空")
            suggestions.add("重新创建播放器实例")
            // Without a player none of the later checks can run, so the result stops here with a
            // single issue and isHealthy false.
            return DiagnosticResult(false, issues, suggestions)
        }

        // 检查播放器状态
        when (exoPlayer.playbackState) {
            Player.STATE_IDLE -> {
                issues.add("播放器处于空闲状态")
                suggestions.add("检查是否有有效的播放源")
            }
            Player.STATE_BUFFERING -> {
                // 缓冲状态是正常的，不需要特殊处理
                Log.d(TAG, "播放器正在缓冲，这是正常状态")
            }
            Player.STATE_READY -> {
                Log.d(TAG, "播放器准备就绪")
            }
            Player.STATE_ENDED -> {
                issues.add("播放器已结束播放")
                suggestions.add("检查是否需要重新开始播放")
            }
        }

        // 检查播放错误
        if (exoPlayer.playerError != null) {
            val error = exoPlayer.playerError
            issues.add("播放器存在错误: ${error?.message}")
            suggestions.add("清除错误状态并重新加载播放源")
        }

        // 检查广告状态
        if (playerManager.isAdPlaying()) {
            Log.d(TAG, "检测到正在播放广告，这可能影响主播放器")
            suggestions.add("等待广告播放完成")
        }

        // Health depends only on issues, never on suggestions.
        val isHealthy = issues.isEmpty()
        return DiagnosticResult(isHealthy, issues, suggestions)
    }

    /**
     * 尝试修复播放器问题
     * @param context 应用上下文
     * @return 是否成功修复
     */
    fun attemptPlayerFix(context: Context): Boolean {
        Log.d(TAG, "尝试修复播放器问题")
        val playerManager = PlayerManager.getInstance()

        try {
            // 检查是否正在播放广告
            if (playerManager.isAdPlaying()) {
                Log.d(TAG, "正在播放广告，跳过播放器修复")
                return false
            }

            // 强制重新创建播放器实例
            playerManager.forceRecreatePlayer(context)
            Log.d(TAG, "播放器修复完成")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "播放器修复失败", e)
            return false
        }
    }

    /**
     * 记录播放器状态信息
     */
    fun logPlayerState() {
        val playerManager = PlayerManager.getInstance()
        val exoPlayer = playerManager.exoPlayer

        Log.d(TAG, "=== 播放器状态诊断 ===")
        Log.d(TAG, "播放器实例: ${if (exoPlayer != null) "存在" else "不存在"}")

        if (exoPlayer != null) {
            Log.d(TAG, "播放状态: ${getPlaybackStateString(exoPlayer.playbackState)}")
            Log.d(TAG, "是否正在播放: ${exoPlayer.isPlaying}")
            Log.d(TAG, "当前位置: ${exoPlayer.currentPosition}ms")
            // ExoPlayer reports C.TIME_UNSET here when the duration is not yet known, so a large
            // negative value can appear in this line.
            Log.d(TAG, "总时长: ${exoPlayer.duration}ms")
            Log.d(TAG, "播放错误: ${exoPlayer.playerError?.message ?: "无"}")
        }

        Log.d(TAG, "广告播放状态: ${playerManager.isAdPlaying()}")
        Log.d(TAG, "播放器健康状态: ${playerManager.isPlayerHealthy()}")
        Log.d(TAG, "========================")
    }

    private fun getPlaybackStateString(state: Int): String {
        return when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($state)"
        }
    }

    /**
     * 诊断结果数据类
     */
    data class DiagnosticResult(
        val isHealthy: Boolean,
        val issues: List<String>,
        val suggestions: List<String>
    )
}
