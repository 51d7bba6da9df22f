/*
 * Serializable record of one app release; every field has a default, so missing keys decode as
 * zero, empty text or false.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val notes: String = "",
    val force: Boolean = false,
    val minSupportedCode: Int = 0,
    val publishedAt: String = ""
)
