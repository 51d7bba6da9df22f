/*
 * The start command's host (a stand-in for a phone: Robolectric runs the app here). It starts the
 * stub backend in-process, points the app's setting mia.apiBaseUrl at it, starts MainActivity,
 * lets it settle, saves a picture of what shows to target/app-start.png and prints the visible
 * texts. Run it with the README's start command; the ordinary test run leaves it out.
 *
 * The picture is drawn by a stand-in renderer, not by Android: Robolectric's own graphics draw
 * nothing, and its native graphics have no Linux Arm build. Each window's semantics nodes are drawn
 * where the app laid them out (a frame around each control, its texts in Noto Sans CJK from
 * Robolectric's runtime jar), dialogs centred over a dimmed screen.
 */
package stubs.host

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mia.english.MainActivity
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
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
        val windows = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        val png = File("target/app-start.png")
        ImageIO.write(picture(windows), "png", png)
        println("Screenshot: ${png.absolutePath}")
        println("Visible texts:")
        windows.flatMap { texts(it) }.forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> = ownTexts(node) + node.children.flatMap { texts(it) }

    private fun ownTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() }

    /** Every window that shows (the activity and any dialog over it), drawn in order. */
    private fun picture(windows: List<SemanticsNode>): BufferedImage {
        val screen = windows.first().boundsInRoot
        val image = BufferedImage(screen.width.toInt(), screen.height.toInt(), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val font = javaClass.classLoader.getResourceAsStream("fonts/NotoSansCJK-Regular.ttc")
            ?.use { Font.createFonts(it).first() } ?: Font(Font.SANS_SERIF, Font.PLAIN, 12)
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        windows.forEachIndexed { i, root ->
            val dx = if (i == 0) 0f else (screen.width - root.boundsInRoot.width) / 2
            val dy = if (i == 0) 0f else (screen.height - root.boundsInRoot.height) / 2
            if (i > 0) {
                g.color = Color(0, 0, 0, 100)
                g.fillRect(0, 0, image.width, image.height)
                g.color = Color.WHITE
                g.fillRoundRect(dx.toInt(), dy.toInt(), root.boundsInRoot.width.toInt(), root.boundsInRoot.height.toInt(), 40, 40)
            }
            fun draw(node: SemanticsNode) {
                val b = node.boundsInRoot.translate(dx, dy)
                val control = node.config.getOrNull(SemanticsActions.OnClick) != null ||
                    node.config.getOrNull(SemanticsProperties.EditableText) != null
                if (control && b.width > 0 && b.height > 0) {
                    g.color = Color(0x8A, 0x90, 0x99)
                    g.stroke = BasicStroke(2f)
                    g.drawRoundRect(b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt(), 24, 24)
                }
                val lines = ownTexts(node)
                if (lines.isNotEmpty()) {
                    val size = (b.height / lines.size * 0.5f).coerceIn(16f, 48f)
                    g.font = font.deriveFont(size)
                    g.color = Color(0x11, 0x13, 0x18)
                    lines.forEachIndexed { n, line ->
                        val x = b.left + if (control) size * 0.6f else 0f
                        g.drawString(line, x, b.top + (n + 0.5f) * b.height / lines.size + size * 0.35f)
                    }
                }
                node.children.forEach { draw(it) }
            }
            draw(root)
        }
        g.dispose()
        return image
    }
}
