/*
 * Serializable pairing of one type string with a list of ids; absent fields decode to empty
 * defaults.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SrsEnrolledData(
    val type: String = "",
    val ids: List<String> = emptyList(),
)
