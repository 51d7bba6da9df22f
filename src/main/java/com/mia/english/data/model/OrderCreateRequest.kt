/*
 * Holds a serializable order-creation payload where only scene is required and the other fields
 * default to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderCreateRequest(
    val scene: String,
    val amount: Double? = null,
    val ref: String? = null,
    val cycle: String? = null
)
