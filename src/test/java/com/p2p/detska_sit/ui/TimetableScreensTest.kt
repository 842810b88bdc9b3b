/*
 * Covers the group list and the timetable editor: lessons are added, edited and deleted, bell
 * times are saved, and a text import is checked before it is applied. Lessons live in the server's
 * lessons list as LessonRecord rows with a group id, day and period. lessonsOf filters them by
 * group so tests can compare subjects or day/period pairs directly.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.LessonRecord

@RunWith(RobolectricTestRunner::class)
class TimetableScreensTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * substring is passed positionally as the second argument of onAllNodesWithText.
     */
    private fun see(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun lessonsOf(groupId: String) = server.server.lessons.filter { it.groupId == groupId }

    @Test fun myGroupsListTheirMembersAndLessons() {
        // Seeds an extra lesson in group g3 so that its subject shows in the group list.
        server.server.lessons += LessonRecord("x1", "g3", 5, 4, "Zeměpis", null, null)
        val api = server.clientOf("tomas")
        rule.setContent { GroupsScreen(api, "u6") }
        see("8.B")
        see("Zeměpis")
        see("Dějepis")
        see("Jana Nováková · 21")
        // The current user, passed in as u6, is marked as "(ty)" in two places.
        assertEquals(2, rule.onAllNodesWithText("Tomáš Dvořák (ty)").fetchSemanticsNodes().size)
        see("Jana Nováková 👑")
    }

    @Test fun aLessonIsAddedChangedAndDeleted() {
        val api = server.clientOf("ucitelka")
        rule.setContent { TimetableEditScreen(api) }
        see("1. hod · 08:00–08:45  Čeština")
        // the day chips scroll sideways inside the scrolling screen: the chip is clicked by its action
        rule.onNodeWithText("St").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Předmět (např. Matematika)").performScrollTo().performTextInput("Hudebka")
        tap("Přidat")
        see("1. hod · 08:00–08:45  Hudebka")
        // Wednesday is stored as day 3, and the new lesson took period 1.
        assertEquals(listOf(3 to 1), lessonsOf("g1").filter { it.subject == "Hudebka" }.map { it.day to it.period })

        // Index 3 is taken to be the new lesson's edit button in list order.
        rule.onAllNodesWithText("✏️ Upravit")[3].performScrollTo().performClick()
        see("Upravit hodinu")
        rule.onAllNodesWithText("Předmět (např. Matematika)")[0].performScrollTo().performTextReplacement("Hudební výchova")
        tap("Uložit")
        see("1. hod · 08:00–08:45  Hudební výchova")
        assertEquals(1, lessonsOf("g1").count { it.subject == "Hudební výchova" })

        rule.onAllNodesWithText("🗑️")[3].performScrollTo().performClick()
        see("Smazáno: Hudební výchova.")
        // After deletion the group is back to its four lessons.
        assertEquals(4, lessonsOf("g1").size)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1. hod · 08:00–08:45  Hudební výchova").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun bellsSavedComeBack() {
        val api = server.clientOf("reditel")
        rule.setContent { TimetableEditScreen(api) }
        see("🔔 Časy zvonění – ZŠ Lipová")
        // The field that holds 08:00 is the first period's start time.
        rule.onNode(hasSetTextAction() and hasText("08:00")).performScrollTo().performTextReplacement("08:05")
        tap("Uložit zvonění")
        see("Časy zvonění jsou uložené.")
        // The bells for school s1 are indexed by period number: entry 1 is the first period's
        // start and end pair.
        assertEquals(listOf("08:05", "08:45"), server.server.bells.getValue("s1")[1])
        assertEquals(listOf("08:05", "08:45"), runBlocking { api.timetableOverview() }.schools.single().bells[1])
        see("1. hodina (08:05–08:45)")
    }

    @Test fun anImportIsCheckedThenApplied() {
        val api = server.clientOf("ucitelka")
        rule.setContent { TimetableEditScreen(api) }
        see("📥 Import rozvrhu")
        val before = server.server.lessons.toList()
        val field = rule.onNodeWithText("Obsah souboru s rozvrhem")
        // The second row names a group this login may not edit, so the check reports row 2 and
        // stores nothing.
        field.performTextInput("2.A;Pá;4;Hudebka;12;Nováková\n8.B;Po;1;Dějepis")
        tap("Zkontrolovat")
        see("Řádek 2: Rozvrh skupiny 8.B nemůžeš měnit.")
        assertEquals(before, server.server.lessons)

        // A header row plus two valid rows gives a summary of 2 lessons that will replace the
        // current 4.
        field.performTextReplacement("skupina;den;hodina;předmět\n2.A;Pá;4;Hudebka;12;Nováková\n2.A;po;1;Čeština")
        tap("Zkontrolovat")
        see("2.A: 2 hodiny (nyní 4, nahradí se)")
        rule.onNodeWithText("Nahrát rozvrh").assertIsEnabled()
        tap("Nahrát rozvrh")
        see("✅ Rozvrh je nahraný.")
        // Applying replaces the group's lessons with the imported rows in order. A row with the
        // extra teacher column resolves to user u3, and a row without it leaves teacherId null.
        assertEquals(listOf("Hudebka" to "u3", "Čeština" to null), lessonsOf("g1").map { it.subject to it.teacherId })
    }
}
