/*
 * Decodes a preview unit; an absent unitNo becomes 0, absent strings null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PreviewUnitDto(
    val unitNo: Int = 0,
    val doudouUnitId: String? = null,
    val topic: String? = null
)
