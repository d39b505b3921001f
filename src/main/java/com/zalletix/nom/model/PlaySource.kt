package com.zalletix.nom.model

import com.google.gson.annotations.SerializedName

/**
 * 播放源，parseApis为其解析接口配置
 */
data class PlaySource(
    @SerializedName("source_key") val sourceKey: String = "",
    @SerializedName("source_name") val sourceName: String = "",
    @SerializedName("parse_apis") val parseApis: List<ParseApi>? = null
)

/**
 * 解析接口：isClientParse为true时由客户端直接请求 apiUrl + 编码后的页面地址
 */
data class ParseApi(
    @SerializedName("api_name") val apiName: String = "",
    @SerializedName("api_url") val apiUrl: String = "",
    @SerializedName("is_client_parse") val isClientParse: Boolean = false
)
