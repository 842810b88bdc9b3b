/*
 * Exercises the CMS page menu, page view, page manager and block editor against the in-test
 * server, plus the HTML parser the editor uses. Some tests switch between screens with local
 * Compose state held inside setContent; others render a single screen and compare it with the
 * server's cmsPages and files. The editing test fakes the image picker through Robolectric's
 * content resolver and activity shadows. It then checks that the saved HTML survives a round trip
 * through toEditBlocks and editBlocksToHtml. Access to drafts is checked with direct API calls
 * from pupil and teacher clients.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.api.ApiException
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.cmsPages

@RunWith(RobolectricTestRunner::class)
class CmsScreensTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Looks up a seeded page's id by its title; first throws NoSuchElementException if no page has
     * that title.
     */
    private fun pageId(title: String) = server.server.cmsPages.first { it.title == title }.id

    @Test fun theMenuListsTheSeededPagesAndOneOpensWithItsText() {
        val api = server.clientOf("rodic")
        rule.setContent {
            // While the state is null the menu is shown; the menu callback stores the chosen id,
            // which swaps in PageScreen, so clicking a link is what opens a page.
            var open by remember { mutableStateOf<String?>(null) }
            val id = open
            if (id == null) PagesScreen(api) { open = it } else PageScreen(api, id)
        }
        waitFor("Třída 2.A")
        // Scrolls the scrollable menu to this title before the other entries are checked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Jak být v síti v bezpečí"))
        listOf("ZŠ Lipová", "Školní jídelna").forEach { rule.onNodeWithText(it).assertExists() }
        // the class's draft is not in the menu
        assertTrue(rule.onAllNodesWithText("Výlet do ZOO").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("O škole").performClick()
        waitFor("Jsme malá škola v Brně.")
        rule.onNodeWithText("Vítejte na ZŠ Lipová").assertExists()
        rule.onNodeWithText("Družina je otevřená do 17:00.").assertExists()
    }

    @Test fun aPageCreatedInAScopeShowsInTheListAndCanBeDeleted() {
        val api = server.clientOf("ucitelka")
        // Kept outside composition so the test thread can wait on it; the manager's callback sets
        // it together with the local editing state.
        var edited: String? = null
        rule.setContent {
            var editing by remember { mutableStateOf<String?>(null) }
            if (editing == null) CmsManagerScreen(api, "Stránky třídy", listOf("GROUP"), { edited = it; editing = it })
            else Button(onClick = { editing = null }) { Text("zpět") }
        }
        waitFor("Třída 2.A")
        rule.onNode(hasSetTextAction() and hasText("Název nové stránky")).performTextInput("Exkurze do lesa")
        rule.onNodeWithText("Nová stránka").performClick()
        // The new page's id arrives through the callback, and the server record with that id must
        // have scope GROUP, owner g1, the slug exkurze-do-lesa made from the title, visibility
        // MEMBERS, and published false.
        rule.waitUntil(5000) { edited != null }
        val page = server.server.cmsPages.first { it.id == edited }
        assertEquals(listOf("GROUP", "g1", "Exkurze do lesa", "exkurze-do-lesa", "MEMBERS"), listOf(page.scope, page.ownerId, page.title, page.slug, page.visibility))
        assertFalse(page.published)
        rule.onNodeWithText("zpět").performClick()
        waitFor("/exkurze-do-lesa")
        rule.onNodeWithText("Exkurze do lesa").assertExists()
        // Clicks the last Smazat, then reads the Smazat nodes again and clicks the last one once
        // more, because the first click can change how many such nodes exist.
        val deletes = rule.onAllNodesWithText("Smazat")
        deletes[deletes.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        rule.onAllNodesWithText("Smazat").fetchSemanticsNodes().size.let { n -> rule.onAllNodesWithText("Smazat")[n - 1].performClick() }
        waitFor("Stránka smazána")
        assertTrue(server.server.cmsPages.none { it.id == edited })
        assertTrue(rule.onAllNodesWithText("Exkurze do lesa").fetchSemanticsNodes().isEmpty())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun aPageEditedWithAHeadingABoldWordAndAnImageReadsBackTheSame() {
        val api = server.clientOf("ucitelka")
        val id = pageId("Třída 2.A")
        rule.setContent { CmsEditScreen(api, id, {}, {}) }
        waitFor("Nastavení stránky")
        // bold: select the first word of the paragraph and press B
        val paragraph = rule.onAllNodes(hasSetTextAction())[1]
        // The field at index 1 among the editable fields is the paragraph; the expected HTML below
        // shows that its first two characters end up bold.
        paragraph.performClick()
        // TextRange(0, 2) selects the first two characters, which the expected HTML shows wrapped
        // in a strong tag.
        paragraph.performTextInputSelection(TextRange(0, 2))
        rule.onNodeWithText("B").performClick()
        // a heading at the end
        rule.onNodeWithText("Heading2").performScrollTo().performClick()
        // After the heading block is added, the third editable field is the new heading that
        // receives the text.
        rule.onAllNodes(hasSetTextAction())[2].performScrollTo().performTextInput("Naše pravidla")
        // an image from the picker
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        val uri = Uri.parse("content://test/obrazek.png")
        // Registers the byte array as the content behind this URI, so reading the picked image
        // returns exactly these bytes, which are compared with the stored file later.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        rule.onNodeWithText("Image").performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        // Takes the intent that the Image button launched and answers it with RESULT_OK and the
        // test URI, as a real picker would.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Popis obrázku (alt)")
        rule.onNodeWithText("Uložit").performScrollTo().performClick()
        // On a timeout the semantics tree is printed before the error is rethrown, to show what
        // the screen held instead.
        runCatching { waitFor("Stránka uložena") }.onFailure { println(rule.onRoot().printToString()); throw it }

        val content = server.server.cmsPages.first { it.id == id }.content
        // The stored file name is not known in advance, so it is taken from the saved src, where
        // the regex stops at the closing quote, and spliced into the expected HTML.
        val file = Regex("/files/([^\"]+)").find(content)!!.groupValues[1]
        assertEquals("<p><strong>Na</strong> stránce třídy 2.A najdete novinky a fotky z výletů.</p>" +
            "<h2>Naše pravidla</h2><img src=\"/files/$file\" alt=\"\">", content)
        // getValue throws if no file under that name was stored, and the bytes must match the
        // picked ones exactly.
        assertArrayEquals(png, server.server.files.getValue(file).bytes)
        // read back: the page shows the same, and the editor's blocks give the same HTML again
        assertEquals(content, runBlocking { api.cmsView(id) }.content)
        // Parsing the saved HTML into edit blocks and turning them back into HTML must give the
        // identical string.
        assertEquals(content, editBlocksToHtml(toEditBlocks(content)))
    }

    /**
     * A nested list sits between an item's text and the next item; the parser must flatten it into
     * one ListBlock with true as its first argument and three single-run items, in document order.
     */
    @Test fun aListInsideAnItemKeepsTheItemsTextAheadOfItsOwnItems() {
        val html = "<ol><li><p>Vyučování začíná v 8:00.</p><ul><li>Zvoní v 7:55.</li></ul></li><li>Družina</li></ol>"
        val items = listOf("Vyučování začíná v 8:00.", "Zvoní v 7:55.", "Družina").map { listOf(InlineRun(it)) }
        assertEquals(listOf(ContentBlock.ListBlock(true, items)), parseHtml(html))
    }

    /**
     * A pupil gets the refusal text and no menu link for a draft. After the teacher saves it with
     * published set to true, that pupil can read it, while tomas still gets 403.
     */
    @Test fun anUnpublishedPageIsHiddenFromAPupil() {
        val ema = server.clientOf("ema")
        val draft = pageId("Výlet do ZOO")
        rule.setContent { PageScreen(ema, draft) }
        waitFor("Tuto stránku nemůžeš zobrazit.")
        assertTrue(runBlocking { ema.cmsMenu() }.flatMap { it.links }.none { it.id == draft })
        // its editor sees it as a draft; once published the pupil reads it too
        val teacher = server.clientOf("ucitelka")
        assertFalse(runBlocking { teacher.cmsView(draft) }.published)
        runBlocking { teacher.cmsSave(draft, kotlinx.serialization.json.buildJsonObject { put("published", kotlinx.serialization.json.JsonPrimitive(true)) }) }
        assertEquals("Výlet do ZOO", runBlocking { ema.cmsView(draft) }.title)
        // The AssertionError is thrown only if the call succeeds; an ApiException with any status
        // other than 403 fails the assertEquals inside the catch.
        try { runBlocking { server.clientOf("tomas").cmsView(draft) }; throw AssertionError("a pupil outside the class read it") }
        catch (e: ApiException) { assertEquals(403, e.status) }
    }
}
