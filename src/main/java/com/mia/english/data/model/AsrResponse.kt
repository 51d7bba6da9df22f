/*
 * Holds an ASR result for kotlinx serialization; every field has a default, so JSON with missing
 * keys decodes to false, empty, zero or null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AsrResponse(
    val success: Boolean = false,
    val text: String = "",
    val rawText: String = "",    // ASR 原始识别文本
    val audioUrl: String? = null,
    val duration: Int = 0,
    val costMs: Long = 0,
    val message: String? = null
)
