package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 教材对齐数据体。
 */
@Serializable
data class TextbookAlignmentData(
    val ready: Boolean = false,
    val reason: String? = null,
    val notice: String? = null,
    val editions: List<TextbookEditionDto> = emptyList(),
    val units: List<AlignUnitDto> = emptyList(),
    val hidden: AlignHiddenDto = AlignHiddenDto(),
    val splitUnitGroups: List<TextbookSplitGroupDto> = emptyList(),
)
