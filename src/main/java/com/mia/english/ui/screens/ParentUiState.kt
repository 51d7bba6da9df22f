/*
 * Immutable snapshot of the parent settings screen, replaced through copy by the view model.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.ParentSettingsDto

data class ParentUiState(
    val loading: Boolean = false,
    val settings: ParentSettingsDto = ParentSettingsDto(),
    val saved: Boolean = false,
    val error: String? = null,
)
