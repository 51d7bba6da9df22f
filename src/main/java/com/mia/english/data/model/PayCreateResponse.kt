/*
 * Carries the result of creating a payment order, decoded by kotlinx.serialization; every field
 * has a default, so absent JSON keys decode without error.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayCreateResponse(
    val orderNo: String = "",
    val channel: String = "",
    val amount: Double = 0.0,
    val qrCode: String? = null,
    val cashierUrl: String? = null,
    val payUrl: String? = null,
    val h5Url: String? = null,
    val free: Boolean = false
)
