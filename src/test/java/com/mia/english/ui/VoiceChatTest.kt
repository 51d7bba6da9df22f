/*
 * Holds two classes. VoiceChatTest drives voice chat through the UI: @Before signs up, saves
 * companion names, clears stored quiz progress, grants the microphone and opens the page from the
 * floating menu. VoiceChatRulesTest builds VoiceChatViewModel and QuizViewModel directly against
 * the same stub backend. Typed messages go through send, which waits until the send button is free
 * before typing. Spoken ones set Microphone.speech before hold presses the talk strip, so the
 * recording has that speech to be recognised. The quiz test leaves a quiz midway and relies on the
 * progress store to resume it.
 */
package com.mia.english.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.data.model.ChatStreamRequest
import com.mia.english.data.model.QuizCardDto
import com.mia.english.data.network.QuizProgressSnapshot
import com.mia.english.di.Locator
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.ui.screens.QuizViewModel
import com.mia.english.ui.screens.VoiceChatViewModel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.host.Microphone

/**
 * Returns every text spoken by the most recently created engine, in order, so a check can look
 * past the latest utterance.
 */
private fun spoken(): List<String> =
    Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

/** J11-J12: voice chat opened from the floating menu, typed and spoken messages, and Mia's quiz. */
@RunWith(AndroidJUnit4::class)
class VoiceChatTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits until the send button is free again: the reply has streamed in and been committed. */
    private fun settled() = rule.waitUntil(10_000) { rule.onAllNodesWithText("发送").fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idles the main looper on each try, since speech is started from it and the compose clock
     * alone does not run it.
     */
    private fun waitSpoken(text: String) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); spoken().any { text in it } }

    private fun send(text: String) {
        settled()
        // The first node with a set-text action is taken to be the message input.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    /** Holds the talk strip still until it records, records a while, slides by [slide] (dp) and lets go. */
    private fun hold(slide: Offset = Offset.Zero) {
        // down without up keeps the press held; the 600 ms sleep after "正在听" appears gives the
        // recording some length.
        rule.onNodeWithText("按住说话，松开自动发送").performTouchInput { down(center) }
        rule.waitForText("正在听")
        Thread.sleep(600)
        // slide is given in dp and turned into pixels with the node's density; the gesture goes to
        // the listening label because the strip's text has changed by then.
        rule.onNodeWithText("正在听", substring = true).performTouchInput { moveBy(Offset(slide.x.dp.toPx(), slide.y.dp.toPx())); up() }
    }

    @Before
    fun openVoiceChat() {
        Backend.signUp()
        runBlocking {
            Backend.container.companionStore.saveNaming("豆豆", "乐乐")
            // Clearing stored progress keeps a quiz left by an earlier test from being resumed
            // here.
            Backend.container.quizProgressStore.clear()
        }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java)
        openFromTheMenu()
    }

    private fun openFromTheMenu() {
        rule.waitForText("✚")
        rule.onNodeWithText("✚").performClick()
        rule.onNodeWithText("实时语音").performClick()
        rule.waitForText("按住说话")
    }

    @Test
    fun aTypedMessageGetsAStreamedReplyThatIsSpoken() {
        send("What is apple?")
        rule.waitForText("“apple”是“苹果”的意思。例句：")
        rule.onNodeWithText("What is apple?").assertExists()
        waitSpoken("苹果")
    }

    @Test
    fun aSpokenMessageGoesThroughAsrToAReply() {
        Microphone.speech = "What is milk?"
        hold()
        rule.waitForText("“milk”是“牛奶”的意思")
        rule.onNodeWithText("What is milk?").assertExists()
    }

    @Test
    fun aQuizIsAnsweredLeftResumedAndSubmittedToItsResultAndBackToChat() {
        // The request names four words, and the reply is expected to offer four cards, the first
        // asking for "panda".
        send("来个测验：panda rabbit tiger elephant")
        rule.waitForText("Mia给你出了 4 道题")
        tap("开始做题")
        rule.waitForText("“panda” 是什么意思？")
        tap("熊猫")
        tap("下一题")
        tap("兔子")
        // The store's writes finish on the main looper, which runs while this waits.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Two stored answers show that both choices were written before leaving, so the resume
            // below has something to restore.
            runBlocking { Backend.container.quizProgressStore.load() }?.answers?.size == 2
        }
        // Left for home; the same quiz asked for again resumes on the second card with both answers
        // kept. The third is answered wrong, the fourth left.
        rule.onNodeWithText("‹").performClick()
        rule.onNodeWithText("‹").performClick()
        openFromTheMenu()
        send("来个测验：panda rabbit tiger elephant")
        rule.waitForText("Mia给你出了 4 道题")
        tap("开始做题")
        rule.waitForText("第 2 / 4 题")
        tap("下一题")
        tap("大象")
        tap("下一题")
        tap("提交")
        // The two kept answers count as right and the last card stays unanswered, which gives 2 /
        // 4 and one "未作答" row; back in chat, the summary counts the one wrong and the one left.
        rule.waitForText("答对 2 / 4")
        rule.onNodeWithText("未作答").assertExists()
        tap("回到对话")
        rule.waitForText("这次答对了 2 / 4 题。答错的 1 道看看解析，记一记。还有 1 道没作答")
        rule.onNodeWithText("开始做题").assertExists()
    }

    @Test
    fun slidingUpLeftCancelsAndUpRightTurnsTheRecordingIntoDraftText() {
        Microphone.speech = "I like milk."
        // Offsets are in dp: (-60, -90) slides up-left and must cancel, leaving the idle strip and
        // nothing sent; (60, -90) slides up-right and must put the recognised text into the input
        // instead of sending it.
        hold(Offset(-60f, -90f))
        rule.onNodeWithText("按住说话，松开自动发送").assertExists()
        Microphone.speech = "I like rice."
        hold(Offset(60f, -90f))
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("I like rice.")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("I like milk.", substring = true).assertDoesNotExist()
        // The cancelled milk speech never reached the chat, and no rice reply appeared, so the
        // draft was not sent.
        rule.onNodeWithText("米饭", substring = true).assertDoesNotExist()
    }

    @Test
    fun autoSpeakTurnedOffLeavesTheReplyUnspoken() {
        rule.onNodeWithText("点此关闭自动朗读").performClick()
        send("What is rice?")
        rule.waitForText("“rice”是“米饭”的意思")
        settled()
        rule.onNodeWithText("点此开启自动朗读").performClick()
        send("What is milk?")
        waitSpoken("牛奶")
        // The rice reply arrived while auto-speak was off; the engine holding the milk reply but
        // no rice shows that it was skipped, not delayed.
        assertFalse(spoken().any { "米饭" in it })
    }
}

