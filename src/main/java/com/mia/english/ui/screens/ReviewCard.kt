package com.mia.english.ui.screens

// 复习卡片的本地数据模型

data class ReviewCard(
    val group: ReviewGroup,
    val id: String,
    val title: String,
    val phonetic: String? = null,
    val meaningCn: String? = null,
    val unitId: String? = null,
    val mastery: Int = 0,
    val reviewCount: Int = 0,
)
