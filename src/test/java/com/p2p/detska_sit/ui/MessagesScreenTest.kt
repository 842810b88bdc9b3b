/*
 * Drives MessagesScreen under Robolectric against the in-process server that ServerRule exposes,
 * with each login reaching it through its own client from clientOf. Each test opens a conversation
 * row, acts only through the UI, and then checks the result on the server side, either directly or
 * through another login's client. Every wait is keyed on visible text, so an assertion runs only
 * after the screen has rendered the server's reply.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.chats
import server.messageReports

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Polls for up to 15 seconds until some node's text contains the string, then returns a
        // single-node interaction; that interaction fails when it is used if more than one node
        // matches.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text, substring = true)
    }

    private fun open(login: String, row: String) {
        val api = server.clientOf(login)
        rule.setContent { MessagesScreen(api) }
        // The row is clicked only after the conversation list has loaded it.
        waitFor(row).performClick()
    }

    private fun send(text: String) {
        // hasSetTextAction matches any editable field and onNode demands exactly one match, so
        // this relies on the thread showing a single input.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Odeslat").performClick()
        // Seeing the typed text in the thread confirms the send before the caller reads the
        // server.
        waitFor(text)
    }

    @Test fun aMessageShowsInTheThreadAndInTheRecipientsThread() {
        open("tomas", "Jana Nováková")
        waitFor("Nezapomeň na úkol z matematiky.")
        send("Úkol posílám zítra.")
        val teacher = server.clientOf("ucitelka")
        val tomas = server.server.userByLogin("tomas")!!
        // Reads the thread from the recipient's side. The last message must be the one just sent,
        // with mine false, because mine is judged from the reader's point of view.
        val last = runBlocking { teacher.thread(tomas.id) }.messages.last()
        assertEquals("Úkol posílám zítra." to false, last.content to last.mine)
    }

    @Test fun anEmptyMessageIsNotSent() {
        open("tomas", "Jana Nováková")
        waitFor("Nezapomeň na úkol z matematiky.")
        val before = server.server.chats.size
        // Text made only of spaces must leave the send button disabled, so the chat count taken
        // just before stays the same.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Odeslat").assertIsNotEnabled()
        assertEquals(before, server.server.chats.size)
    }

    @Test fun aReportedMessageReachesTheServer() {
        open("tomas", "Jana Nováková")
        waitFor("  🚩 Nahlásit").performClick()
        waitFor("Nahlásit zprávu?")
        rule.onNodeWithText("Nahlásit").performClick()
        waitFor("Děkujeme. Zprávu teď zkontroluje dospělý.")
        // single() also asserts that exactly one report exists after one confirmation.
        val report = server.server.messageReports.single()
        assertEquals("Nezapomeň na úkol z matematiky.", server.server.chats.getValue(report.messageId).content)
    }

    @Test fun theFamilyThreadTakesAMessage() {
        open("rodic", "Rodina (3)")
        waitFor("Jasně, přijdu včas.")
        send("Kdo vynese koš?")
        // The family thread is read back through another member's client, and the sender name ties
        // the stored message to the login that typed it.
        val family = runBlocking { server.clientOf("tomas").familyThread() }
        assertTrue(family.messages.any { it.content == "Kdo vynese koš?" && it.sender?.name == "Martin Dvořák" })
    }
}
