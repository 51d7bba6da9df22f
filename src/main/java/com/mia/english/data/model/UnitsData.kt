/*
 * Serializable list of unit briefs with a licensed flag and notice; missing fields decode to
 * empty, false or null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UnitsData(
    val units: List<UnitBriefDto> = emptyList(),
    val licensed: Boolean = false,
    val notice: String? = null,
)
