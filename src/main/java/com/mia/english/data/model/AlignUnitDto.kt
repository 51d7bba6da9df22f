package com.mia.english.data.model

import kotlinx.serialization.Serializable

/**
 * 单元对齐条目，所有字段均有默认值，缺失时可照常反序列化。
 */
@Serializable
data class AlignUnitDto(
    val edition: String = "",
    val grade: String = "",
    val term: String = "",
    val unitNo: Int = 0,
    val printedNo: Int? = null,
    val subNo: Int? = null,
    val unitKind: String? = null,
    val topic: String = "",
    val doudouUnitId: String = "",
    val status: String = "",
)
