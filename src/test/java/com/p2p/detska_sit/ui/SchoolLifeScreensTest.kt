/*
 * Covers notes with reminders and sharing, the calendar's lesson exception that lifts a pupil's
 * lock, and announcements with a target audience and a required title. Each step is driven on
 * screen and then confirmed through the API of the acting login or the affected one. For the
 * calendar test the server's clock is replaced so that lessons are under way. Here the server rule
 * runs before the resources rule, and waits match substrings.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// tall enough that the rows' buttons (in sideways scrolling rows) are on screen: performScrollTo
// scrolls only the nearest scrolling parent
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SchoolLifeScreensTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val resources = ComposeResourcesRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view within its nearest scrolling parent before clicking it.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    @Test fun aNoteWithAReminderIsMarkedDoneSharedAndDeleted() {
        val api = server.clientOf("ucitelka")
        rule.setContent { NotesScreen(api) }
        waitFor("Zatím tu nemáš žádné poznámky.")
        rule.onNode(hasSetTextAction()).performTextInput("Opravit písemky")
        // Chooses the one-hour reminder preset before adding the note.
        tap(rule.onNodeWithText("Za hodinu"))
        tap(rule.onNodeWithText("Přidat"))
        waitFor("Poznámka je uložená.")
        // single() holds because the list was empty before this add.
        val note = runBlocking { api.notes() }.mine.single()
        assertEquals("Opravit písemky", note.text)
        // The stored remindAt must be close to one hour from now. The gap between now plus 3600 s
        // and the stored instant may be up to two minutes either way, which covers the time
        // between the click and this check.
        val late = Duration.between(Instant.now().plusSeconds(3600), Instant.parse(note.remindAt))
        assertTrue("reminder off by $late", late.abs() < Duration.ofMinutes(2))

        waitFor("Hotovo") // the list reloads after the message
        tap(rule.onNodeWithText("Hotovo"))
        waitFor("Vrátit jako nehotové")
        // Marking the note done shows the undo label and sets done on the server.
        assertTrue(runBlocking { api.notes() }.mine.single().done)

        tap(rule.onNodeWithText("Sdílet"))
        // The share dialog's person is picked and saved, and the note must then appear in the
        // other login's shared list.
        rule.onNodeWithText("Tomáš Dvořák").performClick()
        rule.onNodeWithText("Uložit").performClick()
        waitFor("Sdíleno s: Tomáš Dvořák")
        assertTrue("Opravit písemky" in runBlocking { server.clientOf("tomas").notes() }.shared.map { it.text })

        tap(rule.onNodeWithText("Smazat"))
        // Deleting the only note brings back the empty-list text.
        waitFor("Zatím tu nemáš žádné poznámky.")
        assertTrue(runBlocking { api.notes() }.mine.isEmpty())
    }

    @Test fun anEmptyNoteIsRefused() {
        val api = server.clientOf("tomas")
        rule.setContent { NotesScreen(api) }
        // This login already has one seeded note, which is shown before the attempt.
        waitFor("Přinést výkres na výtvarku")
        tap(rule.onNodeWithText("Přidat"))
        waitFor("Napiš text poznámky.")
        // The count stays at one, so the empty note was not stored.
        assertEquals(1, runBlocking { api.notes() }.mine.size)
    }

    @Test fun aTeacherAllowsTheWallDuringTheLessonAndTakesItBack() {
        // TemporalAdjusters.next gives the next Monday, never today, and 08:10 local time on that
        // day is used as the server's clock.
        val monday = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY))
        server.server.now = { monday.atTime(8, 10).atZone(ZoneId.systemDefault()).toInstant() }
        val pupil = server.clientOf("tomas")
        // At that moment the pupil's restriction is locked.
        assertTrue(runBlocking { pupil.me() }.restriction.locked)
        val api = server.clientOf("ucitelka")
        rule.setContent { CalendarScreen(api) }
        waitFor("Dějepis")
        // Two lessons are marked as running at that time.
        assertEquals(2, rule.onAllNodesWithText("TEĎ").fetchSemanticsNodes().size)

        // Monday's lessons in order: 2.A Čeština, 8.B Dějepis (both now), 2.A Matematika
        tap(rule.onAllNodesWithText("Povolit zeď a zprávy (výjimka)")[1])
        waitFor("Během hodiny Dějepis zůstane zeď a zprávy zapnuté.")
        // The exception unlocks the pupil at once.
        assertFalse(runBlocking { pupil.me() }.restriction.locked)

        waitFor("Zrušit výjimku")
        tap(rule.onNodeWithText("Zrušit výjimku"))
        waitFor("Během hodiny Dějepis se zeď a zprávy zase vypnou.")
        // Cancelling the exception locks the pupil again.
        assertTrue(runBlocking { pupil.me() }.restriction.locked)
    }

    @Test fun anAnnouncementIsPublishedToATargetAndDeleted() {
        val api = server.clientOf("ucitelka")
        val pupil = server.clientOf("tomas")
        rule.setContent { AnnouncementsScreen(api) }
        waitFor("Výlet do ZOO")
        // The audience chip is chosen before the fields are filled, and its label is what gets
        // stored as audience.
        tap(rule.onNodeWithText("Robotika"))
        rule.onNode(hasSetTextAction() and hasText("Nadpis")).performTextInput("Soutěž robotů")
        rule.onNode(hasSetTextAction() and hasText("Text oznámení")).performTextInput("V sobotu soutěžíme.")
        tap(rule.onNodeWithText("Zveřejnit"))
        waitFor("Oznámení je zveřejněné.")
        waitFor("V sobotu soutěžíme.")
        // The pupil's client sees the new announcement, with the chosen audience.
        assertEquals("Robotika", runBlocking { pupil.announcements() }.items.single { it.title == "Soutěž robotů" }.audience)

        // the newest comes first
        tap(rule.onAllNodesWithText("Smazat")[0])
        waitFor("Oznámení bylo smazáno.")
        // After deletion the pupil no longer sees it.
        assertTrue(runBlocking { pupil.announcements() }.items.none { it.title == "Soutěž robotů" })
    }

    @Test fun anAnnouncementWithoutATitleIsRefused() {
        // This login's seeded list holds two announcements.
        val api = server.clientOf("reditel")
        rule.setContent { AnnouncementsScreen(api) }
        waitFor("Ředitelské volno")
        rule.onNode(hasSetTextAction() and hasText("Text oznámení")).performTextInput("Bez nadpisu")
        tap(rule.onNodeWithText("Zveřejnit"))
        waitFor("Oznámení musí mít nadpis.")
        // Still two, so the untitled one was not stored.
        assertEquals(2, runBlocking { api.announcements() }.items.size)
    }
}
