/*
 * Checks learn-tab, shadow-reading and pronunciation-coach rules by driving their view models
 * directly against the stub backend, with no compose rule. Before each test a fresh account is
 * signed up, so repositories have a session. shadowVm builds a ShadowViewModel with a new recorder
 * and TTS from Locator and waits for its unit to load. Microphone.speech sets what the fake
 * microphone hears, and Backend.faults fails chosen endpoints.
 */
package com.mia.english.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.di.Locator
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.components.CompanionHub
import com.mia.english.ui.components.SpriteState
import com.mia.english.ui.screens.LearnViewModel
import com.mia.english.ui.screens.PronounceViewModel
import com.mia.english.ui.screens.ShadowViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.host.Microphone

/** The rules the learn tab, shadow reading and the pronunciation coach rest on. */
@RunWith(AndroidJUnit4::class)
class LearnRulesTest {
    /**
     * Only the backend rule: nothing here is rendered.
     */
    @get:Rule val backend = BackendRule()

    /**
     * A getter, so each use reads the repository from the current container.
     */
    private val repo get() = Backend.container.doudouRepository

    @Before fun signIn() { Backend.signUp() }

    /**
     * Waits for the unit to load, so prev and next act on its sentences.
     */
    private fun shadowVm(unitId: String) = ShadowViewModel(repo, Locator.newRecorder(), Locator.newTts(), unitId)
        .also { vm -> idleUntil { vm.state.value.unit != null } }

    @Test fun levelFilterAndItsSelectionOverAReload() {
        val vm = LearnViewModel(repo)
        idleUntil { vm.state.value.units.isNotEmpty() }
        // Level L2 keeps exactly its two units, L2-U1 and L2-U2.
        vm.selectLevel("L2")
        assertEquals(listOf("L2-U1", "L2-U2"), vm.state.value.visibleUnits.map { it.unitId })
        vm.load()
        // A reload keeps the selected level while that level is still among the units.
        idleUntil { !vm.state.value.loading }
        assertEquals("L2", vm.state.value.selectedLevel)
        // A level the reloaded units no longer hold is dropped: all units show again.
        vm.selectLevel("L9")
        vm.load()
        idleUntil { !vm.state.value.loading }
        assertNull(vm.state.value.selectedLevel)
        // Without a level filter, every unit is visible, so the count equals total.
        assertEquals(vm.state.value.total, vm.state.value.visibleUnits.size)
    }

    @Test fun prevAndNextStopAtTheEndsOfTheUnit() {
        val vm = shadowVm("L1-U2")
        // prev on the first sentence stays at 1/3.
        vm.prev()
        assertEquals("1/3", vm.state.value.progress)
        // Four next calls on a three-sentence unit stop at 3/3, the unit's last sentence.
        repeat(4) { vm.next() }
        assertEquals("3/3", vm.state.value.progress)
        assertEquals("I like blue.", vm.state.value.sentence?.text)
    }

    @Test fun tooShortARecordingIsNotSent() {
        val vm = shadowVm("L1-U1")
        vm.startRecording()
        // Stopping right after starting counts as too short: an error is set, and recording and
        // busy are both off.
        vm.stopAndEvaluate()
        assertEquals("录音太短，按住多读一会儿再提交", vm.state.value.error)
        assertEquals(false, vm.state.value.recording || vm.state.value.busy)
    }

    @Test fun aDroppedFeedbackStreamLeavesTheCompanionIdle() {
        val vm = shadowVm("L1-U1")
        Microphone.speech = "Hello, I am Mia."
        // A fault with no status on the chat stream makes the feedback step fail.
        Backend.faults["doudou/agent/chat-stream"] = Fault(null)
        vm.startRecording()
        // Records for 600 ms, long enough to pass the too-short check, so the failure comes from
        // the stream.
        Thread.sleep(600)
        vm.stopAndEvaluate()
        idleUntil { vm.state.value.error != null }
        assertTrue(vm.state.value.error!!.startsWith("AI 点评失败"))
        // After the failure the shared CompanionHub sprite goes back to IDLE.
        assertEquals(SpriteState.IDLE, CompanionHub.state.value)
    }

    @Test fun pronounceRefusesAnEmptySentenceAndPlaysTheModelWithSystemSpeech() {
        val vm = PronounceViewModel(repo, Locator.newRecorder(), Locator.newTts())
        // Whitespace alone counts as an empty sentence and is refused before scoring.
        vm.setText("  ")
        vm.startRecording()
        Thread.sleep(200)
        vm.stopAndEvaluate()
        assertEquals("请先填写要跟读的句子", vm.state.value.error)
        assertNull(vm.state.value.result)

        // doudou/tts answers 501 (not configured): the model sentence is spoken by the device.
        vm.setText("I like blue.")
        vm.playModel()
        idleUntil { !vm.state.value.playing }
        // Robolectric's TextToSpeech shadow gives the last engine created and the text it spoke.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("I like blue.", Shadow.extract<ShadowTextToSpeech>(engine).lastSpokenText)
    }
}
