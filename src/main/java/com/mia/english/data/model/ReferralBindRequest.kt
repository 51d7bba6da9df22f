/*
 * Referral binding request body; inviteCode serializes as invite_code, and phone is optional and
 * nullable.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralBindRequest(
    @SerialName("invite_code") val inviteCode: String,
    val phone: String? = null,
)
