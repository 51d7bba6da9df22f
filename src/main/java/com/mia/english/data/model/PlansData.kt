/*
 * Serializable wrapper around a list of plans, empty when the key is absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlansData(
    val plans: List<MemberPlanDto> = emptyList(),
)
