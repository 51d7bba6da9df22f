package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Phone and the SMS code sent to it; both are required.
 */
@Serializable
data class SmsLoginRequest(
    val phone: String,
    val code: String,
)
