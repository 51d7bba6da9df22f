/*
 * Holds one order's status decoded from JSON, mapping snake_case keys to Kotlin property names.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode to empty strings, zero or null.
 */
@Serializable
data class OrderStatusDto(
    @SerialName("order_no") val orderNo: String = "",
    val amount: Double = 0.0,
    val scene: String = "",
    val status: String = "",
    val channel: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null
)
