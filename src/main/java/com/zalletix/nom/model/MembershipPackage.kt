package com.zalletix.nom.model

/**
 * 会员套餐：price为所需积分，days为会员天数
 */
data class MembershipPackage(
    val id: Int = 0,
    val name: String = "",
    val price: Int = 0,
    val days: Int = 0,
    val description: String = ""
)
