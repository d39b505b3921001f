package com.zalletix.nom.utils

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 解析接口响应的预处理。项目中没有约定任何加密方式：可读的 JSON（对象或数组）原样返回，
 * 其他内容一律视为无法处理，返回 null。
 */
object ApiDecryptionHelper {

    private const val TAG = "ApiDecryptionHelper"

    fun smartProcessResponse(response: String): String? {
        val text = response.trim()
        return try {
            when {
                text.startsWith("{") -> JSONObject(text)
                text.startsWith("[") -> JSONArray(text)
                else -> {
                    Log.w(TAG, "响应不是JSON，无法处理")
                    return null
                }
            }
            response
        } catch (e: JSONException) {
            Log.w(TAG, "响应JSON格式错误: ${e.message}")
            null
        }
    }
}
