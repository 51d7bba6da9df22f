/*
 * Serializable request carrying required text; type defaults to "other", and the unit, node list
 * and both image fields default to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorUploadRequest(
    val text: String,
    val type: String = "other",
    val unitId: String? = null,
    val nodeIds: List<String>? = null,
    // 可选：图片的 Base64 编码。
    val imageBase64: String? = null,
    // 可选：图片 URL。
    val imageUrl: String? = null
)
