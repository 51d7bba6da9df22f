/*
 * Holds one floating-menu entry: its target route, visible label and emoji text.
 */
package com.mia.english.ui.navigation

data class MenuAction(val route: String, val label: String, val emoji: String)
