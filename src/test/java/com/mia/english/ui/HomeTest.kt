/*
 * Tests the home tab after sign-in: seeded stats and the plan and message, the handling of failed
 * stats loads, and HomeViewModel's mock flag. Server state is seeded before launch, so the first
 * load already shows it. A 401 on stats shows sample data with a note instead of a session-expired
 * text, while other failures show an error text that retries when tapped. A second class renders
 * HomeCompanionStage alone to check which message wins.
 */
package com.mia.english.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.data.model.StatsDto
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.components.HomeCompanionStage
import com.mia.english.ui.screens.HomeViewModel
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.ErrorEntry
import stubs.server.LearningEvent

/** J4: the home tab after sign-in, and the rules its companion message and stats rest on. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    /**
     * Order 0: the backend is set up before the compose rule and outlives it.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty compose rule, because tests launch MainActivity themselves, and one test relaunches
     * it.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun homeShowsTheUsersStatsPlanAndMessage() {
        val phone = Backend.signUp("小红")
        val store = Backend.server.store
        val state = store.state(store.users.first { it.phone == phone })
        // One read-aloud event with a count of 3, which home shows as the "3" checked below.
        state.events += LearningEvent("read_aloud", "L1-U1", 3, null, store.now())
        // An error stamped with time 0 is long past due, so home reports one review due.
        state.errors += ErrorEntry(store.nextId(), "grammar", "He are my brother.", null, null, listOf("kn-be"), 0, 0)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("你好，小红")
        rule.waitForText("你有 1 道题到复习时间了")
        rule.waitForText("学习新内容")
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("复习").assertExists()
    }

    @Test
    fun statsRefusedAs401ShowMockDataWhileOtherFailuresShowTheErrorWithRetry() {
        Backend.signUp()
        // A 401 on stats alone: home falls back to sample data with its note.
        Backend.faults["doudou/stats"] = Fault(401)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("示意数据，登录后更新")
            // The substring match catches any text that contains the session-expired phrase.
            rule.onNodeWithText("登录已过期", substring = true).assertDoesNotExist()
            scenario.close()
        }
        // The second launch meets a 500 instead, which shows the error text that can be tapped.
        Backend.faults["doudou/stats"] = Fault(500)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("服务异常(500)")
        Backend.faults.clear()
        // Tapping the error text retries the stats load once the fault is cleared.
        rule.onNodeWithText("服务异常(500)").performClick()
        // The retried stats come with the day's tasks, which the empty stats shown on failure lack.
        rule.waitForText("跟读句子")
        rule.onNodeWithText("服务异常(500)").assertDoesNotExist()
    }

    @Test
    fun statsLoadedAfterA401AreNoLongerMarkedMock() {
        Backend.signUp()
        Backend.faults["doudou/stats"] = Fault(401)
        // Built without UI; the wait below relies on construction starting the first load by
        // itself.
        val vm = HomeViewModel(Backend.container.doudouRepository, Backend.container.authRepository)
        idleUntil { vm.state.value.isMock }
        Backend.faults.clear()
        vm.refresh()
        // StatsDto() is the empty default, so this waits until real stats arrive.
        idleUntil { vm.state.value.stats != StatsDto() }
        // A successful load after the 401 clears the mock flag.
        assertFalse(vm.state.value.isMock)
    }
}

/** HomeCompanionStage's message: weak points first, then due reviews, then the next unit. */
@RunWith(AndroidJUnit4::class)
class HomeCompanionMessageTest {
    /**
     * A plain compose rule with no activity and no backend: the stage is driven only by its
     * arguments.
     */
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun messageFollowsItsPriority() {
        // Each input is compose state, so changing it recomposes the stage and swaps the message.
        val weak = mutableStateOf(listOf("be 动词", "名词复数", "数字"))
        val due = mutableStateOf(2)
        val next = mutableStateOf<Int?>(4)
        rule.setContent {
            HomeCompanionStage("豆豆", "小米", weak.value, due.value, next.value, {}, {}, {})
        }
        // Three weak points, but the message joins only the first two.
        rule.onNodeWithText("小米，今天咱们重点补一下「be 动词和名词复数」", substring = true).assertExists()
        weak.value = emptyList()
        // With no weak points, the 2 due reviews come next.
        rule.onNodeWithText("小米，你有 2 道题到复习时间了", substring = true).assertExists()
        due.value = 0
        // With nothing due, the non-null next unit gives the preview message.
        rule.onNodeWithText("今天可以预习下一单元啦", substring = true).assertExists()
        next.value = null
        // With all three empty, the default message remains.
        rule.onNodeWithText("小米，今天也一起加油呀", substring = true).assertExists()
    }
}
