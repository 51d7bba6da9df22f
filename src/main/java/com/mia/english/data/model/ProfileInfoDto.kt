package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 响应的 profile 区。
 * 全字段可空，缺省为 null。
 */
@Serializable
data class ProfileInfoDto(
    val nickname: String? = null,
    val studentNo: String? = null,
    val grade: String? = null,
    val subjectVersion: String? = null
)
