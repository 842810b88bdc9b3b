/*
 * The start: the host's part of running the app here. Robolectric stands in for the device; this
 * runner starts the replacement server (stubs/server), points ApiConfig.baseUrl at it, hands the
 * context to compose resources, launches MainActivity and plays the steps of a file
 * (-Dsteps=FILE), one a line:
 *   tap TEXT          click a node showing TEXT, scrolled into view first
 *   type LABEL = TEXT replace the text of the field labelled LABEL by TEXT (\n: a line break)
 *   wait TEXT         wait until TEXT shows, not counting what fields hold (10 s at most;
 *                     `wait TEXT #2`: until it shows twice)
 *   pick FILE         answer the document picker that the app has just started with FILE, as the
 *                     system would
 *   opened            print what the app last asked the system to open (action, address, type) since
 *                     the last `opened` or `pick`, waiting for it (a download) 10 s at most
 *   dump              print the texts on the screen
 *   shot FILE.png     save a screenshot
 * tap and type take the nodes of an open dialog or menu first, then those that can be clicked (tap)
 * or edited (type), then exact texts before texts that hold TEXT; `tap TEXT #2` takes the second.
 * Without a file it waits past the splash, prints the screen's texts and saves target/screen.png.
 */
package device

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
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
import org.robolectric.Shadows.shadowOf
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
            // serves the picked files (pick) as the system's documents provider would
            Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply { authority = FILES; grantUriPermissions = true })
        }
        override fun after() = server.stop()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private companion object { const val FILES = "com.p2p.detska_sit.fileprovider" }

    private fun texts(): List<String> =
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(node: SemanticsNode): List<String> =
                (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList()) +
                    node.children.flatMap { walk(it) }
            walk(root)
        }

    /** TEXT and N of `TEXT #N` (N is 1 without it). */
    private fun nth(arg: String): Pair<String, Int> =
        arg.substringAfterLast(" #", "").toIntOrNull()?.let { arg.substringBeforeLast(" #") to it } ?: (arg to 1)

    /** Nodes whose text or description holds TEXT; with [held] also the fields that hold it. */
    private fun showing(text: String, held: Boolean = true) = SemanticsMatcher("showing $text") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { held })).any { text in it }
    }

    /** Waits until TEXT shows (N times for `TEXT #N`). */
    private fun waitFor(arg: String, held: Boolean = true) = nth(arg).let { (text, n) ->
        rule.waitUntil(10_000) { rule.onAllNodes(showing(text, held)).fetchSemanticsNodes().size >= n }
    }

    /** The node for `TEXT #N` in the order of the header, scrolled into view. */
    private fun find(arg: String, able: SemanticsMatcher): SemanticsNodeInteraction {
        val (text, n) = nth(arg)
        waitFor(arg)
        fun root(node: SemanticsNode): Int = node.parent?.let { root(it) } ?: node.id
        val top = rule.onAllNodes(isRoot()).fetchSemanticsNodes().last().id // a dialog's window
        val exact = hasText(text) or hasContentDescription(text)
        val node = listOf(exact and able, exact, showing(text) and able, showing(text)).flatMap { rule.onAllNodes(it).fetchSemanticsNodes() }
            .distinctBy { it.id }.sortedBy { if (root(it) == top) 0 else 1 }[n - 1]
        fun byId(id: Int) = rule.onNode(SemanticsMatcher("node $id") { it.id == id })
        // into view: the node in its scrolling container, then that container in the one around it, ...
        generateSequence(node) { it.parent }.filter { it == node || hasScrollAction().matches(it) }
            .forEach { runCatching { byId(it.id).performScrollTo() } }
        return byId(node.id)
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
        // the start's request for the notification permission is no picker and nothing opened
        shadowOf(rule.activity).clearNextStartedActivities()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("> $line")
            when (command) {
                "tap" -> find(arg, hasClickAction()).performClick()
                "type" -> find(arg.substringBefore(" = "), hasSetTextAction())
                    .performTextReplacement(arg.substringAfter(" = ").replace("\\n", "\n"))
                "wait" -> waitFor(arg, held = false)
                "pick" -> {
                    rule.waitForIdle()
                    val activity = shadowOf(rule.activity)
                    val picker = activity.nextStartedActivityForResult ?: error("no document picker was started")
                    activity.clearNextStartedActivities() // answered here: `opened` shows what comes after
                    val file = File(arg).copyTo(File(rule.activity.cacheDir, File(arg).name), overwrite = true)
                    val uri = FileProvider.getUriForFile(rule.activity, FILES, file) // gives its type and name
                    // its bytes: the provider's own openFile needs java.io open to reflection under Robolectric
                    shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                    rule.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
                }
                "opened" -> {
                    val activity = shadowOf(rule.activity)
                    runCatching { rule.waitUntil(10_000) { activity.peekNextStartedActivity() != null } }
                    val intent = generateSequence { activity.nextStartedActivity }.lastOrNull()
                    println("  opened: " + (intent?.let { "${it.action} ${it.data} ${it.type}" } ?: "nothing"))
                }
                "dump" -> { rule.waitForIdle(); texts().forEach { println("  $it") } }
                "shot" -> { rule.waitForIdle(); shot(arg) }
                else -> error("unknown step: $line")
            }
        }
    }
}
