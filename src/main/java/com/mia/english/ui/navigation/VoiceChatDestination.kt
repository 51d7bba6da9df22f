/*
 * Returns the content lambda for the voice chat route, which calls VoiceChatScreen with back and
 * disregards the back-stack entry.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.VoiceChatScreen

fun voiceChatDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    VoiceChatScreen(back)
}
