/*
 * Holds one practice answer, a node id and whether it was correct.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PracticeRequest(
    val nodeId: String,
    val correct: Boolean
)
