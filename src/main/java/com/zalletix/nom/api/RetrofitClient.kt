package com.zalletix.nom.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 应用唯一的Retrofit客户端；ApiConfig.BASE_URL变化后按新地址重建。
 * 回调固定在主线程执行（Retrofit只在识别出Dalvik时才默认如此）。
 */
object RetrofitClient {
    private var baseUrl: String? = null
    private var service: ApiService? = null

    val apiService: ApiService
        @Synchronized get() {
            val url = ApiConfig.BASE_URL
            if (service == null || baseUrl != url) {
                service = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
                    .create(ApiService::class.java)
                baseUrl = url
            }
            return service!!
        }
}
