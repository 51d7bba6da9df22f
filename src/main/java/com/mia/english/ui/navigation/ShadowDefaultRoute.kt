/*
 * Shows the shadow screen without a unit id, reading nothing from the back stack entry; closing
 * goes through the supplied back callback.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.ShadowScreen

internal class ShadowDefaultRoute(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ShadowScreen(onBack = back)
    }
}
