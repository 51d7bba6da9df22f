/*
 * Serializable auth reply whose defaults let missing JSON keys decode as code 0 or nulls.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val code: Int = 0,
    val message: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
)
