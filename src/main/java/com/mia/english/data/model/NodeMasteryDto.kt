/*
 * Serializable per-node mastery with practice totals; missing keys decode to defaults, with zero
 * for every count.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeMasteryDto(
    val nodeId: String = "",
    val mastery: Int = 0,
    val practiceTotal: Int = 0,
    val practiceCorrect: Int = 0,
)
