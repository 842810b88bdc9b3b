/*
 * Drives AcademyScreen for pupil tomas under Robolectric against the server from ServerRule. The
 * test makes a wrong quiz attempt, then a retry, checks the progress and lock texts, and finally
 * reads the server's lesson rows to confirm the score was stored. The rule order puts resources
 * first, then the server, then the compose rule that sets the content.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcademyScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits up to 10 000 ms, since each screen step waits on a server call.
     */
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first, so a button below the visible area can still be tapped.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun aQuizAnsweredWrongThenRightGetsTheServersScore() {
        val api = server.clientOf("tomas")
        rule.setContent { AcademyScreen(api, isStudent = true) }
        see("Tvůj pokrok: 0 z 3")
        // Two of three lessons start locked. After the first is passed, one is left locked.
        assertEquals(2, rule.onAllNodesWithText("Nejdřív dokonči předchozí lekci.").fetchSemanticsNodes().size)
        tap("Spustit")
        see("Heslo je jako klíč od domu")
        // Two wrong answers give 0 of 2 and the retry button. The retry with both right answers
        // unlocks the next lesson.
        tap("Řeknu mu ho")
        tap("1234")
        tap("Vyhodnotit")
        see("0 z 2 správně. Projdi si lekci ještě jednou.")
        see("Heslo patří jen tobě a rodičům.")
        tap("Zkusit znovu")
        tap("Neřeknu ho nikomu kromě rodičů")
        tap("Modry-slon-skace-7")
        tap("Vyhodnotit")
        see("🏆 Lekce splněna! 2 z 2 správně. Další lekce je odemčená.")
        see("✓ Správně. Heslo patří jen tobě a rodičům.")
        tap("‹ Zpět na lekce")
        see("Tvůj pokrok: 1 z 3")
        see("Zopakovat (2/2)")
        assertEquals(1, rule.onAllNodesWithText("Nejdřív dokonči předchozí lekci.").fetchSemanticsNodes().size)
        val rows = runBlocking { api.academy() }.lessons
        // The server holds the first lesson as done with score 2, the second open and the third
        // locked, neither with a score.
        assertEquals(listOf("done" to 2, "open" to null, "locked" to null), rows.map { it.status to it.score })
    }
}
