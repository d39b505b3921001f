package com.zalletix.nom.api

import com.zalletix.nom.model.AppVersionResponse
import com.zalletix.nom.model.CommentResponse
import com.zalletix.nom.model.CommentSubmitResponse
import com.zalletix.nom.model.SingleCommentResponse
import com.zalletix.nom.model.UserInfoResponse
import com.zalletix.nom.model.VipPurchaseResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @GET("api/user/info")
    fun getUserInfo(@Header("Authorization") token: String): Call<UserInfoResponse>

    @FormUrlEncoded
    @POST("api/vip/purchase")
    fun purchaseVip(
        @Header("Authorization") token: String,
        @Field("package_id") packageId: Int
    ): Call<VipPurchaseResponse>

    @POST("api/card/exchange")
    fun exchangeCard(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Call<VipPurchaseResponse>

    @GET("api/comments")
    fun getComments(
        @Header("Authorization") token: String?,
        @Query("video_id") videoId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<CommentResponse>

    @GET("api/comments/replies")
    fun getNestedReplies(
        @Header("Authorization") token: String?,
        @Query("comment_id") commentId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<CommentResponse>

    @FormUrlEncoded
    @POST("api/comments/report")
    fun reportComment(@Field("comment_id") commentId: Int): Call<CommentSubmitResponse>

    @FormUrlEncoded
    @POST("api/comments/reply")
    fun submitReply(
        @Header("Authorization") token: String,
        @Field("parent_id") parentId: Int,
        @Field("reply_to_user_id") replyToUserId: Int,
        @Field("content") content: String
    ): Call<SingleCommentResponse>

    @GET("api/app/version")
    fun checkAppVersion(@Query("version") version: String): Call<AppVersionResponse>
}
