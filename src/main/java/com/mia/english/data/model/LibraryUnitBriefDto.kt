/*
 * Serializable summary of one library unit; every field has a default, so missing JSON keys still
 * decode, and the getters turn the raw fields into display text for level, memory fit and
 * difficulty.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryUnitBriefDto(
    val unitId: String = "",
    val level: String = "",
    val grade: Int = 0,
    val unitNo: Int = 0,
    val title: String = "",
    val topic: String = "",
    val stage: String = "",
    val status: String = "",
    val wordCount: Int = 0,
    val sentenceCount: Int = 0,
    val dialogueCount: Int = 0,
    val exerciseCount: Int = 0,
    val difficulty: LibraryDifficultyDto = LibraryDifficultyDto(),
    val memoryFit: Map<String, Int> = emptyMap(),
    val attrCoverage: LibraryAttrCoverageDto = LibraryAttrCoverageDto(),
) {
    /**
     * Falls back to the grade when level is blank, so grade 3 gives "3年", while a grade of 0 or
     * less gives a dash.
     */
    val levelLabel: String
        get() = if (level.isBlank()) {
            if (grade > 0) "${grade}年" else "—"
        } else {
            level
        }

    val hasAttrs: Boolean get() = attrCoverage.tagged > 0

    /**
     * Drops zero or negative counts and sorts the rest by count, highest first, so {a=2, b=0, c=5}
     * yields c then a, with each key passed through cnOfMemoryFit.
     */
    val memoryFitTags: List<Pair<String, Int>>
        get() = memoryFit.entries
            .filter { it.value > 0 }
            .sortedByDescending { it.value }
            .map { cnOfMemoryFit(it.key) to it.value }

    val difficultyLabel: String
        get() {
            // Counts are shown only when attrCoverage.tagged is above zero.
            if (!hasAttrs) return "未标注"
            val parts = listOf(
                "易" to difficulty.easy,
                "中" to difficulty.medium,
                "难" to difficulty.hard,
            ).filter { it.second > 0 }
            // Easy 3, medium 0, hard 1 gives "易3/难1"; if all three are zero the result is empty.
            return parts.joinToString("/") { "${it.first}${it.second}" }
        }
}
