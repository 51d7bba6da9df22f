package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 画像缺失摘要项，字段缺省为空串。
 */
@Serializable
data class ProfileMissingDto(
    val field: String = "",
    val reason: String = ""
)
