package com.mia.english.data.model

import kotlinx.serialization.Serializable

/** 学习卡片更新请求体。 */
@Serializable
data class LearnerCardPutRequest(
    val editionKey: String,
    val grade: String,
    val term: String,
)
