/*
 * Tests the review center. reviewCenterWith seeds one due grammar error and any number of SRS
 * items straight into the stub server's user state, launches the app, opens the center from home
 * and returns that state, so tests can assert what the server recorded. The UI tests answer a word
 * group to its end, fail a submit through an injected fault, and tap twice during a delayed
 * submit. The last test builds ReviewCenterViewModel directly to check speak. spoken reads the
 * last text given to the shadowed text-to-speech engine, or null when no engine has been created.
 */
package com.mia.english.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.di.Locator
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.screens.ReviewCenterViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.ErrorEntry
import stubs.server.SrsItem
import stubs.server.UserState

/** J15: the review center from home's entry, and the rules its answers and speaking rest on. */
@RunWith(AndroidJUnit4::class)
class ReviewCenterTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /** A signed-in user with one due error and these due SRS items ("type:itemId"), in the review center. */
    private fun reviewCenterWith(vararg items: String): UserState {
        val phone = Backend.signUp()
        val store = Backend.server.store
        val state = store.state(store.users.first { it.phone == phone })
        state.errors += ErrorEntry(store.nextId(), "grammar", "He are my brother.", null, null, emptyList(), store.now(), 0)
        // Destructuring split(':') takes the first two parts as type and id, so "word:w-hello"
        // becomes SrsItem("word", "w-hello", …) stored under the full key; a key without a colon
        // throws.
        items.forEach { k -> k.split(':').let { (t, id) -> state.srs[k] = SrsItem(t, id, null, "manual", 0) } }
        ActivityScenario.launch(MainActivity::class.java)
        rule.openFromHome("复习中心")
        // This heading appears only once the counts have loaded, with the seeded error among them.
        rule.waitForText("（错题 1 ·")
        return state
    }

    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { Shadow.extract<ShadowTextToSpeech>(it).lastSpokenText }

    @Test
    fun aGroupAnsweredToTheEndShowsItsFinishAndRefreshedCounts() {
        val state = reviewCenterWith("word:w-hello", "word:w-goodbye", "sentence:s-l1u1-1")
        // Two words, one sentence and one error make 4. After the word group is answered, both
        // words leave the due count, the one known and the one missed, which leaves 2.
        rule.waitForText("今日待复习 4 项（错题 1 · 单词 2 · 句型 1）")
        rule.onNodeWithText("开始复习单词").performScrollTo().performClick()
        rule.waitForText("单词 第 1 / 2 项")
        rule.onNodeWithText("hello").assertExists()
        rule.onNodeWithText("🔈").performClick()
        // The speech engine starts on the main looper, which the compose clock alone does not run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); spoken() == "hello" }
        rule.onNodeWithText("会了").performClick()
        rule.waitForText("单词 第 2 / 2 项")
        rule.onNodeWithText("不会了").performClick()
        rule.waitForText("本轮完成 🎉")
        rule.onNodeWithText("答对 1 项 · 答错 1 项").assertExists()
        rule.waitForText("今日待复习 2 项（错题 1 · 单词 0 · 句型 1）")
        // The stages show that the answers reached the server: "会了" moved hello to stage 1, "不会了"
        // left goodbye at 0, and each answer logged one srs event.
        assertEquals(listOf(1, 0), listOf("word:w-hello", "word:w-goodbye").map { state.srs.getValue(it).stage })
        assertEquals(2, state.events.count { it.type == "srs" })
    }

    @Test
    fun aFailedSubmitKeepsTheCard() {
        reviewCenterWith()
        rule.onNodeWithText("开始复习错题").performScrollTo().performClick()
        rule.waitForText("错题 第 1 / 1 项")
        // Fault(500) on the result endpoint fails the first answer. The card must stay at 1 / 1,
        // so that once the faults are cleared, answering again finishes the round.
        Backend.faults["doudou/review/result"] = Fault(500)
        rule.onNodeWithText("会了").performClick()
        rule.waitForText("提交失败：服务异常(500)")
        rule.onNodeWithText("错题 第 1 / 1 项").assertExists()
        Backend.faults.clear()
        rule.onNodeWithText("会了").performClick()
        rule.waitForText("本轮完成 🎉")
    }

    @Test
    fun aSecondTapWhileTheAnswerIsSentIsIgnored() {
        val state = reviewCenterWith("word:w-hello", "word:w-goodbye")
        rule.onNodeWithText("开始复习单词").performScrollTo().performClick()
        rule.waitForText("单词 第 1 / 2 项")
        Backend.delays["doudou/srs/submit"] = 500
        rule.onNodeWithText("会了").performClick()
        // The second tap falls inside the 500 ms delay. Staying on 2 / 2 after a further second,
        // with exactly one srs event, shows that it was dropped rather than queued.
        rule.onNodeWithText("会了").performClick()
        rule.waitForText("单词 第 2 / 2 项")
        idleFor(1000)
        rule.onNodeWithText("单词 第 2 / 2 项").assertExists()
        assertEquals(1, state.events.count { it.type == "srs" })
    }

    @Test
    fun speakIgnoresBlankText() {
        Backend.signUp()
        val vm = ReviewCenterViewModel(Backend.container.doudouRepository, Locator.newTts())
        vm.speak("  ")
        assertNull(vm.state.value.speaking)
        // Blank text must not even create a text-to-speech engine; the next call trims " apple "
        // before storing it as speaking.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        vm.speak(" apple ")
        assertEquals("apple", vm.state.value.speaking)
    }
}
