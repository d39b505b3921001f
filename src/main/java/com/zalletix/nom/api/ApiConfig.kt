package com.zalletix.nom.api

/**
 * 服务器地址配置。BASE_URL是唯一的设置项，以"/"结尾；
 * 默认取系统属性nom.api.base_url，运行和测试时指向本机的服务。
 */
object ApiConfig {
    @JvmStatic
    var BASE_URL: String = System.getProperty("nom.api.base_url") ?: "http://127.0.0.1:8080/"

    object ApiUrls {
        val VIDEO_PARSE: String
            get() = BASE_URL + "api/video/parse"
    }
}
