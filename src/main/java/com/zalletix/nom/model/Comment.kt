package com.zalletix.nom.model

import com.google.gson.annotations.SerializedName

/**
 * 评论或回复。children为服务器返回的嵌套回复，replies为客户端加载的回复预览。
 * 每个参数都有默认值，Gson才会通过无参构造运行这些默认值。
 */
data class Comment(
    val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val username: String = "",
    val avatar: String = "",
    val content: String = "",
    val time: String = "",
    @SerializedName("parent_id") val parentId: Int = 0,
    @SerializedName("like_count") var likeCount: Int = 0,
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("reply_to_username") val replyToUsername: String? = null,
    @SerializedName("user_end_time") val userEndTime: Long = 0,
    @SerializedName("group_id") val groupId: Int = 0,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("group_display_name") val groupDisplayName: String? = null,
    @SerializedName("group_icon") val groupIcon: String? = null,
    val children: MutableList<Comment> = mutableListOf(),
    val replies: MutableList<Comment> = mutableListOf(),
    var isRepliesExpanded: Boolean = false,
    val previewReplyCount: Int = 2
) {
    fun shouldShowReplyCount(): Boolean = replyCount > 0

    fun getReplyCountText(): String = "展开${replyCount}条回复"
}

data class OfficialNotice(
    val id: Int = 0,
    val username: String = "",
    val avatar: String = "",
    val content: String = "",
    val time: String = "",
    @SerializedName("is_official") val isOfficial: Int = 1
)

data class CommentResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: List<Comment> = emptyList()
)

data class CommentSubmitResponse(
    val code: Int = 0,
    val message: String? = null
)

data class SingleCommentResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: Comment? = null
)
