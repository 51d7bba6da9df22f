/*
 * Serializable reply holding a success flag plus optional id and message, each defaulted when
 * absent.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val success: Boolean = false,
    val id: String? = null,
    val message: String? = null
)
