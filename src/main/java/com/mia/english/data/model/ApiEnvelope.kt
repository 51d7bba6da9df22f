package com.mia.english.data.model

import kotlinx.serialization.Serializable

/** 统一的 JSON 响应壳 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
)
