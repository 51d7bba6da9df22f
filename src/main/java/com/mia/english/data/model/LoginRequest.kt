/*
 * Serializable login payload where the password is required and account and phone are both
 * optional, defaulting to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val account: String? = null,
    val phone: String? = null,
    val password: String
)
