/*
 * Runs WallScreen with native graphics and checks the feed and its paging, posting with an image,
 * comments, reactions and reports, sharing a post as a message, and opening an attached document.
 * The first rule sets up the Compose resources content provider and the platform layer by hand,
 * before the server and Compose rules start. File picking is answered by a custom
 * ActivityResultRegistry, provided through a composition local, that always returns one content
 * URI whose bytes a test registers on the shadow content resolver. Assertions read the server's
 * posts, chats, reactions, reports and files.
 */
package com.p2p.detska_sit.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.platform.AndroidPlatform
import java.io.ByteArrayOutputStream
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.chats
import server.posts

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallScreenTest {
    /**
     * Must run first: the Compose resources provider and AndroidPlatform both need the application
     * context before any screen is composed.
     */
    @get:Rule(order = 0) val resources = object : ExternalResource() {
        override fun before() {
            Robolectric.setupContentProvider(AndroidContextProvider::class.java)
            AndroidPlatform.init(ApplicationProvider.getApplicationContext())
        }
    }
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The content URI every picker launch returns, and the key the image test registers its PNG
     * bytes under.
     */
    private val picked = Uri.parse("content://wall.test/fotka.png")

    /** Answers the platform's picker with [picked] at once. */
    private val registry = object : ActivityResultRegistry() {
        // Dispatches the result synchronously, ignoring contract and input, so any launcher
        // receives picked.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked)
        }
    }

    /**
     * The three flags are passed positionally to WallScreen.
     */
    private fun open(login: String, parent: Boolean = false, canPost: Boolean = true, notStudent: Boolean = true) {
        val api = server.clientOf(login)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { WallScreen(api, parent, canPost, notStudent) }
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * First node with the text, scrolled into view, for buttons that repeat on every post.
     */
    private fun first(text: String): SemanticsNodeInteraction = rule.onAllNodesWithText(text)[0].performScrollTo()

    @Test fun postsOfAGroupShowAndOlderOnesLoad() {
        open("ucitelka")
        waitFor("Zítra jdeme do divadla, sraz v 8:00 před školou.")
        // The oldest post is not shown until older posts are loaded.
        assertEquals(0, rule.onAllNodesWithText("Vítejte ve 2.A! Tady najdete novinky ze třídy.").fetchSemanticsNodes().size)
        rule.onNodeWithText("Zobrazit starší příspěvky").performScrollTo().performClick()
        waitFor("Vítejte ve 2.A! Tady najdete novinky ze třídy.")
        // Clicking a group chip switches the feed to that group's posts.
        rule.onNodeWithText("Robotika").performScrollTo().performClick()
        waitFor("Postavili jsme robota, který jezdí po čáře! 🤖")
    }

    @Test fun publishesAPostWithAnImageAndRefusesAnEmptyOne() {
        // An 8×8 bitmap encoded as PNG in memory becomes the content of the picked file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStream(picked, png.inputStream())
        open("ucitelka")
        waitFor("Zítra jdeme do divadla, sraz v 8:00 před školou.")
        rule.onNodeWithText("Zveřejnit").performScrollTo().performClick()
        // Publishing with no text and no attachment is refused with this message.
        waitFor("Napiš text nebo přidej obrázek či dokument.")

        rule.onNodeWithText("Napiš něco skupině 2.A…").performScrollTo().performTextInput("Fotky z divadla")
        rule.onNodeWithText("🖼️ Obrázek").performScrollTo().performClick()
        // Waits for the preview so that the picked image is part of the post when it is published.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Náhled obrázku").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Zveřejnit").performScrollTo().performClick()
        // Waits on the server until the post is stored.
        rule.waitUntil(15_000) { server.server.posts.any { it.content == "Fotky z divadla" } }
        waitFor("Fotky z divadla")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Obrázek v příspěvku").fetchSemanticsNodes().isNotEmpty() }
        val post = server.server.posts.last()
        assertEquals("Fotky z divadla" to "g1", post.content to post.wallId)
        // An image URL has the form /files/<key>. Stripping the prefix gives the key in the files
        // map, whose bytes must equal the PNG.
        assertArrayEquals(png, server.server.files.getValue(post.images.single().url.removePrefix("/files/")).bytes)
    }

    @Test fun aCommentAppearsAndCanBeDeleted() {
        open("tomas", notStudent = false)
        waitFor("Postavili jsme robota, který jezdí po čáře! 🤖")
        first("💬 Komentovat").performClick()
        rule.onNodeWithText("Napiš komentář…").performScrollTo().performTextInput("Díky!")
        rule.onNodeWithText("Odeslat").performScrollTo().performClick()
        // the field empties once the comment is stored
        waitFor("Napiš komentář…")
        rule.onNodeWithText("Díky!").assertExists()
        val robot = server.server.posts.first { it.content.startsWith("Postavili") }
        // The new comment is stored after the existing one.
        assertEquals(listOf("Skvělá práce!", "Díky!"), robot.comments.map { it.content })
        // the post's own delete button comes first, the comment's second
        rule.onAllNodesWithText("Smazat")[1].performScrollTo().performClick()
        // The deleted comment disappears from the screen, and then from the server list.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Díky!").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Skvělá práce!"), robot.comments.map { it.content })
    }

    @Test fun aReactionCountsAndAReportReachesTheServer() {
        open("ema", canPost = false, notStudent = false)
        waitFor("Zítra jdeme do divadla, sraz v 8:00 před školou.")
        first("🙂").performClick()
        // Waits for a reaction count of one. The leading space is part of the matched text.
        waitFor(" 1")
        val newest = server.server.posts.first { it.content.startsWith("Zítra") }
        // The only reaction on the server is this one, on the newest post.
        assertEquals(listOf("POST" to newest.id), server.server.reactions.map { it.targetType to it.targetId })
        first("⚑ Nahlásit").performClick()
        waitFor("Díky, že ses ozval(a). Moderátor se na to podívá.")
        // The report records this login's id u5, the target type and id, and the post text as its
        // excerpt.
        assertEquals(listOf("u5", "POST", newest.id, newest.content), server.server.reports.last().let { listOf(it.reporterId, it.targetType, it.targetId, it.excerpt) })
    }

    @Test fun aSharedPostArrivesAsAMessage() {
        open("rodic", parent = true)
        waitFor("Postavili jsme robota, který jezdí po čáře! 🤖")
        first("🔁 Sdílet").performClick()
        waitFor("Komu poslat…")
        rule.onNodeWithText("Komu poslat…").performClick()
        rule.onNodeWithText("Jana Nováková").performClick()
        rule.onNodeWithText("Vzkaz (nepovinné)").performTextInput("Podívejte, co Tomáš postavil")
        rule.onNodeWithText("Poslat").performClick()
        waitFor("Příspěvek je odeslaný.")
        val message = server.server.chats.values.last()
        val robot = server.server.posts.first { it.content.startsWith("Postavili") }
        // The message goes from u4 to u3 and carries the optional note and the shared post's id.
        assertEquals(listOf("u4", "u3", "Podívejte, co Tomáš postavil", robot.id),
            listOf(message.fromId, message.toId, message.content, message.sharedPostId))
    }

    @Test fun anAttachedDocumentIsFetchedAndOpened() {
        open("ucitelka")
        waitFor("plan-vyletu.pdf")
        rule.onNodeWithText("plan-vyletu.pdf").performScrollTo().performClick()
        val app = shadowOf(rule.activity.application)
        // Waits until opening the document has started another activity.
        rule.waitUntil(15_000) { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        // The document opens with a view intent typed as PDF.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        val doc = server.server.posts.flatMap { it.documents }.single()
        // The file is written to the cache directory under its own name, byte for byte equal to
        // the stored file.
        assertArrayEquals(server.server.files.getValue(doc.url.removePrefix("/files/")).bytes, File(rule.activity.cacheDir, "plan-vyletu.pdf").readBytes())
    }
}

