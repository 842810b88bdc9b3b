/*
 * Tests the friends screen for the child account tomas: looking up friends by code, approving a
 * request, opening a chat, and renewing the account's own code. lookUp renders FriendsScreen,
 * types a code into the only text field and submits it. waitFor waits for an exact text and
 * returns that node so the test can keep acting on it. Some tests seed server state directly
 * before rendering, either by adding a friendship or by overriding a stored friend code.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Friendship
import server.friendCodes
import server.friendships

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits up to 15 seconds for an exact match, then returns onNodeWithText, which fails on any
     * later action if more than one node has that text.
     */
    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text)
    }

    private fun lookUp(code: String) {
        val api = server.clientOf("tomas")
        rule.setContent { FriendsScreen(api) {} }
        waitFor("Najít kamaráda")
        // onNode fails unless the screen holds exactly one editable field.
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Najít kamaráda").performScrollTo().performClick()
    }

    @Test fun aFriendFoundByCodeIsAskedAndBothListTheFriendshipOnceApproved() {
        lookUp("klar-a735")
        waitFor("Klára Malá")
        waitFor("Požádat o přátelství").performScrollTo().performClick()
        waitFor("Čeká na souhlas tvého rodiče").performScrollTo()
        // the parents and the friend approve, each in turn
        for (login in listOf("rodic", "klara", "jitka")) runBlocking {
            val api = server.clientOf(login)
            val f = api.friends()
            // Each of the three accounts must have exactly one pending item across approvals and
            // incoming; single throws if there are none or several.
            api.decideFriendship((f.approvals + f.incoming).single().id, "approve")
        }
        assertEquals(listOf("Klára Malá"), runBlocking { server.clientOf("tomas").friends() }.friends.map { it.friend.name })
        assertEquals(listOf("Tomáš Dvořák"), runBlocking { server.clientOf("klara").friends() }.friends.map { it.friend.name })
    }

    @Test fun writeOpensTheConversationWithTheFriend() {
        val (tomas, klara) = listOf("tomas", "klara").map { server.server.userByLogin(it)!! }
        // Seeded already ACTIVE with step null, so the friendship exists without any approvals
        // being run.
        server.server.friendships += Friendship("fr1", tomas.id, klara.id).apply { status = "ACTIVE"; step = null }
        val api = server.clientOf("tomas")
        rule.setContent {
            var writing by remember { mutableStateOf(false) }
            // The write callback stores the friend as the pending message peer and flips the flag,
            // so MessagesScreen opens on that conversation.
            if (writing) MessagesScreen(api) else FriendsScreen(api) { setPendingMessagePeer(it); writing = true }
        }
        waitFor("Napsat").performScrollTo().performClick()
        waitFor("Napiš první zprávu.")
        rule.onNodeWithText("Klára Malá").assertExists()
    }

    /**
     * The stored code uses hyphens and upper case; the whole typed string must still find it.
     */
    @Test fun aCodeWrittenLikeThePlaceholderIsLookedUpWhole() {
        server.server.friendCodes[server.server.userByLogin("klara")!!.id] = "DST-4Q7H-8P2M"
        lookUp("DST-4Q7H-8P2M")
        waitFor("Klára Malá")
    }

    @Test fun aWrongCodeShowsTheServersError() {
        lookUp("ZZZZ-9999")
        waitFor("Kamaráda s tímto kódem jsme nenašli. Zkontroluj ho.").performScrollTo()
    }

    @Test fun theFriendCodeChangesWhenRenewed() {
        val api = server.clientOf("tomas")
        rule.setContent { FriendsScreen(api) {} }
        waitFor("TOMA-S482")
        // The first click brings up a second control whose exact text is Vytvořit nový; exact
        // matching in waitFor tells it apart from the longer label clicked here.
        rule.onNodeWithText("Vytvořit nový kód").performScrollTo().performClick()
        waitFor("Vytvořit nový").performClick()
        val tomas = server.server.userByLogin("tomas")!!
        // Waits on server state until the stored code differs from the old one, then expects the
        // screen to show the new code.
        rule.waitUntil(15_000) { server.server.friendCodes[tomas.id] != "TOMA-S482" }
        assertNotEquals("TOMA-S482", server.server.friendCodes[tomas.id])
        waitFor(server.server.friendCodes.getValue(tomas.id))
    }
}
