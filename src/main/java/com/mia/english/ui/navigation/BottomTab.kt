/*
 * Defines the five bottom-navigation tabs, each pairing a route constant from Routes with a label
 * and an outlined icon. The companion object offers two things: a set of the tab routes for
 * membership checks, and a lookup from a route back to its tab.
 */
package com.mia.english.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部导航 tab。
 */
enum class BottomTab(val route: String, val label: String, val icon: ImageVector) {
    HOME(Routes.HOME, "首页", Icons.Outlined.Home),
    LEARN(Routes.LEARN, "学习", Icons.Outlined.MenuBook),
    CORRECTION(Routes.CORRECTION, "练习", Icons.Outlined.EditNote),
    ERRORBOOK(Routes.ERRORBOOK, "错题", Icons.Outlined.Book),
    PROFILE(Routes.PROFILE, "我的", Icons.Outlined.Person);

    companion object {
        val routes = entries.map { it.route }.toSet()
        /**
         * Returns null when route is null or matches no tab, e.g. Routes.SHADOW; otherwise returns
         * the first tab in declaration order whose route is equal.
         */
        fun fromRoute(route: String?): BottomTab? = entries.firstOrNull { it.route == route }
    }
}
