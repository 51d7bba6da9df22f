package com.mia.english.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.di.Locator
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.ui.screens.MyWordsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MyWordsTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun starIsRolledBackWhenTheServerUpdatesNothing() {
        Backend.signUp()
        val repo = Backend.container.doudouRepository
        runBlocking { repo.addMyWord("hello") }
        val vm = MyWordsViewModel(repo, Locator.newTts())
        idleUntil { vm.state.value.items.isNotEmpty() }
        // Removed elsewhere meanwhile: the server answers without updating anything.
        runBlocking { repo.deleteMyWord("hello") }
        vm.toggleStar(vm.state.value.items[0])
        assertEquals(1, vm.state.value.items[0].star)
        idleUntil { vm.state.value.toast != null }
        assertEquals("收藏没保存成功", vm.state.value.toast)
        assertEquals(0, vm.state.value.items[0].star)
    }
}
