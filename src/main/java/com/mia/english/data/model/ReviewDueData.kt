/*
 * Serializable review-due payload whose fields default to empty lists and zero when absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewDueData(
    val list: List<ErrorItemDto> = emptyList(),
    val intervals: List<Int> = emptyList(),
    val count: Int = 0
)
