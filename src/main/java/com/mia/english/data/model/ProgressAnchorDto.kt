/*
 * A serializable record that pins a user's learning position to an edition, grade, term and unit.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out.
 */
@Serializable
data class ProgressAnchorDto(
    val userId: String = "",
    val editionKey: String = "",
    val grade: String = "",
    val term: String = "",
    val unitNo: Int = 0,
    val doudouUnitId: String? = null,
    val nodeIds: List<String>? = null,
    val anchorSource: String = "",
    val updatedAt: String? = null,
)
