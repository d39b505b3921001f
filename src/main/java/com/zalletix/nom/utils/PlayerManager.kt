/*
 * Keeps one process-wide ExoPlayer together with its bound PlayerView and the last URL, headers,
 * position, rate, loop and mute, so playback can be restarted, moved to another view or rebuilt
 * after the app goes to the background. Callers get the singleton, call createExoPlayer, bind a
 * view with setPlayerView or setPlayerContainer plus setExoPlayerView, then call startPlay or
 * playLocalFile. parseAndPlay first turns a page URL into a playable one, by client parsing or an
 * HTTP parse service, and returns it through ParseCallback on the main looper. A single player
 * listener feeds errors into HlsSegmentErrorHandler and the retry counters, and sends loading
 * events to the stored Context when it implements VideoLoadingListener. onHostPause/onHostResume,
 * the ad start/end pair and release save, restore or clear the shared state; pause, resume,
 * stopPlay, release and playLocalFile move to the main looper when called from another thread,
 * while the other methods run on the caller's thread.
 */
package com.zalletix.nom.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.zalletix.nom.R
import com.zalletix.nom.api.ApiConfig
import com.zalletix.nom.model.PlaySource
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The constructor is private, so getInstance is the only way to obtain the manager, and all
 * callers share its player and fields.
 */
class PlayerManager private constructor() {

    companion object {
        private const val TAG = "PlayerManager"
        /**
         * This is a getter rather than a stored value, so every parse request reads
         * ApiConfig.ApiUrls.VIDEO_PARSE at the moment it is built.
         */
        private val PARSE_API_URL: String
            get() = ApiConfig.ApiUrls.VIDEO_PARSE

        @Volatile
        private var instance: PlayerManager? = null

        /**
         * The first null check runs without the lock. The second runs under it, so two threads
         * racing on first use still create only one instance.
         */
        fun getInstance(): PlayerManager {
            return instance ?: synchronized(this) {
                instance ?: PlayerManager().also { instance = it }
            }
        }
    }

    // ExoPlayer相关属性
    var exoPlayer: ExoPlayer? = null
        /**
         * Only createExoPlayer and release replace this reference. Outside code can read it but
         * cannot swap in its own player.
         */
        private set
    /**
     * This is the view the player renders into. createExoPlayer never touches it, so after a
     * rebuild it keeps pointing at the old player until setPlayerView, setExoPlayerView,
     * switchPlayerView or forceRecreatePlayer rebinds it.
     */
    private var exoPlayerView: PlayerView? = null
    /**
     * setExoPlayerView searches this container for the layout's video_view and inserts a new view
     * at index 0 when none is found. release removes every child of it.
     */
    private var playerContainer: ViewGroup? = null

    // 播放状态
    private var currentUrl: String = ""
    /**
     * Stored with currentUrl by startPlay, so retries, switchPlayerType and forceRecreatePlayer
     * can replay the same request headers.
     */
    private var currentHeaders: Map<String, String>? = null
    /**
     * This is in milliseconds. onHostPause and createExoPlayer save it, and the STATE_READY
     * handler seeks back to it after a rebuild done while in the background.
     */
    private var currentPosition: Long = 0
    /**
     * currentRate, isLoop and isMute are kept even when no player exists. A player built later
     * does not pick them up until the setters or switchPlayerType apply them again.
     */
    private var currentRate: Float = 1.0f
    private var isLoop: Boolean = false
    private var isMute: Boolean = false
    /**
     * Set on the first STATE_READY and cleared only by release. onHostResume and onAdPlaybackEnd
     * will not call play() while it is false.
     */
    private var isPlayerReady: Boolean = false
    /**
     * Filled by onHostPause and createExoPlayer. It decides whether a resume, a background restore
     * or forceRecreatePlayer starts playback again.
     */
    private var wasPlayingBeforePause: Boolean = false
    /**
     * Set by onHostPause and forceRecreatePlayer, and cleared by onHostResume, the STATE_READY
     * restore and release. While it is true, createExoPlayer rebuilds instead of reusing, and
     * isPlayerHealthy returns false.
     */
    private var isInBackground: Boolean = false

    // 重试机制
    private var retryCount = 0
    /**
     * This is a wall-clock time in milliseconds of the last error with a retryable code. It is
     * used to require more than one second between retries.
     */
    private var lastErrorTime = 0L
    /**
     * With a limit of 2, a retry is allowed only while retryCount is 0 or 1. That means at most
     * two retries between two STATE_READY events, which reset the count.
     */
    private val maxRetryCount = 2
    /**
     * This delay applies only to the ordinary retry path. Segment-type errors are retried after
     * 500 ms instead.
     */
    private val retryDelayMs = 3000L // 普通重试延迟3秒
    
    // HLS分片级错误处理器
    private val hlsSegmentErrorHandler = HlsSegmentErrorHandler()

    // 回调接口
    private var currentContext: Context? = null
    /**
     * Told about play and pause requests made through this class. Loading and error events do not
     * go here; they go to currentContext when it implements VideoLoadingListener.
     */
    private var playStateChangeListener: PlayStateChangeListener? = null

    // 广告播放状态管理
    data class PlaybackStateBeforeAd(
        val url: String,
        val position: Long,
        val isPlaying: Boolean,
        val headers: Map<String, String>?
    )
    
    /**
     * While this is true, onPlayerError returns straight away, so neither the segment handler nor
     * the retry logic runs for errors during an ad.
     */
    private var isAdPlaying = false

    /**
     * Filled by onAdPlaybackStart only when a player exists. onAdPlaybackEnd uses it and then
     * clears it.
     */
    private var playbackStateBeforeAd: PlaybackStateBeforeAd? = null

    // 悬浮窗模式状态
    private var isFloatingWindowMode = false

    /**
     * Both parseAndPlay overloads post these calls to the main looper. headers and playerCore
     * arrive as null rather than empty when the parse result had none.
     */
    interface ParseCallback {
        fun onSuccess(url: String, headers: Map<String, String>? = null, playerCore: String? = null)
        fun onError(message: String)
    }

