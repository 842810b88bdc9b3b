/*
 * Tests the parent's child-controls panel for account u6 against the in-test server: the parent's
 * client drives the panel and the child's client checks the effect. showTomas renders
 * ChildControls inside a scrolling Column and waits for its loaded text. Tests then type into
 * fields by label and read the results back through the API. Lock checks that depend on time
 * replace the server's now clock with a fixed local instant built by wednesdayAt.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.api.ApiClient
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildControlsTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun showTomas() {
        val api = server.clientOf("rodic")
        rule.setContent {
            // The vertical scroll on the Column gives performScrollTo a scrollable parent, which
            // it needs to reach the save button.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ChildControls(api, "u6", "Tomáš Dvořák")
            }
        }
        waitFor("Dnes v aplikaci")
    }

    /** A Wednesday at the given local hour. */
    private fun wednesdayAt(hour: Int) = ZonedDateTime.of(2026, 12, 16, hour, 0, 0, 0, ZoneId.systemDefault()).toInstant()

    @Test fun aSavedScreenTimeRuleComesBackAndLocksTheChildOutsideItsHours() {
        showTomas()
        // Index 0 takes the first od/do pair, which the assertion below shows to be the weekday
        // range; the weekend fields are left untouched and come back as empty strings.
        rule.onAllNodesWithText("od")[0].performTextInput("14:00")
        rule.onAllNodesWithText("do")[0].performTextInput("19:00")
        rule.onNodeWithText("Denní limit (minuty)").performTextInput("90")
        rule.onNodeWithText("Uložit").performScrollTo().performClick()
        waitFor("Doba používání je uložená.")

        val api = server.clientOf("rodic")
        val saved = runBlocking { api.screenTime("u6") }
        assertEquals(listOf("14:00", "19:00", "", ""), listOf(saved.weekdayFrom, saved.weekdayTo, saved.weekendFrom, saved.weekendTo))
        assertEquals(90, saved.dailyLimitMin)
        val tomas = server.clientOf("tomas")
        // At 20:00 on the weekday the time is past the saved 19:00 end, so both the child's me()
        // and the parent's screenTime report a lock; at 15:00 it falls inside 14:00–19:00, and
        // heartbeat reports no lock.
        server.server.now = { wednesdayAt(20) }
        assertTrue(runBlocking { tomas.me() }.restriction.locked)
        assertTrue(runBlocking { api.screenTime("u6") }.lockedNow)
        server.server.now = { wednesdayAt(15) }
        assertFalse(runBlocking { tomas.heartbeat() }.locked)
    }

    @Test fun aNewPasswordLetsTheChildLogIn() {
        showTomas()
        rule.onNodeWithText("Nové heslo").performTextInput("kolobezka7")
        rule.onNodeWithText("Nastavit").performClick()
        waitFor("Heslo pro Tomáš Dvořák je změněné.")
        // A non-empty result from login with the new password counts as a successful login.
        assertTrue(runBlocking { ApiClient { null }.login("tomas", "kolobezka7") }.isNotEmpty())
    }
}
