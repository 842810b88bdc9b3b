/*
 * Checks the administration rules through ApiClient calls against the StubServer, reading its
 * groups, users, schools and parent links directly to see each effect. It covers the school import
 * as preview and as applied, what a school admin is refused, the audit entries that each change
 * writes, the moderation counter and the sample import file the server serves.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The replacement server's administration rules and the school import. */
class AdminServerTest {
    @get:Rule val rule = ServerRule()

    /**
     * Returns the status of the ApiException the block throws; if none is thrown, the null cast
     * fails the test.
     */
    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    @Test fun anAppliedImportGivesAccountsThatLogInAndLinksParents() = runBlocking {
        val admin = rule.clientOf("reditel")
        // One class section holding a teacher, a pupil and a parent tied to that pupil by name.
        val text = "[TŘÍDA 5.A]\nučitel; Jana; Nováková\nžák; Petr; Malý; 5\nrodič; Eva; Malá; Petr Malý"
        // apply = false only previews: the result is ok but not applied, and no group is created.
        val preview = admin.schoolImport(text, "s1", apply = false)
        assertTrue(preview.ok && !preview.applied)
        assertEquals(ImportCounts(0, 1), preview.stats.teachers)
        assertTrue(rule.server.groups.none { it.name == "5.A" })
        val done = admin.schoolImport(text, "s1", apply = true)
        assertTrue(done.applied)
        // Credentials come back pupil first, then parent; the pupil's password must be set for the
        // login below.
        assertEquals(listOf("Petr Malý", "Eva Malá"), done.credentials.map { it.name })
        val pupil = done.credentials.first()
        assertTrue(ApiClient { null }.login(pupil.username, pupil.password!!).isNotEmpty())
        val group = rule.server.groups.single { it.name == "5.A" }
        // The new group holds both a LEADER and a MEMBER role.
        assertEquals(setOf("LEADER", "MEMBER"), group.members.values.toSet())
        // Exactly one link must pair the new parent with the new pupil, found by their names.
        assertEquals(1, rule.server.parentLinks.count { (p, c) -> rule.server.user(p).name == "Eva Malá" && rule.server.user(c).name == "Petr Malý" })
    }

    @Test fun aSchoolAdminActsOnlyWithinTheirSchool() {
        val principal = rule.clientOf("reditel")
        // Each call lies outside one school or above the school admin's role, so each is refused
        // with 403.
        assertEquals(403, status { principal.createSchool("ZŠ Jiná", "Praha") })
        assertEquals(403, status { principal.systemInfo() })
        assertEquals(403, status { principal.removeSchoolMember("s1", "u2") })
        assertEquals(403, status { principal.createUser("boss", "B", "Oss", "", "ADMIN", "heslo12345", "s1") })
        assertEquals(403, status { rule.clientOf("rodic").adminOverview() })
        // This six-character password fails with 400 even for an allowed role, unlike the
        // ten-character one above.
        assertEquals(400, status { principal.createUser("x", "X", "Y", "", "TEACHER", "kratke", "s1") })
    }

    @Test fun accountsLinksMembershipsAndPasswordsGoToTheSchoolsChangeLog() = runBlocking {
        val principal = rule.clientOf("reditel")
        principal.createUser("novak", "Jan", "Novák", "", "PARENT", "heslo12345", "s1")
        val novak = rule.server.userByLogin("novak")!!
        principal.linkParent(novak.id, "u5")
        principal.addMember("g1", novak.id, "MEMBER")
        principal.addSchoolMember("s1", "u3", "ADMIN")
        principal.setChildPassword("u5", "noveheslo1")
        // Entries come newest first, the reverse order of the five calls above.
        assertEquals(
            listOf("nastavil(a) heslo", "přidal(a) správce školy", "přidal(a) do skupiny 2.A", "propojil(a) rodiče s dítětem", "založil(a) účet"),
            principal.audit("", "s1").map { it.action },
        )
        val other = rule.server.schools.single { it.name == "ZŠ Na Kopci" }
        // The other school's log stays empty even for the system admin, so each entry belongs to
        // one school.
        assertTrue(rule.clientOf("admin").audit("", other.id).isEmpty())
    }

    @Test fun theSystemOverviewCountsTheReportsWaitingForModeration() = runBlocking {
        val admin = rule.clientOf("admin")
        val moderator = rule.clientOf("moderator")
        // Both PENDING and ESCALATED reports count as waiting; first() below needs at least one of
        // them.
        val waiting = moderator.moderation("PENDING") + moderator.moderation("ESCALATED")
        assertEquals(waiting.size, admin.systemInfo().pendingModeration)
        // Deciding one report as a false alarm takes it out of the count.
        moderator.moderate(waiting.first().id, "false_alarm", "")
        assertEquals(waiting.size - 1, admin.systemInfo().pendingModeration)
    }

    @Test fun theImportSampleThatTheServerOffersPassesTheCheck() = runBlocking {
        // The sample is fetched over plain HTTP from the server's base URL, then previewed with no
        // school id.
        val sample = URL(rule.server.baseUrl + "/vzor-import-skoly.txt").readText()
        assertTrue(rule.clientOf("admin").schoolImport(sample, null, apply = false).ok)
    }
}
