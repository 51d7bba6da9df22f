/*
 * Holds one serializable graph edge as from, to and type strings.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input missing any field.
 */
@Serializable
data class GraphEdgeDto(
    val from: String = "",
    val to: String = "",
    val type: String = ""
)
