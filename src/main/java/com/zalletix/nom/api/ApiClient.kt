package com.zalletix.nom.api

/**
 * ApiClient与RetrofitClient是同一个客户端的两个名字
 */
object ApiClient {
    val apiService: ApiService
        get() = RetrofitClient.apiService
}
