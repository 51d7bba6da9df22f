/*
 * UI tests for the learn tab reached from home: picking a level and a unit into shadow reading, a
 * recorded reading with its feedback and server event, and scoring in the pronunciation coach.
 * Before each test a fresh account is signed up, RECORD_AUDIO is granted through Robolectric's
 * application shadow, MainActivity is launched and the learn tab is opened. Microphone.speech sets
 * what the fake microphone hears, so the expected misreading can be checked.
 */
package com.mia.english.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.host.Microphone

/** J8-J10: the learn tab, shadow reading of a unit and the pronunciation coach, from home. */
@RunWith(AndroidJUnit4::class)
class LearnTabTest {
    /**
     * Order 0: the backend is set up before the compose rule and torn down after it.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Kept from sign-up so the reading test can find this user's server state.
     */
    private lateinit var phone: String

    @Before
    fun openTheLearnTab() {
        phone = Backend.signUp()
        // Granted before launch, so recording does not stop at a permission request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("你好")
        rule.onNode(hasText("学习") and hasClickAction()).performClick()
        // The unit title shows that the tab has loaded its units.
        rule.waitForText("My Family")
    }

    @Test
    fun aUnitChosenInLearnOpensItsSentencesInShadowReading() {
        rule.onNodeWithText("L2").performClick()
        // Choosing L2 hides the L1 unit's title.
        rule.onNodeWithText("Hello!").assertDoesNotExist()
        rule.onNodeWithText("At School").performClick()
        // The unit opens at its first of three sentences.
        rule.waitForText("At School · 第 1/3 句")
        rule.onNodeWithText("下一句 ›").performClick()
        rule.waitForText("第 2/3 句")
    }

    @Test
    fun aShadowReadingGetsItsTranscriptFeedbackAndLearningEvent() {
        rule.onNodeWithText("Hello!").performClick()
        rule.waitForText("Hello, I am Mia.")
        Microphone.speech = "Hello, I am Mila."
        // Press and hold: down on the button, then the label changes to release-to-end while held,
        // and up on it stops recording after 600 ms.
        rule.onNodeWithText("按住跟读").performTouchInput { down(center) }
        Thread.sleep(600)
        rule.onNodeWithText("松开结束").performTouchInput { up() }
        rule.waitForText("Hello, I am Mila.")
        // The feedback names the misheard word against the expected one.
        rule.waitForText("“Mia”读成了“Mila”")
        val store = Backend.server.store
        // The server gets a read_aloud event for unit L1-U1 from this user.
        rule.waitUntil(10_000) { store.state(store.users.first { it.phone == phone }).events.any { it.type == "read_aloud" && it.refId == "L1-U1" } }
    }

    @Test
    fun pronunciationIsScoredAndShown() {
        rule.onNodeWithText("跟读纠音").performClick()
        rule.waitForText("要跟读的句子")
        // The coach screen has one text field, found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement("I like blue.")
        Microphone.speech = "I like blew."
        rule.onNodeWithText("开始录音").performClick()
        Thread.sleep(400)
        rule.onNodeWithText("停止并打分").performClick()
        // The scoring label shows that the result is a mock score.
        rule.waitForText("模拟评分")
        rule.waitForText("“blue” 读成了 “blew”")
        // Words 100, 100, 50: accuracy 83, integrity and fluency 100.
        rule.onNodeWithText("92").assertExists()
        // 50 is the mispronounced word's own score.
        rule.onNodeWithText("50").assertExists()
    }
}
