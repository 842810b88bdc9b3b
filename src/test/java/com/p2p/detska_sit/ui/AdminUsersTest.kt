/*
 * Drives the account, people and parent sections of AdminScreen through Compose UI tests against
 * the in-test server, then checks both what the screen shows and what the server stores. Each test
 * renders the screen for one login with show, then finds controls by their visible Czech labels
 * through waitText, tap, type and pick. Assertions read users and memberships through s, or make
 * calls with fresh API clients. The JUnit rule orders make the resources rule the outermost and
 * the Compose rule the innermost, so the server rule is already applied when content is set. The
 * helpers act on the last node that matches a label, which matters wherever a label appears more
 * than once.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.School
import server.User

/** The accounts, people and parent sections of the admin screen against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AdminUsersTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Getter shortcut to server.server; it is re-evaluated on each access, so it always returns
     * whatever the rule holds at that moment rather than a value captured when the test class is
     * built.
     */
    private val s get() = server.server

    /**
     * Builds a client logged in as the given login and renders AdminScreen opened on one section.
     */
    private fun show(login: String, section: ManagementSection) {
        val api = server.clientOf(login)
        rule.setContent { AdminScreen(api, section, "Správa") }
    }

    /**
     * Waits up to 15 seconds for any node whose text contains the given text, so a status line
     * with extra words around it still counts; if nothing appears, waitUntil throws a timeout and
     * the test fails.
     */
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }


    /**
     * Waits for an exact text match, then scrolls to the last matching node and clicks it, so when
     * the same label shows up more than once the last one in the semantics tree is the one
     * clicked.
     */
    private fun tap(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()
    }

    /**
     * Types into the last node with this exact label without waiting first; callers must already
     * have waited for the screen to load.
     */
    private fun type(label: String, text: String) = rule.onAllNodesWithText(label).onLast().performScrollTo().performTextInput(text)

    /**
     * Opens a dropdown by its label, then clicks the option only among nodes inside a popup, so
     * the same text elsewhere on screen is never hit; the final wait, up to 5 seconds, for all
     * popups to close keeps the next step from landing on the menu.
     */
    private fun pick(label: String, option: String) {
        rule.onAllNodesWithText(label).onLast().performScrollTo().performClick()
        rule.onAllNodes(hasText(option) and hasAnyAncestor(isPopup())).onLast().performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isPopup()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Filters the list by the search text, then opens the last Upravit button, so the search has
     * to narrow the list enough for the wanted account's editor to be the one that opens.
     */
    private fun open(login: String) {
        type("Hledat jméno, přihlašovací jméno, e-mail", login)
        tap("Upravit")
    }

    /**
     * Logs in with a fresh ApiClient built from a lambda that returns null and reports only
     * whether the call returned without throwing, so any failure at all reads as false.
     */
    private fun canLogIn(login: String, password: String) =
        runCatching { runBlocking { ApiClient { null }.login(login, password) } }.isSuccess

    /**
     * Fills the create form as admin, then checks on the server that the account has the TEACHER
     * role and a MEMBER entry in school s1, and finally that the initial password works for a real
     * login.
     */
    @Test fun aCreatedUserLogsInWithTheFirstPassword() {
        show("admin", ManagementSection.Users)
        waitText("Vytvořit účet")
        type("Přihlašovací jméno", "novak")
        type("Jméno", "Jan")
        type("Příjmení", "Novák")
        pick("Role", "Učitel")
        pick("– škola –", "ZŠ Lipová")
        type("Počáteční heslo (8+ znaků)", "prvniheslo")
        tap("Vytvořit účet")
        waitText("Účet @novak vytvořen.")
        // The !! fails the test at once if no account with that login was stored.
        val created = s.userByLogin("novak")!!
        assertEquals("TEACHER", created.role)
        assertEquals("MEMBER", s.school("s1").members[created.id])
        assertTrue(canLogIn("novak", "prvniheslo"))
    }

    /**
     * Logged in as reditel, this test edits another account's surname and main role, then expects
     * both the list line and the stored role to change.
     */
    @Test fun changedDetailsAndRoleShowInTheList() {
        show("reditel", ManagementSection.People)
        waitText("Marek Hlídal")
        open("moderator")
        // The field is cleared first because performTextInput inserts text instead of replacing
        // it; without the clear, the new surname would be added to the old one.
        rule.onNodeWithText("Příjmení").performTextClearance()
        type("Příjmení", "Hlídalová")
        pick("Hlavní role", "Metodik")
        tap("Uložit")
        waitText("Účet @moderator je upravený.")
        // The list line pairs the login with the displayed role label Metodik, while the server
        // stores the code METHODIST, which the assertion below checks.
        waitText("@moderator · Metodik")
        rule.onNodeWithText("Marek Hlídalová").assertExists()
        assertEquals("METHODIST", s.userByLogin("moderator")!!.role)
    }

    @Test fun aResetPasswordLetsTheUserLogIn() {
        show("admin", ManagementSection.Users)
        waitText("Tomáš Dvořák")
        open("tomas")
        type("Nové heslo (8+ znaků)", "noveheslo1")
        tap("Nastavit")
        waitText("Heslo je změněné.")
        assertTrue(canLogIn("tomas", "noveheslo1"))
    }

    /**
     * Sets a photo URL directly on the server's user before rendering, so the editor opens with a
     * photo to remove; afterwards the test reads the user again through userByLogin to see that it
     * is null.
     */
    @Test fun aRemovedPhotoIsGone() {
        s.userByLogin("tomas")!!.photoUrl = "/files/f1"
        show("admin", ManagementSection.Users)
        waitText("Tomáš Dvořák")
        open("tomas")
        tap("Odebrat fotku")
        waitText("Fotka je odebraná.")
        assertNull(s.userByLogin("tomas")!!.photoUrl)
    }

    /**
     * Links a parent from another school to a child by login, checks through that parent's own
     * me() that the child is listed, then removes the link and expects the children list to be
     * empty.
     */
    @Test fun aParentLinkedByLoginSeesTheChildUntilUnlinked() {
        show("admin", ManagementSection.Parents)
        waitText("Martin Dvořák je rodičem Ema Dvořáková")
        type("Přihlašovací jméno nebo e-mail rodiče", "ucitelka")
        pick("– dítě –", "Ema Dvořáková")
        tap("Propojit rodiče z jiné školy")
        waitText("Rodič z jiné školy propojen")
        val teacher = server.clientOf("ucitelka")
        assertEquals(listOf("Ema Dvořáková"), runBlocking { teacher.me() }.children.map { it.name })
        // The new link appears as its own line in the list, and tap then uses the last Zrušit on
        // screen.
        waitText("Jana Nováková je rodičem Ema Dvořáková")
        tap("Zrušit")
        waitText("Vazba zrušena.")
        assertTrue(runBlocking { teacher.me() }.children.isEmpty())
    }

    /**
     * Adds a second school with its own member straight into server state, then, as reditel,
     * checks three things: that member is left out of the list, the role menu offers no
     * Administrátor option, and the server answers 403 both to raising u6 to SCHOOL_ADMIN and to
     * reading school s9.
     */
    @Test fun aSchoolAdminSeesOnlyTheirSchoolAndCannotGiveAdminRoles() {
        val other = School("s9", "Gymnázium Horní").also { s.schools += it }
        User("u99", "cizi", "cizi12345", "Karel", "Cizí", "TEACHER").also { s.users += it; other.members[it.id] = "MEMBER" }
        show("reditel", ManagementSection.People)
        waitText("Jana Nováková")
        rule.onAllNodesWithText("Karel Cizí").assertCountEquals(0)
        // Opened directly instead of through pick, because here the options are only inspected and
        // none is chosen.
        rule.onAllNodesWithText("Role").onLast().performScrollTo().performClick()
        rule.onAllNodesWithText("Učitel").onLast().assertExists()
        rule.onAllNodesWithText("Administrátor").assertCountEquals(0)
        val principal = server.clientOf("reditel")
        // The cast to ApiException fails the test with an exception if the call succeeds, because
        // exceptionOrNull is then null, or if it throws some other type.
        val refused = runCatching {
            runBlocking { principal.updateUser("u6", buildJsonObject { put("role", "SCHOOL_ADMIN") }) }
        }.exceptionOrNull() as ApiException
        assertEquals(403, refused.status)
        assertEquals(403, (runCatching { runBlocking { principal.adminSchool("s9") } }.exceptionOrNull() as ApiException).status)
    }
}
