package com.zalletix.nom.model

data class VipPurchaseResponse(
    val code: Int = 0,
    val message: String? = null
)
