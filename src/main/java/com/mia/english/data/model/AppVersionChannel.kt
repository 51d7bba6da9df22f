/*
 * Serializable app version channel record; every field has a default, so decoding tolerates
 * missing keys.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionChannel(
    val channel: String = "",
    val explicit: Boolean = false,
    val autoReason: String? = null,
    val badRequested: String? = null,
    val note: String? = null,
)