    /**
     * This interface is never registered directly. Before each call the manager checks whether the
     * Context passed to createExoPlayer implements it, so a context that does not gets no events.
     */
    interface VideoLoadingListener {
        fun onVideoLoading()
        fun onVideoLoadingComplete()
        fun onVideoLoadingError(message: String)
        fun onVideoPlaybackEnded()
        /**
         * TS片段级别播放错误（区别于解析错误）
         * 用于通知上层切换播放源或显示相关提示
         */
        fun onSegmentPlaybackError(error: String)
        
        /**
         * 视频解析错误
         */
        fun onParseError(error: String)
    }

    /**
     * Reports the requested state right after play() or pause() is issued, not a state confirmed
     * by the player. The one exception is onHostResume's fallback branch, which reports the
     * player's actual isPlaying.
     */
    interface PlayStateChangeListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    /**
     * This only logs a message; it creates nothing and changes no state.
     */
    fun initSDK(context: Context) {
        // ExoPlayer不需要全局初始化，但保持接口兼容性
        Log.d(TAG, "初始化ExoPlayer播放器SDK")
    }

    /**
     * The context is stored even when the existing player is reused. It is the target for all
     * later VideoLoadingListener callbacks.
     */
    fun createExoPlayer(context: Context): ExoPlayer {
        this.currentContext = context

        // 播放器已存在且不在后台时直接复用
        if (exoPlayer != null && !isInBackground) {
            Log.d(TAG, "ExoPlayer实例已存在且状态正常，直接返回")
            return exoPlayer!!
        }

        // 保存当前播放状态
        val savedPosition = if (exoPlayer != null) exoPlayer!!.currentPosition else currentPosition
        // Position and playing state are read before release(), because the released instance can
        // no longer report them.
        val savedIsPlaying = exoPlayer?.isPlaying ?: false

        // 释放旧的ExoPlayer实例
        if (exoPlayer != null) {
            Log.d(TAG, "释放现有ExoPlayer实例，保存状态: position=$savedPosition, wasPlaying=$savedIsPlaying")
            // Saving into the shared fields lets the new instance's STATE_READY handler seek back
            // and resume, as long as isInBackground is still true when it gets ready.
            currentPosition = savedPosition
            wasPlayingBeforePause = savedIsPlaying
            exoPlayer?.release()
            exoPlayer = null
        }

        // 创建新的ExoPlayer实例 - 优化缓冲配置
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
            /* minBufferMs */ 15000,     // 最小缓冲15秒
            /* maxBufferMs */ 30000,     // 最大缓冲30秒
            /* bufferForPlaybackMs */ 1000,   // 播放所需缓冲1秒
            /* bufferForPlaybackAfterRebufferMs */ 3000 // 重新缓冲后播放所需缓冲3秒
        )
        .build()

