/*
 * Serializable audio payload held as a string; format defaults to m4a and duration to 1 when not
 * given.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AsrRequest(
    val audio: String,
    val format: String = "m4a",
    val duration: Int = 1
)
