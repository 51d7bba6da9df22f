/*
 * Holds the decoded result of creating an order, with a default for every field.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that leaves out any of these fields.
 */
@Serializable
data class OrderCreateResponse(
    val orderNo: String = "",
    val amount: Double = 0.0,
    val scene: String = "",
    val channel: String = "",
    val free: Boolean = false
)
