package com.zalletix.nom.model

data class AppVersionResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: AppVersionData? = null
)

/**
 * 字段名与服务器JSON一致（snake_case）
 */
data class AppVersionData(
    val has_update: Boolean = false,
    val latest_version: String = "",
    val force_update: Boolean = false,
    val download_url: String? = null,
    val update_content: String = ""
)
