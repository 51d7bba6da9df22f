/*
 * Serializable payload naming one item by type and id; unitId may be null and source defaults to
 * manual.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SrsEnrollRequest(
    val itemType: String,
    val itemId: String,
    val unitId: String? = null,
    val source: String = "manual",
)
