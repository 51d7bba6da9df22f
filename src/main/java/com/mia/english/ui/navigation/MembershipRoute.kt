/*
 * Shows the membership screen as a destination and hands it the supplied back callback; the scope
 * and entry parameters go unused.
 */
package com.mia.english.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mia.english.ui.screens.MembershipScreen

internal class MembershipRoute(
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MembershipScreen(back = back)
    }
}
