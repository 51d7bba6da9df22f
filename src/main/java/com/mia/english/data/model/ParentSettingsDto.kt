/*
 * Serializable settings record; keys missing on decode take the defaults shown, such as a
 * 60-minute daily limit.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ParentSettingsDto(
    val dailyLimitMinutes: Int = 60,
    val allowAfter21: Boolean = false,
    val allowAiChat: Boolean = true,
    val allowPay: Boolean = false,
    val updatedAt: Long? = null,
)
