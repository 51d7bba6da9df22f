/*
 * Serializable unread total plus per-type counts; missing fields decode as zero or empty.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileNoticesDto(
    val unread: Int = 0,
    val byType: Map<String, Int> = emptyMap(),
)
