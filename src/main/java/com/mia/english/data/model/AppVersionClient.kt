/*
 * Serializable pair of a version code and name; the defaults let decoding succeed when either
 * field is missing.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionClient(
    val versionCode: Int = 0,
    val versionName: String = ""
)
