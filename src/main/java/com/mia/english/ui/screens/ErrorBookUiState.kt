/*
 * Immutable error-book state: a loaded item list with an optional filter and an error message,
 * plus a review queue stepped through by a cursor.
 */
package com.mia.english.ui.screens

import com.mia.english.data.model.ErrorItemDto

/**
 * Copying with a larger cursor moves through the queue; once cursor reaches queue.size, current
 * becomes null.
 */
data class ErrorBookUiState(
  val loading: Boolean = false,
  val items: List<ErrorItemDto> = emptyList(),
  val total: Int = 0,
  val filter: String? = null,
  val error: String? = null,

  val reviewing: Boolean = false,
  val queue: List<ErrorItemDto> = emptyList(),
  val cursor: Int = 0,
  val lastResult: String? = null,
  val dueCount: Int = 0,
) {
  /** queue 中 cursor 位置的题目，越界时为 null。 */
  val current: ErrorItemDto? get() = queue.getOrNull(cursor)
}
