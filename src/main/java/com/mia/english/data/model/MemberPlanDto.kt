/*
 * Describes one membership plan as a serializable value.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty, zero or null.
 */
@Serializable
data class MemberPlanDto(
    val key: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val tagline: String? = null,
    val features: List<String> = emptyList(),
    val tokens: Long = 0
)
