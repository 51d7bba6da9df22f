/*
 * Serializable graph of nodes, edges and weak-node entries, with an updatedAt value; every field
 * has a default, so keys that are absent decode to empty lists and zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GraphDto(
    val nodes: List<GraphNodeDto> = emptyList(),
    val edges: List<GraphEdgeDto> = emptyList(),
    val weak: List<WeakNodeDto> = emptyList(),
    val updatedAt: Long = 0
)
