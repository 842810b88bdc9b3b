/*
 * The start: the host's part of running the app here. Robolectric stands in for the device; this
 * runner starts the replacement server (stubs/server), points ApiConfig.baseUrl at it, hands the
 * context to compose resources, launches MainActivity and plays the steps of a file
 * (-Dsteps=FILE), one a line:
 *   tap TEXT          click the first node showing TEXT (else one whose text holds TEXT)
 *   type LABEL = TEXT type TEXT into the field labelled LABEL
 *   wait TEXT         wait until TEXT shows (10 s at most)
 *   dump              print the texts on the screen
 *   shot FILE.png     save a screenshot
 * Without a file it waits past the splash, prints the screen's texts and saves target/screen.png.
 */
package device

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.MainActivity
import com.p2p.detska_sit.api.ApiConfig
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "cs-w800dp-h1000dp")
class DeviceRunner {
    private lateinit var server: StubServer

    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            server = StubServer().start()
            ApiConfig.baseUrl = server.baseUrl
            Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        }
        override fun after() = server.stop()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> =
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList()) +
                    node.children.flatMap { walk(it) }
            walk(root)
        }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shot(path: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }

    @Test fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() }
            ?: listOf("wait Přihlášení", "dump", "shot target/screen.png")
        rule.mainClock.autoAdvance = true
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("> $line")
            when (command) {
                "tap" -> {
                    waitFor(arg)
                    // a node showing exactly TEXT first, else one whose text holds it
                    val exact = rule.onAllNodes(hasText(arg) or hasContentDescription(arg))
                    (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else rule.onAllNodes(hasText(arg, substring = true)))
                        .onFirst().performClick()
                }
                "type" -> {
                    val label = arg.substringBefore(" = ")
                    waitFor(label)
                    rule.onAllNodes(hasText(label, substring = true)).onFirst().performTextInput(arg.substringAfter(" = "))
                }
                "wait" -> waitFor(arg)
                "dump" -> { rule.waitForIdle(); texts().forEach { println("  $it") } }
                "shot" -> { rule.waitForIdle(); shot(arg) }
                else -> error("unknown step: $line")
            }
        }
    }
}
