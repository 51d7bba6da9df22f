/*
 * Describes one entry by its title, emoji, enabled flag and action callback.
 */
package com.mia.english.ui.screens

data class Entry(
  val title: String, val emoji: String, val enabled: Boolean, val action: () -> Unit,
)
