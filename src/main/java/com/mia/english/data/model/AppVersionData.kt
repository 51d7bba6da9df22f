/*
 * Serializable version-check result that bundles the update flags, the latest info, and the client
 * and channel details, plus optional reason and message text.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them; if latest is
 * missing it stays null.
 */
@Serializable
data class AppVersionData(
    val latest: AppVersionInfo? = null,
    val hasUpdate: Boolean = false,
    val mustUpdate: Boolean = false,
    val client: AppVersionClient = AppVersionClient(),
    val checkedAt: Long = 0L,
    val channel: AppVersionChannel = AppVersionChannel(),
    val reason: String? = null,
    val message: String? = null
)
