/*
 * Serializable request body where only unitNo is required; the other three fields default to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgressAnchorPutRequest(
    val unitNo: Int,
    val doudouUnitId: String? = null,
    val nodeIds: List<String>? = null,
    val anchorSource: String? = null
)
