/*
 * Checks the safety rules. blockedTermIn is the server's word filter and returns the matched
 * listed term or null. The file also covers the term list with its request-and-approve steps, the
 * moderation queue, the allowed-site categories with their bands, and which logins see the audit
 * log. Calls run through per-login clients, and failure keeps the whole ApiException so a test can
 * read its status.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The rules behind the safety screens: the word filter, who may do what, and the moderation steps. */
class SafetyTest {
    @get:Rule val rule = ServerRule()

    /**
     * A block that succeeds leaves null and the cast then fails, so each use also asserts that the
     * call is refused.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun theFilterKnowsFormsAndSpellingsAndSkipsExceptionsAndNonBlockingCategories() {
        val s = rule.server
        // Digits in place of letters, capitals without diacritics and inflected endings all map
        // back to the listed form, which is what blockedTermIn returns.
        assertEquals("debil", s.blockedTermIn("Ty jsi ale d3b1l!"))
        assertEquals("kretén", s.blockedTermIn("KRETENE jeden"))
        assertEquals("šprt", s.blockedTermIn("Ty šprte"))
        // Each of these sentences returns null. Per the test name, the filter skips exceptions and
        // categories that do not block.
        assertNull(s.blockedTermIn("Musím se šprtat se zeměpisem."))
        assertNull(s.blockedTermIn("Zabiju tě, jestli to prozradíš."))
        assertNull(s.blockedTermIn("Dobrý den, pane učiteli."))
    }

    @Test fun onlyTheAdminRemovesATermOthersSendARequest() = runBlocking {
        val term = rule.clientOf("ucitelka").terms().approved.single { it.phrase == "šprt" }
        // For a teacher the delete only files a request and returns its confirmation text. The
        // term keeps blocking until the admin approves the request from the pending list.
        assertEquals("Žádost o vypnutí „šprt“ je odeslaná administrátorovi.", rule.clientOf("ucitelka").deleteTerm(term.id))
        assertEquals("šprt", rule.server.blockedTermIn("šprte"))
        val admin = rule.clientOf("admin")
        assertEquals(listOf("šprt"), admin.terms().pending.map { it.phrase })
        admin.decideTerm(term.id, approve = true)
        assertNull(rule.server.blockedTermIn("šprte"))
    }

    @Test fun addingRefusesRepeatsStudentsAndExceptionsWaitForTheAdmin() = runBlocking {
        val teacher = rule.clientOf("ucitelka")
        // An inflected form of a term already listed counts as a repeat and is refused with 400.
        assertEquals(400, failure { teacher.addTerm("debilové", "insult") }.status)
        assertEquals(403, failure { rule.clientOf("tomas").terms() }.status)
        teacher.addTerm("vyžírka", "insult", exception = true)
        // An exception term added by a teacher waits as PENDING, and the same teacher may not
        // approve it.
        assertEquals("PENDING", teacher.terms().mine.single().status)
        assertEquals(403, failure { teacher.decideTerm(teacher.terms().mine.single().id, approve = true) }.status)
    }

    @Test fun moderationStepsAndWhoMayTakeThem() = runBlocking {
        val mod = rule.clientOf("moderator")
        assertEquals(403, failure { rule.clientOf("rodic").moderation("PENDING") }.status)
        // Sorting by createdAt fixes the order of the three pending items so they can be
        // destructured by position.
        val (message, filter, image) = mod.moderation("PENDING").sortedBy { it.createdAt }
        assertEquals(listOf("REPORT", "FILTER", "IMAGE"), listOf(message.type, filter.type, image.type))
        // remove with an empty note is refused. escalate with a note moves the item to ESCALATED
        // with that note, and a second escalate with an empty note is refused too.
        assertEquals(400, failure { mod.moderate(filter.id, "remove", "") }.status)
        mod.moderate(filter.id, "escalate", "Rvačka po škole")
        assertEquals(400, failure { mod.moderate(filter.id, "escalate", "") }.status)
        assertEquals("Rvačka po škole", mod.moderation("ESCALATED").single().note)
        // delete_image resolves the item with its imageUrl cleared, and fetching the old file URL
        // fails.
        mod.moderate(image.id, "delete_image", "")
        assertNull(mod.moderation("RESOLVED").single().imageUrl)
        assertTrue(runCatching { mod.fileBytes(image.imageUrl!!) }.isFailure)
    }

    @Test fun sitesAreEditedByTheAdminWithinTheBands() = runBlocking {
        val admin = rule.clientOf("admin")
        val music = admin.allowedSites().categories.single { it.name == "Hudba" }
        assertEquals(403, failure { rule.clientOf("reditel").addSite(music.id, "spotify.com", "") }.status)
        // Bands B with E are refused, as is a site address without a dot. D with B is saved and
        // reads back sorted as B, D.
        assertEquals(400, failure { admin.setCategoryBands(music.id, listOf("B", "E")) }.status)
        assertEquals(400, failure { admin.addSite(music.id, "nic", "") }.status)
        admin.setCategoryBands(music.id, listOf("D", "B"))
        assertEquals(listOf("B", "D"), admin.allowedSites().categories.single { it.name == "Hudba" }.bands)
    }

    @Test fun theAuditLogShowsASchoolItsOwnChanges() = runBlocking {
        rule.clientOf("admin").addSiteCategory("Hry")
        rule.clientOf("ucitelka").addTerm("trouba", "insult")
        val principal = rule.clientOf("reditel")
        // The principal's log holds only the teacher's term change, not the admin's new category,
        // while the admin sees both entries.
        assertEquals(listOf("Jana Nováková"), principal.audit("", null).map { it.actor })
        assertEquals(2, rule.clientOf("admin").audit("", null).size)
        assertEquals(403, failure { rule.clientOf("rodic").audit("", null) }.status)
    }
}
