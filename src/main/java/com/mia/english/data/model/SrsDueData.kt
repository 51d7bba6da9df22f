package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * SRS items due now; a missing list decodes as empty.
 */
@Serializable
data class SrsDueData(
    val items: List<SrsDueItemDto> = emptyList(),
)
