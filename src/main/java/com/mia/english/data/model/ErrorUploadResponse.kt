/*
 * Serializable result of an error upload; every field has a default, so keys missing from the
 * input decode to zero, empty, false or null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorUploadResponse(
    val errorId: Long = 0,
    val nodeIds: List<String> = emptyList(),
    val inferred: Boolean = false,
    val item: ErrorItemDto? = null
)
