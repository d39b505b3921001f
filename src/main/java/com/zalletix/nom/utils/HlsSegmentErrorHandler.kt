package com.zalletix.nom.utils

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest

/**
 * HLS 分片级错误处理：分片加载/解析失败时跳过损坏的分片继续播放，连续跳过不超过 [MAX_CONSECUTIVE_SKIPS] 次。
 * 统计数据在处理器的整个生命周期内累计，reset() 只结束当前这一轮连续错误。
 */
class HlsSegmentErrorHandler {

    companion object {
        private const val TAG = "HlsSegmentErrorHandler"
        private const val MAX_CONSECUTIVE_SKIPS = 3
        private const val DEFAULT_SEGMENT_MS = 10_000L
        private const val END_MARGIN_MS = 1_000L
    }

    private var totalErrors = 0
    private var totalSkips = 0
    private var successfulRecoveries = 0
    private var consecutiveSkips = 0

    /** 已跳过损坏分片、尚未恢复播放时为 true。 */
    var isCurrentlySkipping: Boolean = false
        private set

    /**
     * 当前媒体为 HLS 且错误属于分片错误时，跳到损坏分片之后并重新准备播放，返回 true；
     * 否则（非分片错误、非 HLS、连续跳过已达上限或已无可跳位置）返回 false，交给调用方处理。
     */
    fun handleSegmentError(error: PlaybackException, player: ExoPlayer?): Boolean {
        if (player == null || !isSegmentError(error) || !isHls(player)) return false
        totalErrors++
        if (consecutiveSkips >= MAX_CONSECUTIVE_SKIPS) {
            Log.w(TAG, "连续跳过${consecutiveSkips}个片段仍失败，停止跳过")
            isCurrentlySkipping = false
            return false
        }
        val position = player.currentPosition
        val failedUri = (error.cause as? HttpDataSource.HttpDataSourceException)?.dataSpec?.uri?.toString()
        val target = skipTarget(player, position, failedUri)
        if (target <= position) {
            Log.w(TAG, "已接近结尾，无法跳过损坏片段: position=$position")
            return false
        }
        consecutiveSkips++
        totalSkips++
        isCurrentlySkipping = true
        Log.w(TAG, "跳过损坏的HLS片段: errorCode=${error.errorCode}, $position -> $target ms, 连续第${consecutiveSkips}次")
        player.seekTo(target)
        player.prepare()
        player.play()
        return true
    }

    /** 播放恢复：若处于跳过状态则记一次成功恢复，并清零连续跳过次数。 */
    fun onSegmentPlaySuccess() {
        if (isCurrentlySkipping) {
            successfulRecoveries++
            isCurrentlySkipping = false
            Log.d(TAG, "跳过损坏片段后恢复播放")
        }
        consecutiveSkips = 0
    }

    /** 结束当前一轮连续错误（清零连续跳过次数），累计统计和跳过状态保留。 */
    fun reset() {
        consecutiveSkips = 0
    }

    fun getStats(): String {
        val rate = (getSuccessRate() * 100).toInt()
        return "HLS片段统计: 错误=$totalErrors, 跳过=$totalSkips, 成功=$successfulRecoveries, 成功率=$rate%"
    }

    /** 成功恢复次数 / 跳过次数；尚未跳过时为 1.0f。 */
    fun getSuccessRate(): Float =
        if (totalSkips == 0) 1.0f else successfulRecoveries.toFloat() / totalSkips

    private fun isSegmentError(error: PlaybackException): Boolean = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> true
        else -> false
    }

    private fun isHls(player: ExoPlayer): Boolean {
        val uri = player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        return uri.contains(".m3u8", ignoreCase = true) || player.currentManifest is HlsManifest
    }

    /**
     * 跳转目标：出错请求对应的分片（按 URI 匹配播放列表）的结尾；匹配不到时为当前位置所在分片的结尾；
     * 没有播放列表时前跳默认分片时长。结果不超过总时长减1秒。
     */
    private fun skipTarget(player: ExoPlayer, positionMs: Long, failedUri: String?): Long {
        val segments = (player.currentManifest as? HlsManifest)?.mediaPlaylist?.segments.orEmpty()
        val failedSegment = failedUri?.let { uri ->
            segments.firstOrNull { uri == it.url || uri.endsWith("/" + it.url) }
        }
        val segment = failedSegment
            ?: segments.firstOrNull { (it.relativeStartTimeUs + it.durationUs) / 1000 > positionMs }
        var target = segment?.let { (it.relativeStartTimeUs + it.durationUs) / 1000 }
            ?: (positionMs + DEFAULT_SEGMENT_MS)
        val duration = player.duration
        if (duration != C.TIME_UNSET && duration > 0) {
            target = minOf(target, duration - END_MARGIN_MS)
        }
        return target
    }
}
