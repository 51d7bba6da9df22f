/*
 * Brief unit list plus total and status; absent fields default to empty or zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryUnitsData(
    val units: List<LibraryUnitBriefDto> = emptyList(),
    val total: Int = 0,
    val status: String = ""
)
