/*
 * Tests the library: one UI journey through search, paging, adding a sentence and a word, and
 * finding the word in my words; and LibraryViewModel checks for paging, search timing and a stale
 * reply. Main-looper time is stepped with Robolectric's shadowOf(getMainLooper()).idleFor, so the
 * pause before a search can be measured exactly. Backend.faults replaces a reply with a canned
 * body, and Backend.delays holds one request to race it against a tab switch.
 */
package com.mia.english.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.screens.LibraryViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J17: the library from home, and the paging and search rules its list rests on. */
@RunWith(AndroidJUnit4::class)
class LibraryTest {
    /**
     * Order 0: the backend is set up before the compose rule and torn down after it.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty compose rule, because the UI test launches MainActivity itself.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun searchLoadMoreAndAddShowTheWordInMyWords() {
        Backend.signUp()
        ActivityScenario.launch(MainActivity::class.java)
        rule.openFromHome("素材库")
        // 56 items in total, more than the first page shows, so load-more appears.
        rule.waitForText("共 56 条")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("↓ 加载更多"))
        rule.onNodeWithText("↓ 加载更多").performClick()
        // "banana" is reached only after the second page has been appended.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("banana"))
        rule.onNodeWithText("句子").performClick()
        rule.waitForText("加入句型本")
        // Adds the first sentence; its button then reads already-in-the-book.
        rule.onAllNodesWithText("加入句型本").onFirst().performClick()
        rule.waitForText("已在句型本")
        rule.onNodeWithText("单词").performClick()
        rule.waitForText("共 56 条")
        rule.onNode(hasSetTextAction()).performTextInput("juice")
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)) // the pause in typing the search waits for
        rule.waitForText("搜「juice」命中 1 条")
        rule.onNodeWithText("加入我的词").performClick()
        rule.waitForText("已在 📒")
        // Goes back home, then opens my words, where the added word shows with its translation.
        rule.onNodeWithText("‹").performClick()
        rule.openFromHome("我的词")
        rule.waitForText("果汁")
    }

    /**
     * Signs up and waits until the first page is listed and no load is running.
     */
    private fun loaded(): LibraryViewModel {
        Backend.signUp()
        return LibraryViewModel(Backend.container.doudouRepository).also { vm ->
            idleUntil { vm.state.value.items.isNotEmpty() && !vm.state.value.busy }
        }
    }

    @Test
    fun loadMoreDropsRefsAlreadyShown() {
        val vm = loaded()
        val shown = vm.state.value.items
        // A canned page whose first ref is already shown, followed by w-new twice.
        Backend.faults["doudou/library/items"] = Fault(200, """{"code":0,"data":{"total":99,"items":[
            {"ref":"${shown[0].ref}","text":"again"},{"ref":"w-new","text":"new"},{"ref":"w-new","text":"new"}]}}""")
        vm.load(more = true)
        idleUntil { !vm.state.value.busy }
        // Both the already-listed ref and the repeat within the page are dropped: only one w-new
        // is appended, after the old order.
        assertEquals(shown.map { it.ref } + "w-new", vm.state.value.items.map { it.ref })
    }

    @Test
    fun searchWaitsUntilTypingPauses() {
        val vm = loaded()
        val looper = shadowOf(getMainLooper())
        vm.setKeyword("b")
        looper.idleFor(Duration.ofMillis(200))
        vm.setKeyword("bl")
        looper.idleFor(Duration.ofMillis(200))
        // 400 ms after "b" but only 200 ms after "bl": no search yet, because each keystroke
        // restarts the wait.
        assertFalse(vm.state.value.busy)
        looper.idleFor(Duration.ofMillis(100))
        // 300 ms after "bl" the search starts and busy turns on.
        assertTrue(vm.state.value.busy)
        idleUntil { !vm.state.value.busy }
        // Only the last keyword reaches the server.
        assertEquals("bl", vm.state.value.serverKeyword)
        assertEquals(listOf("blue", "black"), vm.state.value.items.map { it.text })
    }

    @Test
    fun aSearchStillInFlightDoesNotOverwriteTheTabSwitchedTo() {
        val vm = loaded()
        // Holds the next items request for 1000 ms.
        Backend.delays["doudou/library/items"] = 1000
        vm.setKeyword("b")
        // The 300 ms pause lets the search for "b" fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        idleUntil { "doudou/library/items" !in Backend.delays }
        // Switches tab while the slow search reply is still pending.
        vm.switchTab("sentence")
        idleUntil { !vm.state.value.busy }
        val sentences = vm.state.value.items
        idleFor(2000)
        // Idling past the slow reply leaves the sentence tab's items unchanged.
        assertEquals(sentences, vm.state.value.items)
    }
}
