/*
 * Serializable error cause whose absent fields decode to the unclassified defaults.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorCauseDto(
    val code: String = "unclassified",
    val label: String = "待分析",
    val reason: String = "",
)
