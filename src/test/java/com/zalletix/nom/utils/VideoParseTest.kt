package com.zalletix.nom.utils

import com.zalletix.nom.model.ParseApi
import com.zalletix.nom.model.PlaySource
import com.zalletix.nom.testutil.TestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PLAYER_PACKAGE])
class VideoParseTest {
    @get:Rule
    val env = TestServer()
    private val page = "https://video.example/play/42?ep=1"
    private val headers = mapOf("Referer" to "https://video.example/")
    private val pm get() = PlayerManager.getInstance()

    @After
    fun drop() = dropPlayerManager()

    private fun register() = serveWav(env.server).also { env.server.registerVideo(page, it, headers) }

    private fun source(apiPath: String) =
        PlaySource("src1", "线路一", listOf(ParseApi("备用", ""), ParseApi("客户端", env.server.baseUrl() + apiPath, true)))

    private fun parse(start: (PlayerManager.ParseCallback) -> Unit): String {
        var result: String? = null
        start(object : PlayerManager.ParseCallback {
            override fun onSuccess(url: String, headers: Map<String, String>?, playerCore: String?) {
                result = "$url $headers $playerCore"
            }
            override fun onError(message: String) { result = message }
        })
        pump { result != null }
        return result!!
    }

    private fun clientParse(answer: String): String {
        env.server.serveFile("/p/api", "application/json", answer.toByteArray())
        val result = LinkedBlockingQueue<String>()
        ClientVideoParser.parseVideo(page, ParseApi("客户端", env.server.baseUrl() + "p/api?url=", true),
            object : ClientVideoParser.ParseCallback {
                override fun onSuccess(playUrl: String, headers: Map<String, String>) { result += "$playUrl $headers" }
                override fun onError(error: String) { result += error }
            })
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun aPageParsedByTheServerPlaysWithTheGivenHeaders() {
        register()
        val (_, pm) = openPlayer()
        pm.parseAndPlay(page, "src1", object : PlayerManager.ParseCallback {
            override fun onSuccess(url: String, headers: Map<String, String>?, playerCore: String?) {
                pm.startPlay(url, headers = headers)
            }
            override fun onError(message: String) = fail(message)
        })
        pump { pm.isPlaying() }
        assertEquals("url=" + URLEncoder.encode(page, "UTF-8") + "&source=src1", env.server.requests()[0].query)
        assertEquals("https://video.example/", env.server.requests().last().header("Referer"))
    }

    @Test
    fun theServerParserGivesTheUrlAndHeaders() {
        val url = register()
        assertEquals("$url $headers null", parse { pm.parseAndPlay(page, "src1", it) })
        assertEquals("$url $headers null", parse { pm.parseAndPlay(page, PlaySource("src1"), it) })
        assertEquals(listOf("/api/video/parse", "/api/video/parse"), env.paths())
    }

    @Test
    fun aWorkingClientParseApiGivesItsUrl() {
        val url = register()
        assertEquals("$url $headers null", parse { pm.parseAndPlay(page, source("api/client-parse?url="), it) })
        assertEquals(listOf("/api/client-parse"), env.paths())
    }

    @Test
    fun aFailingClientParseApiFallsBackToTheServer() {
        val url = register()
        assertEquals("$url $headers null", parse { pm.parseAndPlay(page, source("api/gone?url="), it) })
        assertEquals(listOf("/api/gone", "/api/video/parse"), env.paths())
    }

    @Test
    fun anUnknownPageGivesTheErrorText() {
        assertEquals("解析失败：未找到视频", parse { pm.parseAndPlay(page, "src1", it) })
        assertEquals("解析失败：未找到视频", parse { pm.parseAndPlay(page, source("api/client-parse?url="), it) })
    }

    @Test
    fun theClientParserReadsNestedDataAndErrorTexts() {
        assertEquals("u {A=b}", clientParse("""{"code":200,"data":{"url":"u","headers":{"A":"b"}}}"""))
        assertEquals("无权限", clientParse("""{"code":403,"message":"无权限"}"""))
        assertEquals("解析失败：响应处理失败", clientParse("<html>"))
    }

    @Test
    fun onlyReadableJsonPassesTheResponseCheck() {
        assertEquals(" {\"a\":1}", ApiDecryptionHelper.smartProcessResponse(" {\"a\":1}"))
        assertEquals("[1]", ApiDecryptionHelper.smartProcessResponse("[1]"))
        assertNull(ApiDecryptionHelper.smartProcessResponse("{\"a\":"))
        assertNull(ApiDecryptionHelper.smartProcessResponse("c2VjcmV0"))
    }
}
