/*
 * Checks the help and school-contact screens against seeded server data. The tall screen qualifier
 * lets more content be laid out without scrolling, so shown can look for text in a single pass.
 * Help is viewed as the child tomas and must list the helplines and only the school contacts meant
 * for children; the contact screen is viewed as the parent.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.p2p.detska_sit.ServerRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HelpScreensTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks once without waiting, so it is only meaningful after waitFor has seen the screen's
     * data arrive.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun helpListsTheLinesAndOnlyTheSchoolContactsMeantForChildren() {
        val api = server.clientOf("tomas")
        rule.setContent { HelpScreen(api) }
        waitFor("Linka bezpečí")
        waitFor("Lucie Malá")
        assertTrue(shown("116 111"))
        // This absence counts only because the wait above for a listed contact has already shown
        // that the school contacts loaded.
        assertTrue(!shown("Petr Ředitel"))
    }

    @Test fun theSchoolContactShowsTheSeededSchoolsTeachers() {
        val api = server.clientOf("rodic")
        rule.setContent { SchoolContactScreen(api) }
        waitFor("ZŠ Lipová")
        waitFor("Jana Nováková")
        assertTrue(shown("Lipová 12"))
    }
}
