/*
 * Builds the app's top-level screen: a background box that holds a Scaffold, whose NavHost maps
 * each route to its destination. The current route, read from the nav controller's back stack,
 * decides whether the bottom bar appears and whether the floating ball and the sprite are drawn
 * over the content. One update view model is created here and checked once on launch. Its messages
 * appear as toasts and are then cleared, and its state feeds the profile tab and the update
 * dialog. MiaBottomBar does the tab switching with a pop-to-home rule.
 */
package com.mia.english.ui.navigation

import android.widget.Toast
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.mia.english.di.AppContainer
import com.mia.english.ui.components.CompanionSprite
import com.mia.english.ui.components.FloatingBall
import com.mia.english.ui.components.MiaBackground
import com.mia.english.ui.screens.auth.AuthViewModelFactory
import com.mia.english.ui.theme.MiaColors
import com.mia.english.ui.update.UpdateDialog
import com.mia.english.ui.update.UpdateViewModel

/**
 * App 顶层导航骨架。
 *
 * - 只有属于底部 Tab 的路由才显示底部导航栏。
 * - Tab 页之间切换使用 `popUpTo(Routes.HOME) + saveState + restoreState`，避免回退栈随点击堆叠且能保留各 Tab 状态。
 */
@Composable
fun MiaNavHost(container: AppContainer) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route is the registered pattern, so an argument route such as SHADOW_WITH_ARG
    // shows up here as its pattern string, not as the filled-in path.
    val currentRoute = backStackEntry?.destination?.route
    val showChrome = BottomTab.fromRoute(currentRoute) != null
    // 专注模式：这些页面不显示悬浮球与陪伴小精灵。
    val focus = currentRoute in FOCUS_ROUTES

    // 把工厂和返回回调缓存起来，避免每次重组都重建。
    val authFactory = remember { AuthViewModelFactory(container.authRepository) }
    // popBackStack's Boolean result is dropped so the lambda fits () -> Unit. Keying on
    // navController lets every destination share one instance.
    val back: () -> Unit = remember(navController) { { navController.popBackStack() } }

    // viewModel() is called outside the NavHost, so the view model is scoped to the enclosing
    // ViewModelStoreOwner, not to a back stack entry. The Factory is used only the first time it
    // is created.
    val updateVm: UpdateViewModel = viewModel(
        factory = UpdateViewModel.Factory(container.application, container.doudouRepository),
    )
    // The profile tab gets the State itself, so it reads the version where it composes.
    val updateStateHolder = updateVm.state.collectAsState()
    // Reading through `by` makes MiaNavHost recompose on each state emission. The toast effect and
    // UpdateDialog use this snapshot.
    val updateState by updateStateHolder
    // The Unit key runs the check once each time MiaNavHost enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { updateVm.checkOnLaunch() }

    val ctx = LocalContext.current
    val updateMessage = updateState.message
    // The effect is keyed on the message, so each new text restarts it. Clearing after the toast
    // puts null back, so a later identical message still changes the key and shows again.
    LaunchedEffect(updateMessage) {
        val msg = updateState.message ?: return@LaunchedEffect
        // A blank message is neither shown nor cleared, so it stays in the state.
        if (msg.isNotBlank()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            updateVm.clearMessage()
        }
    }

    // MiaBackground is a Box, so the floating ball and the sprite lie over the Scaffold.
    MiaBackground {
        // A transparent container lets MiaBackground show through behind every screen.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                if (showChrome) {
                    MiaBottomBar(currentRoute = currentRoute, navController = navController)
                }
            },
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = Routes.SPLASH,
                // 只有显示底部 Tab 时才留出底部 padding。
                modifier = Modifier.padding(bottom = if (showChrome) padding.calculateBottomPadding() else 0.dp),
                enterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(300),
                        initialOffsetX = { it / 5 },
                    )
                },
                exitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(300),
                        targetOffsetX = { -it / 5 },
                    )
                },
                popEnterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(300),
                        initialOffsetX = { -it / 5 },
                    )
                },
                popExitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(300),
                        targetOffsetX = { it / 5 },
                    )
                },
            ) {
                // SPLASH is the start destination, so it is the first entry composed on launch.
                composable(Routes.SPLASH) { SplashRoute(navController) }

                // 登录 / 注册页。
                composable(Routes.LOGIN) {
                    // The route helpers return a function taking the AnimatedContentScope and the
                    // NavBackStackEntry, the same shape as composable's content. Some calls invoke
                    // it inside a lambda and others pass it directly as content =.
                    LoginRoute(authFactory, navController)(this, it)
                }
                composable(Routes.REGISTER) {
                    RegisterRoute(authFactory, navController)(this, it)
                }

                // 底部 Tab 页。
                composable(Routes.HOME) { HomeRoute(navController)(this, it) }
                composable(Routes.LEARN) { LearnRoute(navController)(this, it) }
                composable(Routes.CORRECTION) { OcrRoute(back)(this, it) }
                composable(Routes.ERRORBOOK) { ErrorBookDestination(back)(this, it) }
                // PROFILE is the only destination given the update view model, so the version
                // check and its state reach it from here.
                composable(Routes.PROFILE) { ProfileDestination(navController, updateVm, updateStateHolder)(this, it) }

                // 我的页与悬浮菜单打开的子页面。
                composable(Routes.PARENT) { ParentSettingsRoute(back)(this, it) }
                composable(Routes.NOTICES, content = noticesDestination(back))
                composable(Routes.MEMBERSHIP) { MembershipRoute(back)(this, it) }

                // 影子跟读（可带单元）与跟读纠音。
                composable(Routes.SHADOW) { ShadowDefaultRoute(back)(this, it) }
                composable(Routes.SHADOW_WITH_ARG) { ShadowRoute(back)(this, it) }
                composable(Routes.PRONOUNCE, content = pronounceCoachDestination(back))

                // 实时语音（含 Mia 出题）。
                composable(Routes.VOICE_CHAT, content = voiceChatDestination(back))

                // 拍照 OCR 与复习中心。
                composable(Routes.OCR, content = ocrDestination(back))
                composable(Routes.REVIEW_CENTER, content = reviewCenterDestination(back))

                // 二级页。
                composable(Routes.TEXTBOOK_SYNC, content = textbookSyncDestination(back))
                composable(Routes.LEARNER_CARD, content = learnerCardDestination(back))
                composable(Routes.WEEKLY_REPORT, content = weeklyReportDestination(back))
                composable(Routes.KNOWLEDGE_GRAPH, content = knowledgeGraphDestination(back))
                composable(Routes.LIBRARY) { LibraryDestination(back)(this, it) }
                // MY_WORDS also receives navController, so it can navigate onward and not just go
                // back.
                composable(Routes.MY_WORDS, content = myWordsDestination(back, navController))
            }
        }

        // These are drawn after the Scaffold inside the Box, so they sit above it. The 96dp bottom
        // padding keeps the ball above the bottom bar when it shows, and 24dp is used otherwise.
        if (!focus) {
            CompanionSprite(modifier = Modifier.fillMaxSize())
            // navigate is called with no options, so each action pushes a new entry on top of the
            // current one, and back pops it.
            FloatingBall(
                modifier = Modifier.fillMaxSize().padding(end = 16.dp, bottom = if (showChrome) 96.dp else 24.dp),
                onAction = { route -> navController.navigate(route) },
            )
        }
    }

    // The dialog sits outside MiaBackground and is composed on every route, so whether it is
    // visible depends only on updateState.
    UpdateDialog(
        state = updateState,
        onDismiss = remember(updateVm) { { updateVm.dismiss() } },
        onUpdate = remember<() -> Unit>(updateVm) { { updateVm.openDownload() } },
    )
}

