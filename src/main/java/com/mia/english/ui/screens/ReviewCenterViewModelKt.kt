package com.mia.english.ui.screens

import com.mia.english.data.model.SrsDueItemDto

/**
 * Display text falls back from text, then word, then itemId, so it is never null.
 */
internal fun SrsDueItemDto.toCard(group: ReviewGroup): ReviewCard = ReviewCard(
    group = group,
    id = itemId,
    title = text ?: word ?: itemId,
    phonetic = phonetic,
    meaningCn = meaningCn,
    unitId = unitId,
    mastery = mastery,
    reviewCount = reviewCount,
)
