/*
 * Exercises the moderation queue, the blocked-term list, allowed-site categories and the audit log
 * by driving each screen with its visible labels. Tests seed state straight into the server model
 * or through an API call, then check both the on-screen confirmation and what the server stored,
 * for example through blockedTermIn, a fresh moderation query or allowedSites.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Report

/** The safety screens (moderation, blocked terms, allowed sites, audit log) against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class SafetyScreensTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String, index: Int = 0) =
        rule.onAllNodes(hasSetTextAction() and hasText(label))[index]

    @Test fun aReportedPostShowsInTheQueueAndAFalseAlarmResolvesIt() {
        val s = server.server
        // The queue is emptied first so the seeded report is the only one, which the later
        // single() on resolved reports depends on.
        s.reports.clear()
        // The seeded report carries a reporter, a target type and id, a reason, the server's
        // current time, and an excerpt with its author, and the queue card shows those last two.
        s.reports += Report("r1", s.userByLogin("tomas")!!.id, "POST", "p9", "Je to o mně", s.now().toString(), excerpt = "Tomáš zase prohrál.", authorId = s.userByLogin("ema")!!.id)
        val api = server.clientOf("moderator")
        rule.setContent { ModerationScreen(api) }
        waitFor("Tomáš zase prohrál.")
        rule.onNodeWithText("Ema Dvořáková").assertExists()
        rule.onNodeWithText("Falešný poplach").performScrollTo().performClick()
        // With its only report resolved, the queue falls back to its all-clear text.
        waitFor("🛡️ Ve tvých skupinách je aktuálně vše v pořádku.")
        rule.onNodeWithText("Označeno jako falešný poplach.").assertExists()
        // Resolving as a false alarm files the report under RESOLVED with status FALSE_ALARM.
        assertEquals("FALSE_ALARM", runBlocking { api.moderation("RESOLVED") }.single().status)
        // Switches to the resolved list, where the entry shows the outcome followed by the
        // moderator's name.
        rule.onNodeWithText("Vyřešeno").performClick()
        waitFor("Falešný poplach · Marek Hlídal")
    }

    @Test fun aBlockedPhraseAddedRefusesAPostAndRemovingItAllowsItAgain() {
        rule.setContent { TermsScreen(server.clientOf("admin")) }
        waitFor("➕ Přidat")
        field("Slovo nebo fráze, stačí v 1. pádě").performTextInput("blbec")
        rule.onNodeWithText("Přidat").performClick()
        waitFor("„blbec“ je v seznamu a platí hned.")
        // The added term matches an upper-case variant with a doubled letter, so blockedTermIn
        // matches more loosely than a case-insensitive substring test, and it returns the stored
        // term.
        assertEquals("blbec", server.server.blockedTermIn("Ty jsi ale BLBEEC!"))
        field("Hledat").performScrollTo().performTextInput("blbec")
        // After the search narrows the list, the first Odebrat is the row's button. The confirming
        // Odebrat is then found only inside the dialog through hasAnyAncestor(isDialog()).
        rule.onAllNodesWithText("Odebrat")[0].performScrollTo().performClick()
        rule.onNode(hasText("Odebrat") and hasAnyAncestor(isDialog())).performClick()
        // Waits on the server side, up to 20 seconds, until the removal takes effect.
        rule.waitUntil(20_000) { server.server.blockedTermIn("Ty jsi ale BLBEEC!") == null }
        waitFor("„blbec“ byl odebrán.")
    }

    @Test fun aProposalApprovedBecomesActive() {
        runBlocking { server.clientOf("rodic").addTerm("trouba", "insult") }
        // A term added through this login's client does not block anything yet: it waits as a
        // proposal.
        assertNull(server.server.blockedTermIn("Ty jsi trouba."))
        rule.setContent { TermsScreen(server.clientOf("ucitelka")) }
        // The heading's count is the number of pending proposals, here the single one just made.
        waitFor("⏳ Návrhy rodičů ke schválení (1)")
        rule.onNodeWithText("Schválit").performScrollTo().performClick()
        waitFor("„trouba“ je schválený.")
        assertEquals("trouba", server.server.blockedTermIn("Ty jsi trouba."))
    }

    @Test fun aBuiltInTermSwitchedOffIsReportedSo() {
        rule.setContent { TermsScreen(server.clientOf("admin")) }
        waitFor("Zobrazit 7 výrazů")
        // The built-in list stays collapsed behind a button that shows how many terms it holds.
        rule.onNodeWithText("Zobrazit 7 výrazů").performScrollTo().performClick()
        rule.onNodeWithText("debil").performScrollTo().performClick()
        // Clicking a built-in term switches it off, and the row then shows the off marker.
        waitFor("debil (vypnuto)")
        rule.onNodeWithText("„debil“ je vypnutý.").assertExists()
        // A switched-off built-in no longer matches text that contains it.
        assertNull(server.server.blockedTermIn("Ty debile"))
    }

    @Test fun aSiteAddedToACategoryShowsUnderItsBandAndIsDeleted() {
        val api = server.clientOf("admin")
        rule.setContent { SitesScreen(api) }
        // The category starts with one site.
        waitFor("Hudba (1)")
        // Index 1 targets the second domain field and, below, the second Přidat button, which
        // belong to the category that is checked afterwards.
        field("Doména / odkaz", 1).performScrollTo().performTextInput("www.spotify.com")
        rule.onAllNodesWithText("Přidat")[1].performScrollTo().performClick()
        waitFor("Hudba (2)")
        rule.onNodeWithText("www.spotify.com je přidaný.").assertExists()
        val music = runBlocking { api.allowedSites() }.categories.single { it.name == "Hudba" }
        assertEquals(listOf("C", "D"), music.bands)
        assertEquals("spotify.com", music.sites.last().domain)
        // Index 2 is taken to be the new site's delete button in on-screen order.
        rule.onAllNodesWithText("Smazat")[2].performScrollTo().performClick()
        waitFor("spotify.com je odebraný.")
        assertTrue(runBlocking { api.allowedSites() }.categories.flatMap { it.sites }.none { it.domain == "spotify.com" })
    }

    @Test fun theAuditLogFindsAChangeByName() {
        val api = server.clientOf("admin")
        // The change is made through the API before the screen opens, so the log the screen loads
        // already contains it.
        runBlocking { api.addSiteCategory("Hry") }
        rule.setContent { AuditScreen(api) }
        // A lower-case query finds the capitalised name, so the search ignores case.
        field("Hledat jméno, třídu…").performTextInput("správcová")
        rule.onNodeWithText("Hledat").performClick()
        waitFor("Alena Správcová · přidal(a) kategorii povolených webů")
        rule.onNodeWithText("Hry").assertExists()
        field("Hledat jméno, třídu…").performTextInput("nikdo")
        rule.onNodeWithText("Hledat").performClick()
        // A query with no match shows the empty-list text.
        waitFor("Žádné záznamy.")
    }
}
