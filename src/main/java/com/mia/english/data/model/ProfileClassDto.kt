/*
 * Serializable record whose fields all have defaults, so input missing any key still decodes; the
 * four nullable fields default to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileClassDto(
    val available: Boolean = false,
    val name: String? = null,
    val teacherName: String? = null,
    val code: String? = null,
    val source: String = "",
    val missingReason: String? = null
)
