/*
 * Serializable holder for a single name, which defaults to empty when absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyChildDto(
    val name: String = "",
)
