package com.mia.english.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.ui.screens.OcrViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J13: photo OCR and homework correction, and the rules its analysis and saving rest on. */
@RunWith(AndroidJUnit4::class)
class OcrTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @Test
    fun analyzeWithoutAPhotoIsRefusedAndAnEmptyOutputIsNotSaved() {
        Backend.signUp()
        val vm = OcrViewModel(Backend.container.doudouRepository)
        vm.analyze("ocr")
        assertEquals("请先拍照或选择图片", vm.state.value.error)
        assertEquals(false, vm.state.value.streaming)
        vm.saveAsError()
        assertEquals("还没有识别结果", vm.state.value.error)
        assertEquals(false, vm.state.value.busy)
    }
}
