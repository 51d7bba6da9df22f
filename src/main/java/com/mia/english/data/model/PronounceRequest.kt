/*
 * Serializable request pairing text with base64-encoded audio; format defaults to "m4a" and
 * provider to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PronounceRequest(
    val text: String,
    val audioBase64: String,
    val format: String = "m4a",
    val provider: String? = null
)
