/*
 * Serializable preview of the next unit; defaults let absent keys decode as not ready with no
 * units.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NextPreviewData(
    val ready: Boolean = false,
    val nextUnit: Int? = null,
    val units: List<PreviewUnitDto> = emptyList(),
    val reason: String? = null,
    val notice: String? = null,
    val note: String? = null,
)
