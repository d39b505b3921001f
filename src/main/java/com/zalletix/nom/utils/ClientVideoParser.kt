package com.zalletix.nom.utils

import android.util.Log
import com.zalletix.nom.model.ParseApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * 客户端直接请求播放源配置的解析接口（api.apiUrl 以 "?url=" 之类结尾，后接编码后的页面地址）。
 * 请求在后台线程执行，回调也在该线程发出。
 */
object ClientVideoParser {

    private const val TAG = "ClientVideoParser"
    private const val TIMEOUT_MS = 10000

    interface ParseCallback {
        fun onSuccess(playUrl: String, headers: Map<String, String>)
        fun onError(error: String)
    }

    fun parseVideo(url: String, api: ParseApi, callback: ParseCallback) {
        thread {
            try {
                val requestUrl = api.apiUrl + URLEncoder.encode(url, "UTF-8")
                Log.d(TAG, "客户端解析请求(${api.apiName}): $requestUrl")
                val connection = URL(requestUrl).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    val responseCode = connection.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        callback.onError("解析接口请求失败: HTTP $responseCode")
                        return@thread
                    }
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val processed = ApiDecryptionHelper.smartProcessResponse(response)
                    if (processed == null) {
                        callback.onError("解析失败：响应处理失败")
                        return@thread
                    }
                    handleJson(JSONObject(processed), callback)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "客户端解析异常: ${e.message}")
                callback.onError(e.message ?: "客户端解析异常")
            }
        }
    }

    private fun handleJson(json: JSONObject, callback: ParseCallback) {
        val code = json.optInt("code", -1)
        if (code != 200) {
            val msg = json.optString("msg").ifEmpty { json.optString("message") }
            callback.onError(msg.ifEmpty { "解析失败(code=$code)" })
            return
        }
        val data = json.optJSONObject("data")
        val playUrl = json.optString("url").ifEmpty { data?.optString("url").orEmpty() }
        if (playUrl.isEmpty()) {
            callback.onError("解析失败：未获取到播放地址")
            return
        }
        val headersJson = json.optJSONObject("headers") ?: data?.optJSONObject("headers")
        val headers = mutableMapOf<String, String>()
        headersJson?.keys()?.forEach { key -> headers[key] = headersJson.optString(key) }
        callback.onSuccess(playUrl, headers)
    }
}
