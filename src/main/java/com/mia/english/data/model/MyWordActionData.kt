/*
 * Holds a decoded per-word action result; every field except word is nullable with defaults, so
 * payloads carrying only some keys still deserialize.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case srs keys onto camelCase properties; affectedRows already matches
 * its key.
 */
@Serializable
data class MyWordActionData(
    val word: String = "",
    val written: Boolean? = null,
    val reason: String? = null,
    val star: Int? = null,
    val updated: Boolean? = null,
    val removed: Boolean? = null,
    @SerialName("affectedRows") val affectedRows: Int? = null,
    val total: Int? = null,
    val enrolled: Boolean? = null,
    @SerialName("srs_reason") val srsReason: String? = null,
    @SerialName("srs_item_id") val srsItemId: String? = null
)
