/*
 * Serializable result pairing a ready flag with an optional anchor, reason, notice and current
 * card.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts JSON that omits any key.
 */
@Serializable
data class ProgressAnchorData(
    val ready: Boolean = false,
    val anchor: ProgressAnchorDto? = null,
    val reason: String? = null,
    val notice: String? = null,
    val currentCard: LearnerCardDto? = null,
)
