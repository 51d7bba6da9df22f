/*
 * Tests the textbook sync, learner card and weekly report pages against the in-process stub
 * backend. Some tests drive the app's UI through the compose rule: they sign up, launch
 * MainActivity and tap entries on home. Others build a page's view model directly on the
 * container's repository and wait for its state. Backend.faults swaps in a canned reply for one
 * path, and Backend.delays holds one back, to force the edge cases.
 */
package com.mia.english.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import com.mia.english.ui.idleFor
import com.mia.english.ui.idleUntil
import com.mia.english.ui.openFromHome as tapHomeEntry
import com.mia.english.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.ErrorEntry
import stubs.server.LearningEvent

/** Signed in and named (so no naming dialog), the app open on home, then the entry [title] tapped. */
private fun ComposeTestRule.openFromHome(title: String, childName: String = "乐乐") {
    // This runs before the launch so that MainActivity starts with both names already stored.
    runBlocking { Backend.container.companionStore.saveNaming("豆豆", childName) }
    ActivityScenario.launch(MainActivity::class.java)
    // The import alias keeps the shared home-screen helper apart from this file's helper of the
    // same name.
    tapHomeEntry(title)
}

/**
 * Scrolling first lets rows below the fold be clicked; index picks among nodes that share the same
 * text.
 */
private fun ComposeTestRule.tap(text: String, index: Int = 0) =
    onAllNodesWithText(text)[index].performScrollTo().performClick()

/** J19 and the alignment rules it rests on. */
@RunWith(AndroidJUnit4::class)
class TextbookSyncTest {
    // The lower order makes the backend rule wrap the compose rule, so the backend is set up
    // before the UI starts and torn down after it ends.
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun choosingEditionGradeAndTermShowsItsUnitsAndSettingAnAnchorShowsIt() {
        Backend.signUp()
        rule.openFromHome("教材同步")
        rule.waitForText("第 1 单元 · 问候")
        rule.tap("人教版（初中）")
        rule.waitForText("第 2 单元 · 家庭")
        // Unit 1 (L1-U1) is in both books: the anchor is the one in the book on screen. The
        // floating sprite lies over this row's 设为进度, so it is tapped through its click action.
        rule.onAllNodesWithText("设为进度")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The anchor is read back from the label, not from state, so this checks what the page
        // shows.
        rule.waitForText("人教初中 七年级上册 · 第 1 单元")
        rule.tap("外研版（三年级起点）")
        rule.waitForText("第 2 单元 · 颜色")
        rule.tap("三年级")
        rule.tap("下册")
        rule.waitForText("第 2 单元 · 动物")
        rule.onNodeWithText("第 1 单元 · 学校").assertExists()
        rule.onNodeWithText("已隐藏 1 个", substring = true).assertExists()
        // Index 1 is the second row's button, unit 2, as the label on the next line confirms.
        rule.tap("设为进度", 1)
        rule.waitForText("外研小学 三年级下册 · 第 2 单元")
    }

    // Callers must sign up first; the wait ends only once the first load has finished and an
    // anchor is set.
    private fun loaded() = TextbookSyncViewModel(Backend.container.doudouRepository).also { vm ->
        idleUntil { vm.state.value.let { !it.loading && it.anchor != null } }
    }

    @Test
    fun unitsWithoutLibraryUnitAreHiddenAndCounted() {
        Backend.signUp()
        // Unit 2's doudouUnitId is blank, so the client must drop that row even though the server
        // listed it.
        Backend.faults["doudou/textbook/alignment"] = Fault(200, """{"code":0,"data":{"ready":true,
            "units":[{"unitNo":1,"doudouUnitId":"L1-U1"},{"unitNo":2,"doudouUnitId":" "}],"hidden":{"count":2}}}""")
        val s = loaded().state.value
        assertEquals(listOf(1), s.units.map { it.unitNo })
        // 3 is the server's hidden count of 2 plus the one blank unit dropped on the client.
        assertEquals(3, s.hiddenEmptySlots)
    }

    @Test
    fun unknownEditionIsIgnored() {
        Backend.signUp()
        val vm = loaded()
        val before = vm.state.value
        vm.selectEdition("no-such-edition")
        // State is compared by equality, so any change (loading, error, selection) fails the test.
        assertEquals(before, vm.state.value)
    }

