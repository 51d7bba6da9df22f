package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent from JSON.
 */
@Serializable
data class OrderStatusDto(
    val order_no: String = "",
    val amount: Double = 0.0,
    val scene: String = "",
    val status: String = "",
    val channel: String = "",
    val created_at: String? = null,
    val paid_at: String? = null
)
