/*
 * Drives the whole app through Robolectric and the Compose test rule, against the StubServer that
 * ServerRule starts. The rules run by order: the server starts and ApiConfig.baseUrl points at it,
 * then the resource provider is set up, and only then does the activity launch, so its first calls
 * already reach the stub. Tests find nodes by their visible text, wait for it and tap the first
 * match. Some tests also set or read the server's state directly, such as its clock or its
 * notifications.
 */
package com.p2p.detska_sit

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.menusOf

/** The app from its start, MainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "cs-w800dp-h1200dp")
class MainActivityTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val resources = ComposeResourcesRule()
    /**
     * Launches MainActivity; with order 2 it starts after both rules above, since lower orders
     * wrap higher ones.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 000 ms until some node's text contains the given text, so a label also
     * matches inside a longer line.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun first(text: String): SemanticsNodeInteraction = rule.onAllNodesWithText(text, substring = true).onFirst()
    /**
     * Waits first so the click never runs before the text has been drawn; with several matches
     * only the first is clicked.
     */
    private fun tap(text: String) { waitFor(text); first(text).performClick() }

    private fun pastSplash() = waitFor("Vítej v Bezpečné síti")

    private fun logIn(login: String, password: String) {
        pastSplash()
        rule.onNodeWithText("E-mail nebo přihlašovací jméno").performTextInput(login)
        rule.onNodeWithText("Heslo").performTextInput(password)
        // Exact text with index 0, because the label can match more than one node.
        rule.onAllNodesWithText("Přihlášení")[0].performClick()
    }

    @Test fun theSplashGivesWayToTheLoginAndAWrongPasswordShowsTheServersError() {
        // Checked before logging in, while the splash is still showing.
        rule.onNodeWithText("v1.2.10").assertExists()
        logIn("rodic", "spatne")
        waitFor("Špatné jméno nebo heslo.")
    }

    @Test fun theStartAsksForThePermissionToPostNotifications() {
        // Robolectric's shadow records the activity's last permission request; it must hold
        // exactly this one permission.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test fun aParentLogsInSeesTheMenusAndLogsOut() {
        logIn("rodic", "rodic123")
        waitFor("Moje děti")
        // Index 0 because each label may appear more than once on the screen.
        listOf("Nástěnka", "Schvalování", "Kontakt na školu").forEach { rule.onAllNodesWithText(it)[0].assertExists() }
        tap("Martin Dvořák")
        tap("Odhlásit se")
        waitFor("Vítej v Bezpečné síti")
    }

    @Test fun aSmallChildLogsInWithPictures() {
        pastSplash()
        tap("Přihlášení pro malé děti")
        // The screen's text field is found by its set-text action; the code is typed in lower
        // case, while AccountsTest uses the upper-case form.
        rule.onNode(hasSetTextAction()).performTextInput("abc123")
        tap("Pokračovat")
        tap("Ema")
        // Pictures are chosen in this order; AccountsTest shows that another order is refused.
        listOf("🍎", "🐶", "⭐").forEach { tap(it) }
        waitFor("Ema Dvořáková")
    }

    @Test fun everyMenuOfEverySeededRoleOpensItsScreen() {
        for (login in listOf("admin", "reditel", "ucitelka", "rodic", "tomas", "moderator")) {
            // The password comes from the server's own seed, so the test keeps no copy of it.
            val user = server.server.userByLogin(login)!!
            logIn(login, user.password)
            waitFor(user.name)
            // menusOf gives the menus the server builds for this user, so each item the app should
            // offer is clicked in turn.
            for (item in menusOf(user).flatMap { it.items }) {
                rule.onAllNodesWithText(item.label)[0].performClick()
                rule.waitForIdle()
                // The app's title text must still exist after each screen opens.
                rule.onAllNodesWithText("Bezpečná síť")[0].assertExists()
            }
            // Logging out leads back to the login screen, which the next logIn waits for.
            tap(user.name)
            tap("Odhlásit se")
        }
    }

    @Test fun aLockedPupilSeesTheLockScreenAndTheMenusThatStayOpen() {
        // next() gives the following Monday, never today, so the date is always a weekday in the
        // future.
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        // The server's clock is fixed at 8:10 local time on that Monday, so the pupil signs in
        // while the server locks the app.
        server.server.now = { monday.atTime(8, 10).atZone(ZoneId.systemDefault()).toInstant() }
        logIn("tomas", "tomas123")
        waitFor("Teď je výuka")
        // The timetable stays reachable while the lock is on.
        tap("📅 Rozvrh")
        waitFor("Dějepis")
    }

    @Test fun theBellShowsAnUnreadItemAndMarksItRead() {
        logIn("tomas", "tomas123")
        waitFor("Nástěnka")
        // The bell has no text, so it is found by its content description.
        rule.onNodeWithContentDescription("Upozornění").performClick()
        tap("Jana Nováková ti píše")
        // Passes only once the server holds no unread notification, which shows the tap marked the
        // item read there.
        rule.waitUntil(10_000) { server.server.notifications.none { !it.read } }
    }
}
