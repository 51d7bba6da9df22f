/*
 * Serializable key and name pair; fields missing from input decode as empty strings.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyNameDto(
    val key: String = "",
    val name: String = ""
)
