/*
 * Returns a Navigation Compose content lambda that shows KnowledgeGraphScreen with the given back
 * callback; the back-stack entry is ignored.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.KnowledgeGraphScreen

fun knowledgeGraphDestination(back: () -> Unit): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    KnowledgeGraphScreen(back)
}
