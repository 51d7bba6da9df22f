/*
 * Serializable payload holding a single optional id, which is null when it is not given at
 * construction.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(
    val id: Long? = null
)
