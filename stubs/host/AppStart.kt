/*
 * The start command's host (a stand-in for a phone: Robolectric runs the app here). It starts the
 * stub backend in-process, points the app's setting mia.apiBaseUrl at it, starts MainActivity,
 * lets it settle, saves a picture of what shows to target/app-start.png and prints the visible
 * texts. Run it with the README's start command; the ordinary test run leaves it out.
 *
 * The picture is Android's own drawing: in Robolectric's native graphics mode PixelCopy copies each
 * window's pixels, and each dialog that shows is drawn centred over a dimmed copy of the screen.
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = StubServer(System.getProperty("mia.stub.port")?.toIntOrNull() ?: 0).start()
            System.setProperty("mia.apiBaseUrl", server.baseUrl)
            println("Stub backend: ${server.baseUrl}")
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Let the splash decide, the launch update check answer and the first screen load.
        repeat(30) {
            Thread.sleep(100)
            rule.waitForIdle()
        }
        val windows = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        val png = File("target/app-start.png")
        png.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        println("Visible texts:")
        windows.flatMap { texts(it) }.forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> = ownTexts(node) + node.children.flatMap { texts(it) }

    private fun ownTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() }

    /** The pixels of one window, as Android drew them. */
    private fun capture(window: Window): Bitmap {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        while (!copied) shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }

    /** The activity's window, with each dialog that shows centred over a dimmed copy of it. */
    private fun picture(): Bitmap {
        val screen = capture(rule.activity.window)
        val canvas = Canvas(screen)
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val d = capture(dialog.window!!)
            canvas.drawColor(Color.argb(100, 0, 0, 0))
            canvas.drawBitmap(d, (screen.width - d.width) / 2f, (screen.height - d.height) / 2f, null)
        }
        return screen
    }
}
