/*
 * Holds one library unit's detail payload; every field has a default, so missing keys decode to
 * null or empty lists.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryUnitDetailDto(
    val unit: LibraryUnitBriefDto? = null,
    val words: List<LibraryWordDto> = emptyList(),
    val sentences: List<LibrarySentenceDto> = emptyList(),
    val dialogues: List<LibraryDialogueDto> = emptyList(),
    val exercises: List<LibraryExerciseDto> = emptyList()
) {
    // Convenience accessors from nested unit object
    val unitId: String get() = unit?.unitId ?: ""
    /**
     * Yields an empty string, not null, when unit is absent.
     */
    val title: String get() = unit?.title ?: ""
}
