/*
 * Drives the my-words screen end to end through the app, then checks two of its rules on a view
 * model built directly. The UI test seeds a learning event on the stub server so that the rebuild
 * has words to collect, then stars one word and removes another. The other two tests share
 * listingHello, which signs up, adds one word and waits for the view model's first listing.
 * BackendRule is ordered before the compose rule (0, then 1), so the stub backend is up before any
 * activity is launched.
 */
package com.mia.english.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.di.Locator
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.ui.screens.MyWordsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.LearningEvent

/** J18: my words from home, and the rule its star rests on. */
@RunWith(AndroidJUnit4::class)
class MyWordsTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun rebuildThenStarAndRemove() {
        val phone = Backend.signUp()
        val store = Backend.server.store
        // This read_aloud event on "L1-U2" is the learning that the rebuild below draws from; the
        // test expects it to turn into the 8 words counted next.
        store.state(store.users.first { it.phone == phone }).events += LearningEvent("read_aloud", "L1-U2", 3, null, store.now())
        ActivityScenario.launch(MainActivity::class.java)
        rule.openFromHome("我的词")
        rule.waitForText("开始学习后")
        rule.onNodeWithText("从学习和错题重建").performClick()
        rule.waitForText("共 8 个词")
        rule.onAllNodesWithText("☆").onFirst().performClick()
        rule.waitForText("★")
        // Index 1 removes the second row, not the starred first one, so the count drops from 8 to
        // 7 while the star survives; the check on "blue" assumes that the second row holds that
        // word.
        rule.onAllNodesWithText("移除")[1].performClick()
        rule.waitForText("共 7 个词")
        rule.onNodeWithText("blue").assertDoesNotExist()
        rule.onNodeWithText("★").assertExists()
    }

    private val repo get() = Backend.container.doudouRepository

    /** Signed in with "hello" in my words, listed by a view model of its own. */
    private fun listingHello(): MyWordsViewModel {
        Backend.signUp()
        runBlocking { repo.addMyWord("hello") }
        // idleUntil runs the main looper until the view model's first load has delivered the word,
        // so every caller starts from a non-empty list.
        return MyWordsViewModel(repo, Locator.newTts()).also { vm -> idleUntil { vm.state.value.items.isNotEmpty() } }
    }

    @Test
    fun starIsRolledBackWhenTheServerUpdatesNothing() {
        val vm = listingHello()
        // Removed elsewhere meanwhile: the server answers without updating anything.
        runBlocking { repo.deleteMyWord("hello") }
        // The star flips before the reply lands: it reads 1 right after the call, and only after
        // the server reports nothing updated does it fall back to 0 with a toast.
        vm.toggleStar(vm.state.value.items[0])
        assertEquals(1, vm.state.value.items[0].star)
        idleUntil { vm.state.value.toast != null }
        assertEquals("收藏没保存成功", vm.state.value.toast)
        assertEquals(0, vm.state.value.items[0].star)
    }

    @Test
    fun anEarlierLoadAnsweredLastDoesNotOverwriteTheSourceChosenAfterIt() {
        val vm = listingHello()
        // A 1000 ms delay holds back the reply to the "error" load. The test waits for the entry
        // to leave Backend.delays before choosing the empty source, then idles 2 s so the held
        // reply lands after the later load; the list must still be the later source's.
        Backend.delays["doudou/my/words"] = 1000
        vm.setSource("error")
        idleUntil { "doudou/my/words" !in Backend.delays }
        vm.setSource("")
        idleFor(2000)
        assertEquals(listOf("hello"), vm.state.value.items.map { it.word })
    }
}
