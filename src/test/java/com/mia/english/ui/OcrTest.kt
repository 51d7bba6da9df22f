/*
 * Tests photo OCR and homework correction. One UI test walks from the floating menu to the
 * homework page, feeds it a photo through Robolectric's activity shadow, analyses and saves it,
 * then repeats the capture across an activity recreation and checks the error book. takePhoto
 * plays the camera's part by writing a red 640×480 JPEG to the output uri of the app's latest
 * started-for-result intent, and leaves delivering the result to the caller. A second test calls
 * OcrViewModel directly to check its guards when there is no photo and no output.
 */
package com.mia.english.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import com.mia.english.testing.Backend
import com.mia.english.testing.BackendRule
import com.mia.english.ui.screens.OcrViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** J13: photo OCR and homework correction, and the rules its analysis and saving rest on. */
@RunWith(AndroidJUnit4::class)
class OcrTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** The camera is the host's: it writes its photo to the content:// uri the app gave it. */
    private fun takePhoto(a: Activity): ShadowActivity.IntentForResult {
        // This returns and removes the pending launch, so each call must follow exactly one tap on
        // "拍照".
        val camera = shadowOf(a).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        a.contentResolver.openOutputStream(uri)!!.use {
            // The 640×480 size is what the result screen later reports, matched by the "640×480"
            // substring checks.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return camera
    }

    @Test
    fun aPhotoTakenAnalysedAndSavedShowsUpInTheErrorBook() {
        Backend.signUp()
        // Granting the camera permission up front lets the capture launch without a permission
        // request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("✚")
            rule.onNodeWithText("✚").performClick()
            rule.onNodeWithText("拍照 OCR").performClick()
            rule.waitForText("拍课本/作业，自动识别文字")
            // Leaves the OCR page again; homework correction is reached through the practice tab
            // instead.
            rule.onNodeWithText("‹").performClick()
            rule.onNode(hasText("练习") and hasClickAction()).performClick()
            rule.waitForText("作业批改")
            click("拍照")
            scenario.onActivity { a -> shadowOf(a).receiveResult(takePhoto(a).intent, Activity.RESULT_OK, Intent()) }
            rule.waitForText("开始批改")
            click("开始批改")
            rule.waitForText("存为错题")
            rule.onNodeWithText("640×480", substring = true).assertExists()
            click("存为错题")
            // The save must report one linked knowledge point for the photo.
            rule.waitForText("已存入错题本 · 关联知识点 1 个")
            // A photo taken while the activity is recreated still loads.
            click("重新来一张")
            click("拍照")
            var request = 0
            // Only the request code is kept. The photo file is written before recreate, and the
            // result goes by code to the new activity's registry with an empty Intent, so loading
            // must rest on the uri the app kept across the recreation.
            scenario.onActivity { a -> request = takePhoto(a).requestCode }
            scenario.recreate()
            scenario.onActivity { a -> a.activityResultRegistry.dispatchResult(request, Activity.RESULT_OK, Intent()) }
            rule.waitForText("开始批改")
            rule.onNode(hasText("错题") and hasClickAction()).performClick()
            // The error book holds exactly one entry, the first save; the second photo was only
            // loaded, never saved.
            rule.waitForText("共 1 题")
            rule.onNodeWithText("640×480", substring = true).assertExists()
        }
    }

    @Test
    fun analyzeWithoutAPhotoIsRefusedAndAnEmptyOutputIsNotSaved() {
        Backend.signUp()
        val vm = OcrViewModel(Backend.container.doudouRepository)
        // Both guards act before any call is made: the errors and the false flags are checked
        // right away, with no looper idling.
        vm.analyze("ocr")
        assertEquals("请先拍照或选择图片", vm.state.value.error)
        assertEquals(false, vm.state.value.streaming)
        vm.saveAsError()
        assertEquals("还没有识别结果", vm.state.value.error)
        assertEquals(false, vm.state.value.busy)
    }
}
