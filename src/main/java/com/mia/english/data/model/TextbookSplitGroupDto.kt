/*
 * Serializable record of grade, term, two numbers and a unit id; any field missing when decoded
 * becomes empty or zero.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TextbookSplitGroupDto(
    val grade: String = "",
    val term: String = "",
    val printedNo: Int = 0,
    val unitNo: Int = 0,
    val doudouUnitId: String = "",
)