    @Test
    fun anEarlierSelectionAnsweredLastDoesNotOverwriteTheLaterOne() {
        Backend.signUp()
        val vm = loaded()
        Backend.delays["doudou/textbook/alignment"] = 1000
        vm.selectGrade("四年级")
        // The wait ends when the delay has been taken by the 四年级 request, so that request is slow
        // and still in flight when 三年级 is chosen.
        idleUntil { "doudou/textbook/alignment" !in Backend.delays }
        vm.selectGrade("三年级")
        idleUntil { vm.state.value.units.isNotEmpty() }
        val units = vm.state.value.units
        // 2000 ms outlasts the 1000 ms delay, so the stale 四年级 answer has arrived by the time
        // units are compared.
        idleFor(2000)
        assertEquals(units, vm.state.value.units)
    }
}

/** J20 and the save rule. */
@RunWith(AndroidJUnit4::class)
class LearnerCardTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun savingCardMakesItReadyWithItsAnchorAndPreview() {
        Backend.signUp()
        rule.openFromHome("学习者卡")
        // 首次设置 shows that the card is not ready yet, so the setup form is on screen.
        rule.waitForText("首次设置")
        rule.tap("下册")
        rule.tap("生成学情卡")
        rule.waitForText("我的学情卡")
        rule.waitForText("正在学第 1 单元")
        rule.waitForText("动物")
        rule.onNodeWithText("第 2 单元").assertExists()
        rule.onNodeWithText("当前阶段：", substring = true).assertExists()
    }

    @Test
    fun saveIsRefusedWithoutFullSelection() {
        Backend.signUp()
        val repo = Backend.container.doudouRepository
        val vm = LearnerCardViewModel(repo)
        idleUntil { vm.state.value.needSetup }
        // A blank term counts as not chosen.
        vm.selectTerm(" ")
        vm.save()
        assertEquals("请先选完版本 / 年级 / 册", vm.state.value.error)
        // The cast throws if the call fails, so this also checks that the server still reports the
        // card as not ready.
        assertFalse(runBlocking { (repo.learnerCard() as DataResult.Success).data.ready })
    }

    @Test
    fun aFailedFirstAnchorStillOpensTheSavedCard() {
        Backend.signUp()
        val vm = LearnerCardViewModel(Backend.container.doudouRepository)
        idleUntil { vm.state.value.needSetup }
        vm.selectTerm("下册")
        // The fault is set after the selection and before save, so only the anchor call fails.
        Backend.faults["doudou/progress/anchor"] = Fault(500)
        vm.save()
        idleUntil { vm.state.value.card?.ready == true }
        assertEquals("下册", vm.state.value.card?.card?.term)
        assertEquals(null, vm.state.value.anchor)
    }
}

/** J21 and the empty week. */
@RunWith(AndroidJUnit4::class)
class WeeklyReportTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun reportCountsThisWeeksLearningForTheChildsName() {
        val phone = Backend.signUp()
        val store = Backend.server.store
        // The user's state is found by the phone that signUp returned.
        val state = store.state(store.users.first { it.phone == phone })
        state.events += LearningEvent("read_aloud", "L1-U1", 12, 90.0, store.now())
        // Eight days back is before this week's Monday whatever today is, because the week is at
        // most six days old, so these 30 minutes must not be counted.
        state.events += LearningEvent("read_aloud", "L1-U2", 30, 80.0, store.now() - 8 * 86_400_000L)
        state.errors += ErrorEntry(store.nextId(), "grammar", "He are my brother.", null, null, listOf("kn-be"), store.now(), 0)
        rule.openFromHome("家长周报", childName = "小满")
        rule.waitForText("小满 的这一周")
        // The expected line gives 1 day, 12 minutes, 1 practice and 1 new error: only today's
        // event and the new error count.
        rule.waitForText("本周 小满 学习 1 天，共 12 分钟，完成 1 次练习，新收错题 1 道。")
    }

    @Test
    fun weekWithoutLearningIsEmpty() {
        Backend.signUp()
        val vm = WeeklyReportViewModel(Backend.container.doudouRepository)
        idleUntil { vm.state.value.data != null }
        // A fresh account has no learning events, so the week is empty.
        assertTrue(vm.state.value.emptyWeek)
    }
}
