package com.mia.english.data.model

import kotlinx.serialization.Serializable

/** 用户会员/配额状态。 */
@Serializable
data class MemberStatusDto(
    val role: String = "",
    val plan: String? = null,
    val planName: String = "",
    val discount: Double = 1.0,        // 会员折扣
    val memberActive: Boolean = false,
    val memberExpireAt: String? = null,
    val walletBalance: Double = 0.0,   // 钱包余额
    val tokenQuota: Long = 0L,
)
