/*
 * Pairs a token with a UserDto; both values are required, with no defaults.
 */
package com.mia.english.data.model

data class AuthPayload(val token: String, val user: UserDto)
