/*
 * The start command's host (a stand-in for a phone: Robolectric runs the app here). It starts the
 * stub backend in-process, points the app's setting mia.apiBaseUrl at it, starts MainActivity,
 * lets it settle, saves a PNG of what shows to target/app-start.png and prints the visible texts.
 * Run it with the README's start command; the ordinary test run leaves it out.
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp-xhdpi")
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
        val png = File("target/app-start.png")
        png.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        println("Visible texts:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { texts(it) }.forEach { println("  $it") }
    }

    /** Every window that shows (the activity and any dialog over it), drawn in order. */
    private fun screenshot(): Bitmap {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val roots = views.filterIsInstance<View>().filter { it.isShown }
        val main = roots.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEachIndexed { i, v ->
            if (i > 0) canvas.drawColor(0x66000000)
            // Dialogs sit in the middle of the screen, as a phone shows them.
            canvas.save()
            if (i > 0) canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        return own.filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
    }
}
