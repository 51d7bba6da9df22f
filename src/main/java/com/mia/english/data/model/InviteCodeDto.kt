/*
 * Serializable pair of invite code and URL; fields missing from input decode as empty strings.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteCodeDto(
    val inviteCode: String = "",
    val inviteUrl: String = ""
)
