/*
 * Holds one serializable plan entry; every field has a default, so decoding succeeds when keys are
 * absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanItemDto(
    val seq: Int = 0,
    val kind: String = "",
    val itemId: String? = null,
    val unitId: String? = null,
    val target: Int = 0,
    val done: Int = 0,
    val status: String = "",
    val estSeconds: Int = 0,
)
