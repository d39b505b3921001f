package com.zalletix.nom.model

data class UserInfoResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: UserInfo? = null
)