        // The new instance has no media. A caller must run startPlay or playLocalFile to prepare
        // it, as forceRecreatePlayer does. The listener below is attached once for each new
        // instance.
        exoPlayer = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT) // 保持原始比例适应容器
            .build()
        
        // 添加播放器监听器
        exoPlayer?.addListener(object : Player.Listener {
            // STATE_READY fires again after every seek or rebuffer, not only on first load. The
            // handlers below rely on this when they reset counters.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> Log.d(TAG, "ExoPlayer 空闲状态")
                    Player.STATE_BUFFERING -> {
                        Log.d(TAG, "ExoPlayer 缓冲中")
                        if (currentContext is VideoLoadingListener) {
                            (currentContext as VideoLoadingListener).onVideoLoading()
                        }
                    }
                    Player.STATE_READY -> {
                        Log.d(TAG, "ExoPlayer 准备就绪")
                        // Reaching READY counts as a success, so the retry count, the error time
                        // and the segment handler are all reset here.
                        isPlayerReady = true
                        resetRetryCount() // 播放成功，重置重试计数
                        hlsSegmentErrorHandler.onSegmentPlaySuccess() // 重置HLS分片计数

                        // 后台恢复时，从保存的位置恢复播放
                        if (isInBackground && currentPosition > 0) {
                            Log.d(TAG, "从后台恢复，恢复播放位置: $currentPosition")
                            exoPlayer?.seekTo(currentPosition)

                            if (wasPlayingBeforePause) {
                                exoPlayer?.play()
                            }

                            // Clearing the flag stops the READY event that follows this seek, and
                            // any later rebuffer, from seeking back to the saved position again.
                            isInBackground = false
                        }

                        if (currentContext is VideoLoadingListener) {
                            (currentContext as VideoLoadingListener).onVideoLoadingComplete()
                        }
                        // 确保视图可见
                        try {
                            // Any exception from touching the view is swallowed, so a view problem
                            // cannot stop the loading-complete flow above.
                            exoPlayerView?.alpha = 1f
                            exoPlayerView?.visibility = View.VISIBLE
                        } catch (_: Exception) {}
                    }
                    Player.STATE_ENDED -> {
                        Log.d(TAG, "ExoPlayer 播放结束")
                        // With setLoop(true) the repeat mode is already REPEAT_MODE_ONE. This
                        // branch restarts from 0 itself whenever the player does report an end
                        // state while isLoop is set.
                        if (isLoop) {
                            exoPlayer?.seekTo(0)
                            exoPlayer?.play()
                        } else {
                            if (currentContext is VideoLoadingListener) {
                                (currentContext as VideoLoadingListener).onVideoPlaybackEnded()
                            }
                        }
                    }
                }
            }
            
            // Errors are checked in a fixed order: the ad flag, then the segment handler, then the
            // retryable classification, and finally a fatal report to the listener.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "ExoPlayer 播放错误: ${error.message}")
                
                // 如果正在播放广告，跳过播放器级错误处理
                if (isAdPlaying) {
                    Log.d(TAG, "正在播放广告，跳过播放器错误处理")
                    return
                }
                
                // 优先使用TS片段专用处理器处理错误
                if (hlsSegmentErrorHandler.handleSegmentError(error, exoPlayer)) {
                    Log.d(TAG, "TS片段错误已由专用处理器处理")
                    return
                }
                
                val errorMsg = error.message ?: "未知错误"
                
                // 检查错误类型，决定是否需要智能恢复，而不是简单重试
                if (isRetryableError(error)) {
                    Log.d(TAG, "检测到可重试的错误，尝试智能恢复")
                    handleRetryableError(error)
                } else {
                    // 对于致命错误，直接通知上层
                    Log.e(TAG, "检测到不可重试的错误，通知上层处理")
                    if (currentContext is VideoLoadingListener) {
                        (currentContext as VideoLoadingListener).onVideoLoadingError("播放失败: $errorMsg")
                    }
                }
            }
            
            // This clears the handler's skipping state only while it reports isCurrentlySkipping.
            // Otherwise that work is left to the STATE_READY handler.
            override fun onRenderedFirstFrame() {
                Log.d(TAG, "ExoPlayer 首帧已渲染")
                
                // 重置TS片段处理器的跳过状态
                if (hlsSegmentErrorHandler.isCurrentlySkipping) {
                    Log.d(TAG, "跳过损坏片段后成功渲染首帧，重置跳过状态")
                    hlsSegmentErrorHandler.onSegmentPlaySuccess()
                }
                
                // 确保视图可见
                try {
                    exoPlayerView?.alpha = 1f
                    exoPlayerView?.visibility = View.VISIBLE
                } catch (_: Exception) {}

                if (currentContext is VideoLoadingListener) {
                    (currentContext as VideoLoadingListener).onVideoLoadingComplete()
                }
            }
        })
        
        return exoPlayer!!
    }

    /**
     * createVodPlayer and getVodPlayer are other names for createExoPlayer and the exoPlayer
     * property, with no extra behaviour.
     */
    fun createVodPlayer(context: Context): ExoPlayer {
        return createExoPlayer(context)
    }

    fun getVodPlayer(): ExoPlayer? {
        return exoPlayer
    }

    fun setPlayerContainer(container: ViewGroup) {
        this.playerContainer = container
    }

    /**
     * The player bound here may be null if createExoPlayer has not run yet. Any type other than
     * PlayerView leaves the current view unchanged.
     */
    fun setPlayerView(videoView: Any) {
        // 参数类型为Any，仅处理PlayerView
        if (videoView is PlayerView) {
            Log.d(TAG, "setPlayerView: 绑定外部传入的PlayerView")
            this.exoPlayerView = videoView
            exoPlayerView?.useController = false
            exoPlayerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            // Keeping content makes the last frame stay visible while the view's player is changed
            // or reset.
            exoPlayerView?.setKeepContentOnPlayerReset(true)
            exoPlayerView?.player = exoPlayer
        } else {
            Log.d(TAG, "setPlayerView: 非PlayerView参数，忽略")
        }
    }

    /**
     * 热切换播放器视图，保留当前播放位置和播放状态
     */
    fun switchPlayerView(newPlayerView: PlayerView) {
        // The same ExoPlayer instance moves between views. Only the surface binding changes; media
        // and buffers are kept.
        Log.d(TAG, "切换播放器视图到新的PlayerView")

        // 保存当前播放状态
        val currentPos = exoPlayer?.currentPosition ?: 0L
        // The saved state is put back after binding, so a change of surface does not leave
        // playback paused. A saved position of 0 skips the seek.
        val isCurrentlyPlaying = exoPlayer?.isPlaying ?: false

        // 从当前视图解绑播放器
        exoPlayerView?.player = null

        // 使用新视图
        this.exoPlayerView = newPlayerView
        exoPlayerView?.useController = false
        exoPlayerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        exoPlayerView?.setKeepContentOnPlayerReset(true)
        exoPlayerView?.player = exoPlayer

        // 恢复播放状态
        if (currentPos > 0) {
            exoPlayer?.seekTo(currentPos)
        }
        if (isCurrentlyPlaying) {
            exoPlayer?.play()
        }

        Log.d(TAG, "播放器视图切换完成")
    }

    /**
     * The view is chosen in this order: the view already bound, then R.id.video_view found inside
     * playerContainer, and finally a newly built PlayerView.
     */
    fun setExoPlayerView(context: Context) {
        // 优先尝试复用布局中已有的PlayerView
        if (exoPlayerView == null) {
            try {
                // 先尝试复用布局中的PlayerView
                val layoutPlayerView = playerContainer?.findViewById<PlayerView>(R.id.video_view)
                if (layoutPlayerView != null) {
                    Log.d(TAG, "setExoPlayerView: 复用布局中的PlayerView")
                    exoPlayerView = layoutPlayerView
                    exoPlayerView?.useController = false
                    exoPlayerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    exoPlayerView?.setKeepContentOnPlayerReset(true)
                    // 设置背景为透明，避免黑屏
                    try { exoPlayerView?.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
                    // 使用Fit模式保持原始比例
                    exoPlayerView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                }
            } catch (e: Exception) {
                Log.e(TAG, "查找布局内PlayerView失败", e)
            }
        }

        // 如果没有复用到，才创建动态ExoPlayerView
        if (exoPlayerView == null) {
            Log.d(TAG, "setExoPlayerView: 未找到布局PlayerView，创建新的")
            // The new view gets the same settings as the reused one, with a transparent shutter
            // and fit-to-aspect resizing.
            exoPlayerView = PlayerView(context).apply {
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                setKeepContentOnPlayerReset(true)
                // 使用透明遮罩层，避免出现黑色背景
                try { setShutterBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
                // 使用Fit模式保持原始分辨率比例适应容器
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }

            // 如果有容器，添加到容器中（作为背景）
            playerContainer?.let { container ->
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // 添加到第一个位置，让控制元素在上层
                container.addView(exoPlayerView, 0, layoutParams)
                // Index 0 puts the video behind the container's other children, so controls added
                // to the same container stay on top.
                Log.d(TAG, "已将新建PlayerView添加到容器(索引0)")
            }
        }

        // Binding happens on every call, reused view or new, so after createExoPlayer has rebuilt
        // the player this call points the view at the new instance.
        exoPlayerView?.player = exoPlayer

        // 在主线程刷新PlayerView，确保视频状态正确显示
        exoPlayerView?.let { view ->
            Handler(Looper.getMainLooper()).post {
                // This is posted even when already on the main thread, so the redraw happens after
                // the current work, once the binding has taken effect.
                view.invalidate()
                view.requestLayout()
                Log.d(TAG, "ExoPlayer视图已绑定并刷新")
            }
        }
    }

    // 播放器类型切换，现统一使用ExoPlayer
    fun switchPlayerType(context: Context, playerType: Int) {
        // The playerType argument is not read. Each call just makes sure a player and a view exist
        // and replays the current media.
        Log.d(TAG, "切换播放器类型请求，但现在统一使用ExoPlayer")

        // ExoPlayer不需要切换类型，但为了兼容性保留接口
        if (exoPlayer == null) {
            // An existing player is kept here even when it is marked as backgrounded. Only a null
            // player is created anew.
            createExoPlayer(context)
        }

        setExoPlayerView(context)

        // 如果当前有播放内容，重新开始播放
        if (currentUrl.isNotEmpty()) {
            // The replayed player starts with default speed, repeat and volume, so the saved rate,
            // loop and mute are reapplied. The position is read from the player before startPlay
            // resets it, since currentPosition may still hold an earlier video's; it is in
            // milliseconds and fits an Int up to about 24.8 days.
            val position = exoPlayer?.currentPosition ?: currentPosition
            startPlay(currentUrl, headers = currentHeaders)
            // A position of 0 skips the seek, so the media starts at the point startPlay chose.
            if (position > 0) {
                seekTo(position.toInt())
            }
            setRate(currentRate)
            setLoop(isLoop)
            setMute(isMute)
        }
    }

    /**
     * startTime is in seconds; 0 starts at the media's default position. url and headers are
     * stored before anything else, so retries and switchPlayerType replay them even if this call
     * fails. With no player created, the player calls are no-ops and true is still returned.
     */
    fun startPlay(url: String, startTime: Int = 0, headers: Map<String, String>? = null): Boolean {
        Log.d(TAG, "开始播放: $url")

        currentUrl = url
        currentHeaders = headers

        // There are three paths: headers give a custom HTTP factory for either HLS or progressive
        // media, HLS without headers uses the default factory, and anything else goes through
        // setMediaItem and returns early.
        return try {
            // 确保URL有效
            val validUrl = if (!url.startsWith("http")) "https://$url" else url

            // 检查是否为M3U8流
            val isM3U8 = validUrl.contains(".m3u8", ignoreCase = true)

            Log.d(TAG, "检测到${if (isM3U8) "HLS" else "普通"}流: $validUrl")

            // 创建媒体项
            val mediaSource = if (headers != null && headers.isNotEmpty()) {
                Log.d(TAG, "ExoPlayer使用headers创建MediaSource: $headers")

                // 确保User-Agent存在，避免播放站点阻止空UA
                val effectiveHeaders = headers.toMutableMap()
                if (!effectiveHeaders.containsKey("User-Agent")) {
                    // A User-Agent is added only when the caller's map has no key spelled exactly
                    // "User-Agent". Every other supplied header passes through unchanged.
                    effectiveHeaders["User-Agent"] =
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
                }

                // 创建自定义数据源工厂，包含请求头 + 连接稳定性优化
                val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(effectiveHeaders)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(30000) // 连接超时30秒，提升稳定性
                    .setReadTimeoutMs(30000)    // 读取超时30秒，提升稳定性

                    // The same factory, with its headers, redirects and 30 s timeouts, applies to
                    // every request made by the source, including playlist and segment requests
                    // for HLS.
                    Log.d(TAG, "设置ExoPlayer完整请求头: $effectiveHeaders")

                val mediaItem = MediaItem.fromUri(validUrl)

                if (isM3U8) {
                    // 使用HlsMediaSource处理M3U8流
                    Log.d(TAG, "创建HlsMediaSource用于M3U8流，启用错误容忍模式")
                
                    HlsMediaSource.Factory(httpDataSourceFactory)
                        .setAllowChunklessPreparation(false) // 必须等待完整加载
                        .createMediaSource(mediaItem)
                } else {
                    // 使用ProgressiveMediaSource处理普通流
                    Log.d(TAG, "创建ProgressiveMediaSource用于普通流")
                    ProgressiveMediaSource.Factory(httpDataSourceFactory)
                        .createMediaSource(mediaItem)
                }
            } else {
                // 没有请求头的情况
                val mediaItem = MediaItem.fromUri(validUrl)

                if (isM3U8) {
                    Log.d(TAG, "使用默认HlsMediaSource")
                    // Without headers, the HLS source uses the library's default HTTP factory with
                    // its default user agent and timeouts, instead of the 30 s values above.
                    HlsMediaSource.Factory(DefaultHttpDataSource.Factory())
                        .createMediaSource(mediaItem)
                } else {
                    Log.d(TAG, "使用默认MediaItem")
                    // Here the player builds the source with its own default factory. The early
                    // return skips the shared setMediaSource block below.
                    exoPlayer?.setMediaItem(mediaItem)
                    // startTime is in seconds, so 90 seeks to 90,000 ms. The seek comes before
                    // prepare, which makes it the starting position; 0 or less skips it.
                    if (startTime > 0) exoPlayer?.seekTo(startTime * 1000L)

                    exoPlayer?.prepare()
                    exoPlayer?.play()
                    Log.d(TAG, "ExoPlayer启动成功")
                    playStateChangeListener?.onPlayStateChanged(true)
                    return true
                }
            }

            // 设置媒体源并开始播放
            exoPlayer?.setMediaSource(mediaSource)
            if (startTime > 0) exoPlayer?.seekTo(startTime * 1000L)
            exoPlayer?.prepare()
            exoPlayer?.play()

            Log.d(TAG, "ExoPlayer启动成功")
            // The listener hears true as soon as play() is issued, before any buffering. Later
            // failures come only through the player listener.
            playStateChangeListener?.onPlayStateChanged(true)
            return true

        } catch (e: Exception) {
            // Only exceptions thrown while building or starting the source end up here. Load and
            // decode errors come later through onPlayerError, after true has already been
            // returned.
            Log.e(TAG, "ExoPlayer启动失败: ${e.message}")
            false
        }
    }

    /**
     * When called off the main thread the pause is posted, so isPlaying can still read true right
     * after this returns.
     */
    fun pause() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            exoPlayer?.pause()
            playStateChangeListener?.onPlayStateChanged(false)
        } else {
            Handler(Looper.getMainLooper()).post {
                exoPlayer?.pause()
                playStateChangeListener?.onPlayStateChanged(false)
            }
        }
    }

    fun pausePlayer() {
        pause()
    }

    fun resume() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            exoPlayer?.play()
            playStateChangeListener?.onPlayStateChanged(true)
        } else {
            Handler(Looper.getMainLooper()).post {
                exoPlayer?.play()
                playStateChangeListener?.onPlayStateChanged(true)
            }
        }
    }

    /**
     * stopPlay clears the media but keeps currentUrl and the other saved fields. It does not
     * notify the play state listener.
     */
    fun stopPlay() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
        } else {
            Handler(Looper.getMainLooper()).post {
                exoPlayer?.stop()
                exoPlayer?.clearMediaItems()
            }
        }
    }

    fun stop() {
        stopPlay()
    }

    // 生命周期管理方法
    fun onHostResume() {
        try {
            Log.d(TAG, "onHostResume: 检查是否需要恢复播放器，悬浮窗模式: $isFloatingWindowMode")
            // Because the flag is cleared here first, the STATE_READY restore does not run for
            // this resume. Playback continues from the player's own position.
            isInBackground = false

            // 播放器视图也需要在前台时启用（提升渲染），但不影响播放/暂停
            if (!isFloatingWindowMode) {
                // Skipped in floating-window mode because onHostPause skipped the matching onPause
                // call in that mode.
                exoPlayerView?.let { it.onResume() }
            }

            val player = exoPlayer
            // 仅在暂停前处于播放状态且播放器就绪时才恢复
            if (player != null && wasPlayingBeforePause && isPlayerReady && !isFloatingWindowMode) {
                Log.d(TAG, "非悬浮窗模式，恢复播放状态")
                player.play()
                playStateChangeListener?.onPlayStateChanged(true)
            } else {
                // 其他情况下不影响播放状态，但通知UI更新播放按钮
                playStateChangeListener?.onPlayStateChanged(player?.isPlaying ?: false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "onHostResume失败", e)
        }
    }

    fun onHostPause() {
        try {
            Log.d(TAG, "onHostPause: 检查是否需要暂停播放器，悬浮窗模式: $isFloatingWindowMode")
            // The flag is set even in floating-window mode, where playback goes on. Until
            // onHostResume, createExoPlayer will rebuild and isPlayerHealthy returns false.
            isInBackground = true

            // 保存当前播放状态
            exoPlayer?.let { player ->
                currentPosition = player.currentPosition
                // isPlaying is captured before the pause below. Reading it afterwards would always
                // give false, and onHostResume would never resume.
                wasPlayingBeforePause = player.isPlaying
                Log.d(TAG, "保存播放状态: position=$currentPosition, wasPlaying=$wasPlayingBeforePause")

                // 悬浮窗模式下不暂停播放
                if (!isFloatingWindowMode) {
                    if (player.isPlaying) {
                        Log.d(TAG, "非悬浮窗模式，暂停播放")
                        player.pause()
                    }
                } else {
                    Log.d(TAG, "悬浮窗模式，保持播放状态")
                }
            }

            // 仅暂停播放器视图（节能/稳定），不改变播放器状态
            if (!isFloatingWindowMode) {
                // Pairs with onResume in onHostResume. Both are skipped in floating-window mode,
                // so the view keeps rendering there.
                exoPlayerView?.let { it.onPause() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onHostPause失败", e)
        }
    }

    // 支持直接播放本地文件
    fun playLocalFile(filePath: String): Boolean {
        // The existence check runs on the caller's thread. The player calls are then moved to the
        // main looper by playLocalFileWithExo.
        Log.d(TAG, "播放本地文件: $filePath")

        return try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(TAG, "本地文件不存在: $filePath")
                return false
            }

            // 使用ExoPlayer播放
            playLocalFileWithExo(filePath)
        } catch (e: Exception) {
            Log.e(TAG, "播放本地文件失败: ${e.message}")
            false
        }
    }

    /**
     * 使用ExoPlayer播放本地文件
     */
    private fun playLocalFileWithExo(filePath: String): Boolean {
        // The caller gets a real result from the main-thread attempt, not just a confirmation that
        // work was posted.
        return try {
            // 在主线程同步执行，避免异步问题
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 已在主线程
                playLocalFileOnMainThread(filePath)
            } else {
                // 切换到主线程执行
                val mainHandler = Handler(Looper.getMainLooper())
                // The latch blocks the calling thread until the posted block has run. Its
                // countDown/await pairing makes the result written on the main thread visible
                // here.
                val countDownLatch = CountDownLatch(1)
                var result = false

                mainHandler.post {
                    result = playLocalFileOnMainThread(filePath)
                    countDownLatch.countDown()
                }

                // 等待主线程执行完成，最多等待5秒
                countDownLatch.await(5, TimeUnit.SECONDS)
                // await's timeout result is ignored. If the main thread does not run the block
                // within 5 s, this returns false even though playback may start later.
                result
            }
        } catch (e: Exception) {
            Log.e(TAG, "ExoPlayer播放本地文件失败: ${e.message}")
            false
        }
    }

    /**
     * 在主线程执行本地文件播放
     */
    private fun playLocalFileOnMainThread(filePath: String): Boolean {
        return try {
            // currentUrl and currentHeaders are left as they were, so retries and switchPlayerType
            // keep referring to the last URL passed to startPlay.
            val mediaItem = MediaItem.fromUri(Uri.fromFile(File(filePath)))

            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            exoPlayer?.play()

            Log.d(TAG, "ExoPlayer播放本地文件成功")
            true
        } catch (e: Exception) {
            Log.e(TAG, "ExoPlayer在主线程播放本地文件失败: ${e.message}")
            false
        }
    }

    fun setLoop(loop: Boolean) {
        this.isLoop = loop
        // REPEAT_MODE_ONE repeats the current item. The flag is also stored so switchPlayerType
        // can reapply it to a replayed player.
        exoPlayer?.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun setRate(rate: Float) {
        this.currentRate = rate
        exoPlayer?.setPlaybackSpeed(rate)
    }

    fun setPlaybackSpeed(speed: Float) {
        setRate(speed)
    }

    fun getRate(): Float {
        return currentRate
    }

    /**
     * Unmuting always sets volume to 1f, not any lower level set earlier through setVolume.
     */
    fun setMute(mute: Boolean) {
        this.isMute = mute
        exoPlayer?.volume = if (mute) 0f else 1f
    }

    /**
     * The value is a percentage clamped to 0–1, so 35 gives 0.35, 150 gives 1.0 and -5 gives 0. It
     * does not change isMute.
     */
    fun setVolume(volume: Int) {
        val vol = volume / 100f
        exoPlayer?.volume = vol.coerceIn(0f, 1f)
    }

    /**
     * position is in milliseconds, unlike startPlay's startTime, which is in seconds.
     */
    fun seekTo(position: Int) {
        Log.d(TAG, "跳转到指定位置: ${position}ms")
        try {
            // 直接调用exoPlayer的seekTo方法，不在这里处理线程调度
            exoPlayer?.seekTo(position.toLong())
        } catch (e: Exception) {
            Log.e(TAG, "跳转失败: ${e.message}")
        }
    }

    fun getCurrentPosition(): Long {
        return exoPlayer?.currentPosition ?: 0
    }

    /**
     * Returns 0 only when there is no player. While the media length is unknown, ExoPlayer reports
     * C.TIME_UNSET, which is negative.
     */
    fun getDuration(): Long {
        return exoPlayer?.duration ?: 0
    }

    fun isPlaying(): Boolean {
        return exoPlayer?.isPlaying ?: false
    }

    /**
     * 解析并播放视频URL - 针对PlaySource的重载方法
     */
    fun parseAndPlay(url: String, playSource: PlaySource, callback: ParseCallback) {
        // The first parse API marked isClientParse is tried on the device. If there is none, or it
        // fails, the server overload is used.
        Log.d(TAG, "开始解析视频URL: $url, source: ${playSource.sourceKey}")
        
        // 检查PlaySource是否有解析接口配置
        val parseApis = playSource.parseApis
        if (parseApis != null && parseApis.isNotEmpty()) {
            // 查找启用的客户端解析接口
            val enabledClientApi = parseApis.firstOrNull { it.isClientParse }
            
            if (enabledClientApi != null) {
                Log.d(TAG, "使用客户端解析: ${enabledClientApi.apiName}")
                
                // 使用客户端解析
                ClientVideoParser.parseVideo(url, enabledClientApi, object : ClientVideoParser.ParseCallback {
                    // Client success always passes headers, possibly an empty map, and a null
                    // player core to the caller, posted to the main looper.
                    override fun onSuccess(playUrl: String, headers: Map<String, String>) {
                        Log.d(TAG, "客户端解析成功: $playUrl")
                        Handler(Looper.getMainLooper()).post {
                            callback.onSuccess(playUrl, headers, null)
                        }
                    }
                    
                    override fun onError(error: String) {
                        Log.e(TAG, "客户端解析失败(${enabledClientApi.apiName}): $error")
                        Handler(Looper.getMainLooper()).post {
                            // 客户端解析失败，尝试使用服务端解析作为备选
                            Log.d(TAG, "尝试使用服务端解析作为备选")
                            // The fallback runs from the main looper and starts its own worker
                            // thread. The caller then sees only the server result or error, never
                            // the client error.
                            parseAndPlay(url, playSource.sourceKey, callback)
                        }
                    }
                })
                // The return keeps the method from also starting a server parse while the client
                // parse is still pending.
                return
            } else {
                Log.d(TAG, "没有启用客户端解析的接口，使用服务端解析")
                parseAndPlay(url, playSource.sourceKey, callback)
            }
        } else {
            Log.d(TAG, "没有解析接口配置，使用传统解析方式")
            parseAndPlay(url, playSource.sourceKey, callback)
        }
    }

    /**
     * 解析并播放视频URL
     */
    fun parseAndPlay(url: String, source: String, callback: ParseCallback) {
        // Performs one blocking GET on a new thread. The JSON reply may carry its fields at the
        // root or under data, and every outcome is posted to the main looper.
        Log.d(TAG, "开始解析视频URL: $url, source: $source")

        thread {
            try {
                // URL编码
                val encodedUrl = URLEncoder.encode(url, "UTF-8")
                val requestUrl = "$PARSE_API_URL?url=$encodedUrl&source=$source"

                Log.d(TAG, "请求解析接口: $requestUrl")

                // 创建HTTP连接
                val connection = URL(requestUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both limits are 10 s. A timeout throws and is reported through the catch block
                // below.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")

                // Reading responseCode sends the request. Any connection failure is thrown from
                // here.
                val responseCode = connection.responseCode
                Log.d(TAG, "解析接口响应码: $responseCode")

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                    connection.disconnect()

                    Log.d(TAG, "解析接口响应: $response")

                    // 使用ApiDecryptionHelper处理响应（支持加密响应）
                    val processedResponse = ApiDecryptionHelper.smartProcessResponse(response)
                    // A null result from ApiDecryptionHelper ends the thread after one onError,
                    // before any JSON parsing.
                    if (processedResponse == null) {
                        Log.e(TAG, "响应处理失败")
                        Handler(Looper.getMainLooper()).post {
                            callback.onError("解析失败：响应处理失败")
                        }
                        return@thread
                    }

                    Log.d(TAG, "处理后的响应: $processedResponse")

                    // 解析JSON响应
                    val json = JSONObject(processedResponse)
                    // A missing or non-numeric code becomes -1 and takes the failure branch.
                    val code = json.optInt("code", -1)

                    if (code == 200) {
                        // 支持两种数据格式：直接在根对象或嵌套在data字段中
                        var playUrl = json.optString("url", "")
                        var player = json.optString("player_core", "") // 获取播放器内核标识

                        // 如果在根对象中没有找到url字段，尝试从data字段读取（兼容旧格式）
                        if (playUrl.isEmpty()) {
                            val data = json.optJSONObject("data")
                            if (data != null) {
                                // The nested form reads the core from the key "player", while the
                                // root form reads "player_core". Each key applies only to its own
                                // format.
                                playUrl = data.optString("url", "")
                                player = data.optString("player", "")
                                Log.d(TAG, "使用旧格式解析，从data对象获取数据")
                            }
                        } else {
                            Log.d(TAG, "使用新格式解析，直接从根对象获取数据")
                        }

                        // 提取请求头 - 先检查根对象，再检查data对象
                        val parseHeaders = mutableMapOf<String, String>()
                        // Root headers win even when url came from data. The data headers are read
                        // only when the root has none.
                        var headersJson = json.optJSONObject("headers")
                        if (headersJson == null) {
                            val data = json.optJSONObject("data")
                            headersJson = data?.optJSONObject("headers")
                        }

                        if (headersJson != null) {
                            val headerKeys = headersJson.keys()
                            while (headerKeys.hasNext()) {
                                val key = headerKeys.next()
                                // Every key of the headers object is copied, with its value read
                                // as a string.
                                parseHeaders[key] = headersJson.getString(key)
                            }
                        }

                        if (playUrl.isNotEmpty()) {
                            Log.d(TAG, "解析成功，播放URL: $playUrl, 播放器内核: $player")
                            Handler(Looper.getMainLooper()).post {
                                // An empty header map or player core is sent as null, which
                                // matches the defaults declared in ParseCallback.
                                callback.onSuccess(playUrl, parseHeaders.ifEmpty { null }, player.ifEmpty { null })
                            }
                        } else {
                            Log.e(TAG, "解析失败：未获取到播放地址，响应内容: $processedResponse")
                            Handler(Looper.getMainLooper()).post {
                                callback.onError("解析失败：未获取到播放地址")
                            }
                        }
                    } else {
                        // The message is taken from msg first, then from message, and finally
                        // falls back to a fixed text.
                        val message = json.optString("msg", json.optString("message", "解析失败"))
                        Log.e(TAG, "解析失败：code=$code, message=$message")
                        Handler(Looper.getMainLooper()).post {
                            callback.onError("解析失败：$message")
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        callback.onError("网络请求失败：HTTP $responseCode")
                    }
                }

                connection.disconnect()

            } catch (e: Exception) {
                // Network, JSON and encoding exceptions all end here, and the caller gets the
                // exception message inside a parse error.
                Log.e(TAG, "解析视频URL失败", e)
                Handler(Looper.getMainLooper()).post {
                    callback.onError("解析失败：${e.message}")
                }
            }
        }
    }

    /**
     * 释放播放器资源
     */
    fun release() {
        // The view is detached and the surface cleared before the player is released, so the view
        // no longer holds the released instance.
        fun doRelease() {
            try { exoPlayerView?.player = null } catch (_: Exception) {}
            try { exoPlayer?.clearVideoSurface() } catch (_: Exception) {}
            try {
                exoPlayer?.release()
                exoPlayer = null
            } catch (e: Exception) {
                Log.e(TAG, "释放ExoPlayer失败", e)
            }

            try {
                // This removes every child of the container, including a layout PlayerView that
                // setExoPlayerView reused, not only the view it added itself.
                playerContainer?.removeAllViews()
                playerContainer = null
            } catch (_: Exception) {}

            exoPlayerView = null

            // 重置状态
            currentUrl = ""
            currentPosition = 0
            currentRate = 1.0f
            isLoop = false
            isMute = false
            isPlayerReady = false
            wasPlayingBeforePause = false
            isInBackground = false
        }

        // Off the main thread the work is posted, so exoPlayer is still non-null right after this
        // call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doRelease()
        } else {
            Handler(Looper.getMainLooper()).post { doRelease() }
        }
    }

    // 健康检查方法，供外部调用
    fun isPlayerHealthy(): Boolean {
        // This returns false after any onHostPause, including in floating-window mode where
        // playback continues.
        return exoPlayer != null && !isInBackground
    }

    // 强制重新创建播放器
    fun forceRecreatePlayer(context: Context) {
        Log.d(TAG, "强制重新创建播放器")
        // Marking the player as backgrounded stops createExoPlayer from reusing the current
        // instance. It saves position and playing state, rebuilds, and STATE_READY seeks back when
        // the saved position is above 0. The new instance is bound to the view and given the current
        // media, since nothing else would prepare it; it plays only if the old one was playing.
        isInBackground = true // 标记为后台状态
        // Because isInBackground is true, this always rebuilds, even when a player already exists.
        createExoPlayer(context)
        exoPlayerView?.player = exoPlayer
        if (currentUrl.isNotEmpty()) startPlay(currentUrl, headers = currentHeaders)
        exoPlayer?.playWhenReady = wasPlayingBeforePause
    }

    // 设置播放状态变化监听器
    fun setPlayStateChangeListener(listener: PlayStateChangeListener?) {
        // Passing null stops the notifications; release does not clear this field.
        this.playStateChangeListener = listener
    }

    /**
     * 判断播放错误是否可以重试
     * 仅网络IO错误和容器/清单解析错误可重试，且受次数和间隔限制
     */
    private fun isRetryableError(error: PlaybackException): Boolean {
        // Codes not listed here are treated as fatal right away. They do not touch retryCount or
        // lastErrorTime.
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> {}
            else -> {
                Log.d(TAG, "不可重试的错误: errorCode=${error.errorCode}, message=${error.message}")
                return false
            }
        }

        val now = System.currentTimeMillis()
        val timeSinceLast = now - lastErrorTime
        // The time is stored before the decision, so rejected errors also restart the window. For
        // example, a first error at t=0 is retried (the interval since 0L is huge), while a second
        // one 500 ms later is not, since 500 is not above 1000.
        lastErrorTime = now

        // 未达到最大重试次数，且距上次错误超过1秒才重试
        val shouldRetry = retryCount < maxRetryCount && timeSinceLast > 1000
        Log.d(TAG, "TS片段错误分析: errorCode=${error.errorCode}, retryCount=$retryCount, timeSinceLastError=$timeSinceLast, shouldRetry=$shouldRetry")

        // For these two codes this only adds a warning. The decision has already been made above.
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            Log.w(TAG, "检测到TS片段加载失败，尝试智能恢复: ${error.message}")
        }
        return shouldRetry
    }

    /**
     * 处理可重试的错误
     */
    private fun handleRetryableError(error: PlaybackException) {
        // The count is raised before the retry is scheduled, so further errors during the 500 ms
        // or 3 s wait already see the new value.
        retryCount++
        Log.d(TAG, "处理可重试错误，第${retryCount}次重试")

        // 特殊处理TS片段相关错误，避免完全重新开始
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            
            Log.w(TAG, "检测到TS片段错误，尝试智能恢复而非完全重新开始")
            
            // 尝试重新准备播放器而非完全重新开始
            Handler(Looper.getMainLooper()).postDelayed({
                // The URL is checked when the retry runs, not when it is scheduled. After release
                // has cleared it, the pending retry does nothing.
                if (currentUrl.isNotEmpty()) {
                    // The position is turned into whole seconds, so 125,750 ms restarts at 125,000
                    // ms; a position of 0 starts at the media's default point.
                    // onSegmentPlaybackError fires only when startPlay throws, and later load
                    // errors come back through onPlayerError.
                    Log.d(TAG, "TS片段错误重试: $currentUrl")
                    
                    // 获取当前播放位置
                    val currentPos = exoPlayer?.currentPosition ?: 0L
                    
                    // 尝试重新加载当前位置附近的内容
                    val success = startPlay(currentUrl, (currentPos / 1000).toInt(), currentHeaders)
                    if (!success) {
                        Log.e(TAG, "TS片段重试失败，通知上层处理")
                        // 通知上层考虑切换播放源或其他应对措施
                        if (currentContext is VideoLoadingListener) {
                            (currentContext as VideoLoadingListener).onSegmentPlaybackError("TS片段播放失败，建议切换播放源")
                        }
                    }
                }
            }, 500L)
        } else {
            // 普通重试逻辑
            Handler(Looper.getMainLooper()).postDelayed({
                // The ordinary retry restarts from startTime 0, dropping the current position,
                // after retryDelayMs.
                if (currentUrl.isNotEmpty()) {
                    Log.d(TAG, "开始重试播放: $currentUrl")
                    // 使用之前的播放参数重新开始播放
                    val success = startPlay(
                        url = currentUrl,
                        startTime = 0,
                        headers = currentHeaders
                    )
                    if (!success) {
                        Log.e(TAG, "重试失败，通知上层切换播放源")
                        // As on the segment path, this is reached only when startPlay returns
                        // false.
                        if (currentContext is VideoLoadingListener) {
                            (currentContext as VideoLoadingListener).onSegmentPlaybackError("播放失败，建议切换播放源")
                        }
                    }
                }
            }, retryDelayMs)
        }
    }

    /**
     * 重置重试计数
     */
    private fun resetRetryCount() {
        // This runs on every STATE_READY, so the two-retry limit applies only to errors between
        // successful READY states.
        retryCount = 0
        lastErrorTime = 0L
        // 同时重置HLS分片处理器
        hlsSegmentErrorHandler.reset()
        Log.d(TAG, "重置播放器错误统计和HLS片段处理器")
    }

    /**
     * 设置悬浮窗模式
     */
    fun setFloatingWindowMode(isFloating: Boolean) {
        // This flag is read only by onHostPause and onHostResume, and release leaves it set.
        this.isFloatingWindowMode = isFloating
        Log.d(TAG, "悬浮窗模式设置为: $isFloating")
    }

    // 广告播放状态管理方法
    /**
     * 广告开始播放时调用
     * 保存当前主播放器状态，防止广告切换影响主播放器
     */
    fun onAdPlaybackStart() {
        Log.d(TAG, "广告播放开始，保存当前播放状态")
        
        // The flag is set even when no player exists, and in that case no snapshot is taken.
        isAdPlaying = true
        
        // 保存主播放器当前状态
        exoPlayer?.let { player ->
            playbackStateBeforeAd = PlaybackStateBeforeAd(
                url = currentUrl,
                position = player.currentPosition,
                isPlaying = player.isPlaying,
                headers = currentHeaders
            )
            
            // 暂停主播放器，避免播放器间冲突
            if (player.isPlaying) {
                // The main player is paused only when it is playing. Its saved isPlaying decides
                // whether onAdPlaybackEnd resumes it.
                player.pause()
                Log.d(TAG, "广告开始，暂停主播放器")
            }
        }
    }
    
    /**
     * 广告播放完毕时调用
     * 恢复主播放器状态
     */
    fun onAdPlaybackEnd() {
        Log.d(TAG, "广告播放结束，恢复播放状态")
        
        // Player errors go through the normal handling again from this point on.
        isAdPlaying = false
        
        // 恢复主播放器状态
        playbackStateBeforeAd?.let { state ->
            exoPlayer?.seekTo(state.position)
            
            // The seek above runs in every case. Playback resumes only if it was playing before
            // the ad and the player has reached READY at least once.
            if (state.isPlaying && isPlayerReady) {
                exoPlayer?.play()
                Log.d(TAG, "广告结束，恢复播放")
            }
        }
        
        // The snapshot is cleared in every case, so a second onAdPlaybackEnd call restores
        // nothing.
        playbackStateBeforeAd = null
    }
    
    /**
     * 检查是否正在播放广告
     */
    fun isAdPlaying(): Boolean = isAdPlaying
    
    /**
     * 检查是否处于悬浮窗模式
     */
    fun isFloatingWindowMode(): Boolean = isFloatingWindowMode
    
    /**
     * 获取HLS片段处理统计
     */
    fun getHlsSegmentStats(): String = hlsSegmentErrorHandler.getStats()
    
    /**
     * 获取HLS片段处理成功率
     */
    fun getHlsSegmentSuccessRate(): Float = hlsSegmentErrorHandler.getSuccessRate()

    /**
     * 获取播放器类型 - 现在只支持ExoPlayer (类型1)
     */
    fun getCurrentPlayerType(): Int {
        // The value is a fixed 1, the same value no matter what was passed to switchPlayerType.
        return 1 // 强制使用ExoPlayer
    }
}
