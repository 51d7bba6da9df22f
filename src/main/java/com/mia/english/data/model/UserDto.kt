/*
 * Carries one user's profile, membership, agent and trial fields as a kotlinx.serialization data
 * class.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is missing: role falls back
 * to "user", userId and memberLevel to zero, and nullable fields to null.
 */
@Serializable
data class UserDto(
    val userId: Long = 0,
    val phone: String = "",
    val name: String = "",
    val role: String = "user",
    val nickname: String? = null,
    val gender: String? = null,
    val memberLevel: Int = 0,
    val memberExpireAt: String? = null,
    val agentNo: String? = null,
    val customerCountLimit: Int? = null,
    val trialExpireAt: String? = null
)
