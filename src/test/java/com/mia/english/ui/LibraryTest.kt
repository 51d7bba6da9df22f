package com.mia.english.ui

import android.os.Looper.getMainLooper
import androidx.test.ext.junit.runners.AndroidJUnit4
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

/** Runs the main looper until cond holds (network replies come back on it). */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val backend = BackendRule()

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
        Backend.faults["doudou/library/items"] = Fault(200, """{"code":0,"data":{"total":99,"items":[
            {"ref":"${shown[0].ref}","text":"again"},{"ref":"w-new","text":"new"},{"ref":"w-new","text":"new"}]}}""")
        vm.load(more = true)
        idleUntil { !vm.state.value.busy }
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
        assertFalse(vm.state.value.busy)
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(vm.state.value.busy)
        idleUntil { !vm.state.value.busy }
        assertEquals("bl", vm.state.value.serverKeyword)
        assertEquals(listOf("blue", "black"), vm.state.value.items.map { it.text })
    }
}
