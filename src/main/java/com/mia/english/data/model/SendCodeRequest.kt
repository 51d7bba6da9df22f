/*
 * Serializable request holding a phone number; scene falls back to "login" when the constructor
 * omits it.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val phone: String,
    val scene: String = "login",
)
