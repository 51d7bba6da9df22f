/*
 * Serializable registration payload; role defaults to "user" and ref, gender and contactName
 * default to null when omitted.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val name: String,
    val phone: String,
    val password: String,
    val role: String = "user",
    val ref: String? = null,
    val gender: String? = null,
    val contactName: String? = null
)
