/*
 * Holds the total, graduated and due counts for one item type.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Any count missing from the decoded input defaults to zero.
 */
@Serializable
data class SrsTypeSummaryDto(
    val total: Int = 0,
    val graduated: Int = 0,
    val due: Int = 0
)
