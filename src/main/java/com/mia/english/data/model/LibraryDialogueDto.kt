/*
 * Serializable record of one library dialogue with its scene title, turns, tags and node ids; any
 * key absent from the input decodes to its default.
 */
package com.mia.english.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDialogueDto(
    val dialogueId: String = "",
    val seq: Int = 0,
    val sceneTitle: String = "",
    val turns: List<LibraryTurnDto> = emptyList(),
    val tags: List<String> = emptyList(),
    val nodeIds: List<String> = emptyList(),
)