/**
 * Shows one item per BottomTab entry, in declaration order. An item counts as selected only when
 * the current route string equals that tab's route exactly.
 */
@Composable
private fun MiaBottomBar(
    currentRoute: String?,
    navController: NavHostController,
) {
    NavigationBar(
        containerColor = MiaColors.card,
        tonalElevation = 6.dp,
    ) {
        BottomTab.entries.forEach { tab ->
            val selected = currentRoute == tab.route
            // remember 缓存 onClick，只在 selected/tab/navController 变化时才重建 lambda。
            val onClick = remember(selected, tab, navController) {
                {
                    // Tapping the tab that is already selected does nothing.
                    if (!selected) {
                        navController.navigate(tab.route) {
                            // The back stack is cut back to home before each tab switch, so it
                            // never grows past home plus one tab. saveState keeps the popped tabs'
                            // state so restoreState can bring it back.
                            popUpTo(Routes.HOME) { saveState = true }
                            // launchSingleTop stops a second copy of the target from being pushed
                            // when it is already on top.
                            launchSingleTop = true
                            // Worked case with the stack at HOME, LEARN: tapping PROFILE pops
                            // LEARN, saving its state, and leaves HOME, PROFILE. Tapping LEARN
                            // later pops PROFILE and restores LEARN's saved state. HOME itself
                            // stays because popUpTo is not inclusive.
                            restoreState = true
                        }
                    }
                }
            }
            // 选中用 goldDeep + gold 半透明指示色，未选中用 ink4。
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { Icon(imageVector = tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MiaColors.goldDeep,
                    selectedTextColor = MiaColors.goldDeep,
                    indicatorColor = MiaColors.gold.copy(alpha = 0.16f),
                    unselectedIconColor = MiaColors.ink4,
                    unselectedTextColor = MiaColors.ink4,
                ),
            )
        }
    }
}
