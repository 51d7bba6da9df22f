package com.mia.english.ui.screens

import android.os.Looper.getMainLooper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.data.network.DataResult
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.testing.Fault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds (replies come back on it). */
private fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(AndroidJUnit4::class)
class TextbookSyncTest {
    @get:Rule(order = 0) val backend = BackendRule()

    private fun loaded() = TextbookSyncViewModel(Backend.container.doudouRepository).also { vm ->
        idleUntil { vm.state.value.let { !it.loading && it.anchor != null } }
    }

    @Test
    fun unitsWithoutLibraryUnitAreHiddenAndCounted() {
        Backend.signUp()
        Backend.faults["doudou/textbook/alignment"] = Fault(200, """{"code":0,"data":{"ready":true,
            "units":[{"unitNo":1,"doudouUnitId":"L1-U1"},{"unitNo":2,"doudouUnitId":" "}],"hidden":{"count":2}}}""")
        val s = loaded().state.value
        assertEquals(listOf(1), s.units.map { it.unitNo })
        assertEquals(3, s.hiddenEmptySlots)
    }

    @Test
    fun unknownEditionIsIgnored() {
        Backend.signUp()
        val vm = loaded()
        val before = vm.state.value
        vm.selectEdition("no-such-edition")
        assertEquals(before, vm.state.value)
    }
}

@RunWith(AndroidJUnit4::class)
class LearnerCardTest {
    @get:Rule(order = 0) val backend = BackendRule()

    @Test
    fun saveIsRefusedWithoutFullSelection() {
        Backend.signUp()
        val repo = Backend.container.doudouRepository
        val vm = LearnerCardViewModel(repo)
        idleUntil { vm.state.value.needSetup }
        vm.selectTerm(" ")
        vm.save()
        idleUntil { !vm.state.value.saving }
        assertEquals("请先选完版本 / 年级 / 册", vm.state.value.error)
        assertFalse(runBlocking { (repo.learnerCard() as DataResult.Success).data.ready })
    }
}

@RunWith(AndroidJUnit4::class)
class WeeklyReportTest {
    @get:Rule(order = 0) val backend = BackendRule()

    @Test
    fun weekWithoutLearningIsEmpty() {
        Backend.signUp()
        val vm = WeeklyReportViewModel(Backend.container.doudouRepository)
        idleUntil { vm.state.value.data != null }
        assertTrue(vm.state.value.emptyWeek)
    }
}
