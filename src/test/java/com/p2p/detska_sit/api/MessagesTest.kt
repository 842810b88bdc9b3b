/*
 * Checks the server's messaging rules through per-login clients: who may send to whom, how a
 * shared post arrives, which messages may be reported, and the order in which a friend request is
 * approved. Users are looked up by login straight in the server. status turns a refused call into
 * its HTTP status.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import server.chats
import server.messageReports

class MessagesTest {
    @get:Rule val rule = ServerRule()

    /**
     * A call that succeeds leaves null here, and the cast then fails the test.
     */
    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    /**
     * !! fails the test at once if the seed has no user with this login.
     */
    private fun id(login: String) = rule.server.userByLogin(login)!!.id

    @Test fun whoMayWriteFollowsAgeGroupsAndFriendships() = runBlocking {
        val ema = rule.clientOf("ema")
        assertFalse(ema.messages().enabled)
        // ema has messaging switched off, so even a message to a teacher is refused. A blank text
        // from tomas is refused with 400, while writing to klara, who is not in his contacts, gets
        // 403.
        assertEquals(403, status { ema.sendMessage(id("ucitelka"), "Ahoj") })
        val tomas = rule.clientOf("tomas")
        assertFalse(tomas.messages().contacts.any { it.id == id("klara") })
        assertEquals(403, status { tomas.sendMessage(id("klara"), "Ahoj") })
        assertEquals(400, status { tomas.sendMessage(id("ucitelka"), "  ") })
    }

    @Test fun aSharedPostTravelsWithoutANote() = runBlocking {
        // The share goes through with an empty note, and the newest entry in the server's chats
        // carries the post's id.
        rule.clientOf("rodic").sharePost(id("ucitelka"), "p1", "")
        assertEquals("p1", rule.server.chats.values.last().sharedPostId)
        val shared = rule.clientOf("ucitelka").thread(id("rodic")).messages.last().sharedPost!!
        // The recipient gets the shared post on the thread's last message, marked as not
        // available.
        assertFalse(shared.available)
    }

    @Test fun reportsAreOfOthersMessagesOnly() = runBlocking {
        val tomas = rule.clientOf("tomas")
        val family = tomas.familyThread().messages
        // Reporting one's own family message is refused with 400, while another member's goes
        // through and is stored with its family flag set.
        assertEquals(400, status { tomas.reportFamilyMessage(family.first { it.mine }.id) })
        tomas.reportFamilyMessage(family.first { !it.mine }.id)
        val own = rule.clientOf("rodic").thread(id("ucitelka")).messages.single()
        // A message from a thread tomas is not part of gives 404 rather than 403.
        assertEquals(404, status { tomas.reportMessage(own.id) })
        assertTrue(rule.server.messageReports.single().family)
    }

    @Test fun eachStepOfAFriendshipIsApprovedInTurn() = runBlocking {
        val tomas = rule.clientOf("tomas")
        // Looking up the caller's own code is refused with 400.
        assertEquals(400, status { tomas.lookupFriend("TOMA-S482") })
        tomas.requestFriend("KLAR-A735")
        val klara = rule.clientOf("klara")
        // klara may not approve while the request is still waiting. The parent then declines it
        // from the approvals list, after which tomas has nothing waiting.
        assertEquals(403, status { klara.decideFriendship(tomas.friends().waiting.single().id, "approve") })
        assertEquals("WAITING", tomas.lookupFriend("KLARA735").already)
        rule.clientOf("rodic").let { it.decideFriendship(it.friends().approvals.single().id, "decline") }
        assertTrue(tomas.friends().waiting.isEmpty())
    }
}
