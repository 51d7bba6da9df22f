/*
 * Groups word, sentence and exercise counts into one serializable summary.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to an all-zero summary, so input lacking a type still decodes.
 */
@Serializable
data class SrsSummaryData(
    val word: SrsTypeSummaryDto = SrsTypeSummaryDto(),
    val sentence: SrsTypeSummaryDto = SrsTypeSummaryDto(),
    val exercise: SrsTypeSummaryDto = SrsTypeSummaryDto()
)