/** The rules voice chat's sending and the quiz's progress and submission rest on. */
@RunWith(AndroidJUnit4::class)
class VoiceChatRulesTest {
    /**
     * Only BackendRule is needed, since these tests touch no composables.
     */
    @get:Rule val backend = BackendRule()

    private val repo get() = Backend.container.doudouRepository
    private val progress get() = Backend.container.quizProgressStore

    @Before fun signIn() {
        Backend.signUp()
        runBlocking { progress.clear() }
    }

    private fun quizVm(cards: List<QuizCardDto>) = QuizViewModel(repo, progress).also { vm ->
        vm.load(cards)
        idleUntil { vm.state.value.cards.isNotEmpty() }
    }

    /**
     * Collects the whole stream for "出题" and takes its first quiz item; first throws if the stub
     * emits none.
     */
    private fun issuedCards() = runBlocking { repo.chatStream(ChatStreamRequest("出题")).toList() }.first { it.type == "quiz" }.cards

    @Test fun aBlankMessageIsNotSent() {
        val vm = VoiceChatViewModel(repo, Locator.newRecorder(), Locator.newTts())
        vm.send("   ")
        // The count stays at 1 and busy stays false: blank text adds no message and starts no
        // request.
        assertEquals(1, vm.state.value.messages.size)
        assertFalse(vm.state.value.busy)
    }

    @Test fun savedProgressResumesOnlyForTheSameSetOfCards() {
        val cards = listOf("a", "b", "c").map { QuizCardDto(it, "prompt $it", listOf("x", "y")) }
        // Saved progress: card "a" answered "y", cursor at 2, stored before any view model loads.
        runBlocking { progress.save(QuizProgressSnapshot(cards, mapOf("a" to "y"), 2)) }
        // The same cards in another order resume; a different set starts afresh.
        val same = quizVm(cards.reversed()).state.value
        assertEquals(mapOf("a" to "y") to 2, same.answers to same.cursor)
        val other = quizVm(cards.take(2)).state.value
        assertEquals(emptyMap<String, String>() to 0, other.answers to other.cursor)
    }

    @Test fun submitIsRefusedWithNoAnswerAndASecondSubmitIsIgnored() {
        val cards = issuedCards()
        val vm = quizVm(cards)
        // With nothing selected, submit sets its error at once and never enters submitting.
        vm.submit(0) { }
        assertEquals("还没作答，先选一下再提交", vm.state.value.error)
        assertFalse(vm.state.value.submitting)

        var done = 0
        vm.select(cards[0].cardId, cards[0].options[0])
        vm.submit(0) { done++ }
        // The second submit comes while the first is in flight. done must stay 1 even after 20
        // more looper turns, and with one card answered, the other cards.size - 1 come back stuck.
        vm.submit(0) { done++ }
        idleUntil { vm.state.value.result != null }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(1, done)
        assertEquals(cards.size - 1, vm.state.value.result!!.results.count { it.stuck })
    }
}
