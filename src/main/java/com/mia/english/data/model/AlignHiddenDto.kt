/*
 * Serializable record of counts, reason, explanation and grade labels; each field has a default,
 * so missing keys still decode.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlignHiddenDto(
    val count: Int = 0,
    val wantCount: Int = 0,
    val reason: String = "",
    val explain: String = "",
    val grades: List<String> = emptyList(),
)
