package com.zalletix.nom.utils

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import nomserver.NomServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Instrumented in playback tests, so PlayerManager's clock (retry gaps) is Robolectric's, like ExoPlayer's. */
const val PLAYER_PACKAGE = "com.zalletix.nom.utils"

/** Test host: a PlayerView in a container; records the loading callbacks. */
class TestPlayerActivity : AppCompatActivity(), PlayerManager.VideoLoadingListener {
    val events = mutableListOf<String>()
    lateinit var container: FrameLayout
    lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerView = PlayerView(this)
        container = FrameLayout(this).apply { addView(playerView) }
        setContentView(container)
    }

    override fun onVideoLoading() { events += "loading" }
    override fun onVideoLoadingComplete() { events += "complete" }
    override fun onVideoLoadingError(message: String) { events += "error:$message" }
    override fun onVideoPlaybackEnded() { events += "ended" }
    override fun onSegmentPlaybackError(error: String) { events += "segment:$error" }
    override fun onParseError(error: String) { events += "parse:$error" }
}

/** An activity whose container and PlayerView are given to PlayerManager, as a host does. */
fun openPlayer(): Pair<TestPlayerActivity, PlayerManager> {
    // Robolectric's wall clock starts near 0; PlayerManager's retry gap assumes a real date.
    SystemClock.setCurrentTimeMillis(1_750_000_000_000)
    val activity = Robolectric.buildActivity(TestPlayerActivity::class.java).setup().get()
    val pm = PlayerManager.getInstance()
    // Robolectric's AudioTrack counts all written audio as played, so positions would jump; with audio
    // off the position follows the test clock (and no decoder is needed).
    pm.createExoPlayer(activity).apply {
        trackSelectionParameters =
            trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
    }
    pm.setPlayerContainer(activity.container)
    pm.setPlayerView(activity.playerView)
    return activity to pm
}

/** Releases the singleton and drops it, so the next test starts without its state. */
fun dropPlayerManager() {
    PlayerManager.getInstance().release()
    shadowOf(Looper.getMainLooper()).idle()
    PlayerManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Advances the main looper and the clock ExoPlayer's threads follow until [done]. */
fun pump(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}

/** Serves a WAV at [path]; returns its URL. */
fun serveWav(server: NomServer, path: String = "/media/a.wav", seconds: Int = 120): String {
    server.serveFile(path, "audio/wav", wav(seconds))
    return server.baseUrl() + path.substring(1)
}

/** Mono 16-bit 8 kHz PCM WAV of silence. */
fun wav(seconds: Int): ByteArray {
    val data = 16000 * seconds
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
}

/** 16 ADTS AAC-LC frames: 8 kHz mono, 2.048 s. */
fun adtsSegment(): ByteArray {
    val len = 107
    val out = ByteArrayOutputStream()
    repeat(16) {
        val size = byteArrayOf((len shr 3).toByte(), ((len and 7) shl 5 or 0x1F).toByte())
        out.write(byteArrayOf(-1, 0xF1.toByte(), 0x6C, 0x40, size[0], size[1], 0xFC.toByte()))
        out.write(ByteArray(len - 7))
    }
    return out.toByteArray()
}


/** Serves an HLS playlist of [count] ADTS segments at hls/v.m3u8; the ones in [missing] are not served. */
fun serveHls(server: NomServer, count: Int, missing: Set<Int> = emptySet()): String {
    val list = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n")
    for (k in 0 until count) {
        list.append("#EXTINF:2.048,\ns$k.aac\n")
        if (k !in missing) server.serveFile("/hls/s$k.aac", "audio/aac", adtsSegment())
    }
    server.serveFile("/hls/v.m3u8", "application/vnd.apple.mpegurl", list.append("#EXT-X-ENDLIST\n").toString().toByteArray())
    return server.baseUrl() + "hls/v.m3u8"
}
