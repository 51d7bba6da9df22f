/*
 * Serializable review, preview and diagnose counts, each defaulting to zero when absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StageMixDto(
    val review: Int = 0,
    val preview: Int = 0,
    val diagnose: Int = 0,
)
