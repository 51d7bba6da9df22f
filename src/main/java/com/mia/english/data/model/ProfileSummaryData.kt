/*
 * Serializable profile summary whose defaults let any omitted field decode to an empty value,
 * except stats, which decodes to null.
 */
package com.mia.english.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "class" binds to klass because class is reserved in Kotlin.
 */
@Serializable
data class ProfileSummaryData(
    val profile: ProfileInfoDto = ProfileInfoDto(),
    @SerialName("class") val klass: ProfileClassDto = ProfileClassDto(),
    val notices: ProfileNoticesDto = ProfileNoticesDto(),
    val stats: ProfileStatsDto? = null,
    val audio: ProfileAudioDto = ProfileAudioDto(),
    val missing: List<ProfileMissingDto> = emptyList(),
    val placeholderCount: Int = 0
)
