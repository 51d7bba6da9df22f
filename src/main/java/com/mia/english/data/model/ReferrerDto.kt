/*
 * Referrer record; any field absent from the input decodes to its declared default.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReferrerDto(
    val id: Long = 0,
    val nickname: String = "",
    val phone: String = "",
)
