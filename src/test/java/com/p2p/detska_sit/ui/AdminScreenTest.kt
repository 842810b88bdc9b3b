/*
 * Drives AdminScreen and ImportScreen under Robolectric against the server from ServerRule, one
 * section per test. Each action is checked on screen by its confirmation text and in the server's
 * own lists through s. show sets the content for a login and section and returns that login's
 * client. waitText, waitCount and tap wait up to 15 000 ms because each action is a server round
 * trip. pick opens a dropdown and chooses an option inside the popup.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.School

/** The admin screen's sections driven against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun show(login: String, section: ManagementSection): ApiClient {
        val api = server.clientOf(login)
        rule.setContent { AdminScreen(api, section, "Správa") }
        return api
    }

    /**
     * substring = true lets a longer line that contains the text match. waitCount and tap need the
     * whole text.
     */
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitCount(text: String, count: Int) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * Acts on the last node with the text, so when a label repeats, as with Upravit or Přidat, the
     * newest one is hit. It sends the OnClick semantics action after scrolling to the node.
     */
    private fun tap(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text).onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * The option is searched only among popup descendants, so the same text elsewhere on screen is
     * not hit. Waiting until no popup remains keeps the next step from landing on a closing menu.
     */
    private fun pick(label: String, option: String) {
        rule.onAllNodesWithText(label).onLast().performScrollTo().performClick()
        rule.onAllNodes(hasText(option) and hasAnyAncestor(isPopup())).onLast().performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isPopup()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * A getter, so each use reads the server object held by the rule.
     */
    private val s get() = server.server

    @Test fun theOverviewListsTheSchoolWithItsCountsAndAdmins() {
        show("reditel", ManagementSection.Overview)
        waitText("ZŠ Lipová · Brno")
        // The seeded school's counts of classes, clubs, pupils and parents appear on one line.
        rule.onNodeWithText("2 tříd · 1 kroužků · 2 žáků · 1 rodičů").assertExists()
        rule.onNodeWithText("Správci školy: Petr Ředitel").assertExists()
    }

    @Test fun aSchoolIsCreatedEditedAndDeleted() {
        show("admin", ManagementSection.Schools)
        waitText("ZŠ Lipová")
        type("Název školy", "ZŠ Nová")
        type("Město", "Olomouc")
        tap("Přidat školu")
        waitText("Škola přidána.")
        // single fails if the add created no school or several with this name. The same object is
        // checked after the edit, so the address is changed in place.
        val created = s.schools.single { it.name == "ZŠ Nová" }
        assertEquals("Olomouc", created.city)
        tap("ZŠ Nová · Olomouc")
        tap("Informace")
        type("Adresa", "Polní 3")
        tap("Uložit")
        waitText("Informace o škole jsou uložené.")
        assertEquals("Polní 3", created.address)
        tap("Smazat školu")
        waitText("Škola smazána.")
        assertTrue(s.schools.none { it.name == "ZŠ Nová" })
    }

    @Test fun aTeacherBecomesAdminAndMemberOfASchoolAndLeavesIt() {
        // The extra school is added straight to the server's list before the screen loads, so it
        // is offered in the school picker.
        val other = School("s9", "Gymnázium Horní").also { s.schools += it }
        show("admin", ManagementSection.Users)
        waitText("Jana Nováková")
        type("Hledat jméno, přihlašovací jméno, e-mail", "ucitelka")
        tap("Upravit")
        pick("– přidat do další školy –", "Gymnázium Horní")
        tap("Přidat")
        waitText("Jana Nováková patří i do další školy.")
        // Membership is stored under u3, the edited user's id, with the role MEMBER.
        assertEquals("MEMBER", other.members["u3"])
        // Waiting for two buttons, one per school of the user, makes sure the new school's row is
        // shown. tap then acts on the last one, which is that row's.
        waitCount("Udělat správcem", 2)
        tap("Udělat správcem")
        waitText("Jana Nováková spravuje Gymnázium Horní.")
        assertTrue("u3" in other.admins)
        tap("Zrušit správcovství")
        waitText("Už není správcem školy.")
        assertFalse("u3" in other.admins)
        // The second Odebrat ze školy button is the new school's, so the user leaves that school
        // only.
        waitCount("Odebrat ze školy", 2)
        tap("Odebrat ze školy")
        waitText("Jana Nováková odebrán(a) ze školy.")
        assertNull(other.members["u3"])
    }

    @Test fun aGroupIsCreatedGivenAMemberAndDeleted() {
        show("reditel", ManagementSection.Schools)
        waitText("Učitelé a správci")
        type("Nová skupina (např. 3.A)", "Sbor")
        pick("Typ", "Kroužek")
        tap("Přidat skupinu")
        waitText("Skupina přidána.")
        val group = s.groups.single { it.name == "Sbor" }
        // The Kroužek option is stored as CLUB, and the row text then shows 0 members.
        assertEquals("CLUB", group.type)
        waitText("Sbor · Kroužek · 0 členů")
        pick("– vyber uživatele –", "Tomáš Dvořák")
        tap("Přidat")
        waitText("Člen přidán.")
        // u6 is the id of the picked user, added as MEMBER.
        assertEquals("MEMBER", group.members["u6"])
        waitText("Sbor · Kroužek · 1 členů")
        tap("Smazat")
        waitText("Skupina smazána.")
        assertTrue(s.groups.none { it.name == "Sbor" })
        // the import opens as a screen of its own and goes back to the school
        // (the tab sits past the narrow test window in the scrolling tab row)
        rule.onNodeWithText("Import").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Import ze souboru")
        rule.onNodeWithText("‹ Zpět na školu").performClick()
        waitText("Učitelé a správci")
    }

    @Test fun aSchoolsPagesOpenOnThatSchool() {
        show("admin", ManagementSection.Schools)
        tap("ZŠ Na Kopci · Brno")
        rule.onNodeWithText("Stránky").performSemanticsAction(SemanticsActions.OnClick)
        // The pages screen opens for the tapped school: its name shows and a page title from the
        // other school does not.
        waitText("Žádné stránky")
        rule.onNodeWithText("ZŠ Na Kopci").assertExists()
        rule.onNodeWithText("Školní jídelna").assertDoesNotExist()
    }

    @Test fun backFromAScreenOfTheSchoolDetailReturnsToThatSchool() {
        show("admin", ManagementSection.Schools)
        tap("ZŠ Na Kopci · Brno")
        rule.onNodeWithText("Záznam změn").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Kdo a kdy založil účet")
        rule.onNodeWithText("‹ Zpět na školu").performClick()
        waitText("Učitelé a správci")
        rule.onNodeWithText("ZŠ Na Kopci").assertExists()
    }

    @Test fun aHelpContactIsAddedEditedAndDeleted() {
        // Starting from no contacts lets the empty text show and leaves single() in later checks
        // with only the added contact.
        s.schools.first().helpContacts.clear()
        show("reditel", ManagementSection.Schools)
        tap("Pomoc a kontakty")
        waitText("Zatím žádné kontakty.")
        type("Funkce (např. Školní metodik prevence)", "Výchovný poradce")
        type("Jméno", "Jana Nováková")
        type("Kdy a kde (např. út a čt 13–15, kabinet 12)", "po 14–15")
        // Ticking the box is what makes forChildren true after the add.
        tap("Zobrazit i žákům")
        tap("Přidat kontakt")
        waitText("Kontakt je přidaný.")
        val school = s.schools.first()
        assertEquals(listOf("Výchovný poradce"), school.helpContacts.map { it.title })
        assertTrue(school.helpContacts.single().forChildren)
        tap("Upravit")
        // Clearing first, since performTextInput adds to the text already in the field.
        rule.onNodeWithText("Kdy a kde (např. út a čt 13–15, kabinet 12)").performTextClearance()
        type("Kdy a kde (např. út a čt 13–15, kabinet 12)", "st 8–9")
        tap("Upravit kontakt")
        waitText("Kontakt je upravený.")
        assertEquals("st 8–9", school.helpContacts.single().note)
        // the help screens read the same contacts
        assertEquals("st 8–9", runBlocking { server.clientOf("reditel").schoolHelpContacts("s1") }.single().note)
        tap("Odebrat")
        waitText("Kontakt je odebraný.")
        assertTrue(school.helpContacts.isEmpty())
    }

    @Test fun anImportIsCheckedWithAFaultyLineThenApplied() {
        val api = server.clientOf("reditel")
        rule.setContent { ImportScreen(api, false) }
        waitText("ZŠ Lipová")
        type("Obsah souboru", "[TŘÍDA 5.A]\nžák; Petr; Malý; 5\nkuchař; Jan; Hrnec")
        tap("Zkontrolovat")
        waitText("Řádek 3: Neznámý druh řádku")
        rule.onNodeWithText("Obsah souboru").performTextClearance()
        type("Obsah souboru", "[TŘÍDA 5.A]\nžák; Petr; Malý; 5")
        tap("Zkontrolovat")
        waitText("✅ Náhled – soubor je v pořádku")
        // The valid preview alone stores nothing; the group appears only after Uložit import.
        assertTrue(s.groups.none { it.name == "5.A" })
        tap("Uložit import")
        waitText("✅ Import dokončen")
        // Member ids are turned into names through s.user.
        assertEquals(setOf("Petr Malý"), s.groups.single { it.name == "5.A" }.members.keys.map { s.user(it).name }.toSet())
    }

    @Test fun systemInfoCountsTheSeededUsers() {
        val info = runBlocking { fetchSystemInfo(server.clientOf("admin")) }
        // The per-role counts add up to every user the server holds.
        assertEquals(s.users.size, info.usersByRole.sumOf { it.count })
        // Renders the system overview straight from the fetched info, without the admin screen
        // around it.
        rule.setContent { Column { ComposableSingletonsRoleScreens.systemOverview(info) } }
        waitText("Účty podle role")
        rule.onNodeWithText("Třídní učitel").assertExists()
        rule.onNodeWithText("✅ v pořádku").assertExists()
    }
}
