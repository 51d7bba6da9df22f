package com.mia.english.ui.screens

import com.mia.english.data.model.MemberPlanDto
import com.mia.english.data.model.MemberStatusDto

// ───────── 会员页 ─────────

data class MembershipUiState(
    val loading: Boolean = false,
    val plans: List<MemberPlanDto> = emptyList(),
    val status: MemberStatusDto? = null,
    val cycle: String = "month",   // 计价周期，默认 month
    val paying: Boolean = false,
    // 说明文案，区别于 [error]
    val notice: String? = null,
    val payUrl: String? = null,    // 支付链接
    val orderNo: String? = null,   // 订单号
    // 邀请码 / 邀请链接
    val inviteCode: String? = null,
    val inviteUrl: String? = null,
    val inviteError: String? = null, // 邀请信息获取失败的提示
    val error: String? = null,
    val loggedIn: Boolean = false,
)
