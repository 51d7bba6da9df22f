/*
 * Tests the error-book tab: reviewing due errors, deleting one, ignoring a second answer tap, and
 * keeping the chosen filter when replies arrive out of order or after a retry. errorBookWith
 * writes due errors straight into the signed-in user's server state, then launches MainActivity
 * and opens the tab. It returns that state, so the tests can check stage and count on the server
 * side. Backend.delays and Backend.faults, keyed by endpoint path, slow down or fail single
 * requests, which makes the races and failures repeatable.
 */
package com.mia.english.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.ErrorEntry
import stubs.server.UserState

/** J14: the error book tab, its review of due errors, and the filter its reload keeps. */
@RunWith(AndroidJUnit4::class)
class ErrorBookTest {
    /**
     * Order 0: the backend is set up before, and torn down after, the empty compose rule.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty compose rule, because each test launches MainActivity itself after seeding data.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /** A signed-in user with these due errors (type to text), on the error book tab. */
    private fun errorBookWith(vararg errors: Pair<String, String>): UserState {
        val phone = Backend.signUp()
        val store = Backend.server.store
        // Finds the user's server state by the phone that signUp returned.
        val state = store.state(store.users.first { it.phone == phone })
        // The entries are added before the activity launches, so the tab's first load already
        // lists them as due.
        errors.forEach { (type, text) -> state.errors += ErrorEntry(store.nextId(), type, text, null, null, emptyList(), store.now(), 0) }
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("你好")
        // Requiring a click action picks the tab itself among nodes that show the same text.
        rule.onNode(hasText("错题") and hasClickAction()).performClick()
        rule.waitForText("错题档案")
        return state
    }

    @Test
    fun anErrorReviewedRightMovesOnAndItsMasteryRises() {
        val state = errorBookWith("grammar" to "He are my brother.", "vocab" to "I like apple.")
        // Both seeded errors are due, so the start button counts 2.
        rule.waitForText("开始复习（2 题到期）")
        rule.onNodeWithText("开始复习（2 题到期）").performClick()
        rule.waitForText("复习 1/2")
        rule.onNodeWithText("He are my brother.").assertExists()
        rule.onNodeWithText("掌握了").performClick()
        rule.waitForText("复习 2/2")
        // A correct answer on the first item reports the next review in 2 days and mastery of 55%.
        rule.onNodeWithText("下次复习：2 天后 · 掌握度 55%").assertExists()
        rule.onNodeWithText("退出复习").performClick()
        rule.waitForText("掌握 55%")
        // On the server, the first seeded error's stage went from 0 to 1.
        assertEquals(1, state.errors.first().stage)
        // Deleting the first card leaves one entry on screen and one on the server.
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.waitForText("共 1 题")
        assertEquals(1, state.errors.size)
    }

    @Test
    fun aSecondTapWhileTheAnswerIsSentIsIgnored() {
        val state = errorBookWith("grammar" to "He are my brother.", "vocab" to "I like apple.")
        rule.waitForText("开始复习（2 题到期）")
        rule.onNodeWithText("开始复习（2 题到期）").performClick()
        rule.waitForText("复习 1/2")
        // Holds the answer request for 500 ms so the second tap below lands while the first is
        // still being sent.
        Backend.delays["doudou/review/result"] = 500
        rule.onNodeWithText("掌握了").performClick()
        rule.onNodeWithText("掌握了").performClick()
        rule.waitForText("复习 2/2")
        // Gives any second request time to finish; the counter must still read 2/2 and only the
        // first error's stage may rise, hence [1, 0].
        idleFor(1000)
        rule.onNodeWithText("复习 2/2").assertExists()
        assertEquals(listOf(1, 0), state.errors.map { it.stage })
    }

    @Test
    fun anEarlierFilterAnsweredLastDoesNotOverwriteTheLaterOne() {
        errorBookWith("grammar" to "He are my brother.", "vocab" to "I like apple.")
        rule.waitForText("I like apple.")
        // Holds the next list request for 1000 ms, so the grammar filter's reply comes back after
        // the vocab one.
        Backend.delays["doudou/error/list"] = 1000
        rule.onNodeWithText("语法").performClick()
        // Tapping vocab is delayed until the delay entry is gone, which the wait takes to mean the
        // slow grammar request has started.
        rule.waitUntil(10_000) { "doudou/error/list" !in Backend.delays }
        rule.onNodeWithText("词汇").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("He are my brother.").fetchSemanticsNodes().isEmpty() }
        // Idles past the slow grammar reply, which must not replace the vocab list shown by then.
        idleFor(2000)
        rule.onNodeWithText("I like apple.").assertExists()
        rule.onNodeWithText("He are my brother.").assertDoesNotExist()
    }

    @Test
    fun retryAfterAFailedLoadKeepsTheChosenFilter() {
        errorBookWith("grammar" to "He are my brother.", "vocab" to "I like apple.")
        rule.waitForText("I like apple.")
        rule.onNodeWithText("语法").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("I like apple.").fetchSemanticsNodes().isEmpty() }
        // Fails the next list load with 500, so tapping grammar again shows the error text.
        Backend.faults["doudou/error/list"] = Fault(500)
        rule.onNodeWithText("语法").performClick()
        rule.waitForText("服务异常(500)")
        Backend.faults.clear()
        // Tapping the error text retries the load.
        rule.onNodeWithText("服务异常(500)").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("服务异常(500)").fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
        // The retried load used the grammar filter: only the grammar entry is listed.
        rule.onNodeWithText("He are my brother.").assertExists()
        rule.onNodeWithText("I like apple.").assertDoesNotExist()
    }
}
