/*
 * Checks each settings tab by hosting SettingsScreen the way the app does. open keeps the edited
 * profile in Compose state, reapplies its locale through I18n, and wraps the screen in the theme
 * resolved from the profile. Assertions read the server's User object, which the in-process server
 * changes in place, so saved fields can be checked without another request. I18n is global, so
 * every test ends by switching back to Czech.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.ComposeResourcesRule
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.I18n
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.User

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Theme last seen inside the composition; open records it so that a test can wait for a theme
     * change.
     */
    private var theme: AppTheme? = null

    @After fun backToCzech() = I18n.select("cs", "cs")

    /** The screen as App shows it: a changed profile is kept, and its theme and language take effect. */
    private fun open(login: String, tab: SettingsTab = SettingsTab.Profile): User {
        val api = server.clientOf(login)
        // The profile is loaded once before composing, and after that it changes only through the
        // screen's callback.
        val start = runBlocking { api.me() }
        rule.setContent {
            var profile by remember { mutableStateOf(start) }
            // Keyed on the locale, so choosing another language reruns select. Czech is passed as
            // the second argument.
            LaunchedEffect(profile.locale) { I18n.select(profile.locale, "cs") }
            BezpecnaSitTheme(resolveTheme(profile.theme)) {
                // Captured on every recomposition, so it follows the theme that resolveTheme picks
                // from the saved profile.
                theme = LocalAppTheme.current
                SettingsScreen(profile, api, tab) { profile = it }
            }
        }
        // Returns the server's live user record, whose fields change as the screen saves.
        return server.server.userByLogin(login)!!
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun nameAndBioAreSaved() {
        val me = open("rodic")
        // The first-name field is found by its current value and overwritten.
        rule.onNodeWithText("Martin").performTextReplacement("Martina")
        rule.onNodeWithText("O mně").performScrollTo().performTextInput("Táta dvou dětí")
        click("Uložit změny")
        waitFor("Uloženo.")
        assertEquals("Martina", me.firstName)
        assertEquals("Táta dvou dětí", me.bio)
        rule.onNodeWithText("Martina").assertExists()
    }

    @Test fun aNameThePermissionsForbidCannotBeEdited() {
        val me = open("tomas")
        // For this login the name field is disabled, and a lock note explains why.
        rule.onNodeWithText("Tomáš").assertIsNotEnabled()
        rule.onNodeWithText("🔒 Jméno ti může změnit škola.").assertExists()
        rule.onNodeWithText("O mně").performScrollTo().performTextInput("Stavím roboty.")
        click("Uložit změny")
        // only the bio is sent: a name would be refused
        waitFor("Uloženo.")
        assertEquals("Stavím roboty.", me.bio)
    }

    @Test fun presetAndPhotoChangeTheAvatarAndRemovalDropsThePhoto() {
        val me = open("rodic")
        // The preset is found by its content description and stored under its lower-case key.
        rule.onNodeWithContentDescription("Panda").performScrollTo().performClick()
        waitFor("Avatar změněn.")
        assertEquals("panda", me.avatarPreset)

        click("Nahrát vlastní fotku")
        // Robolectric records the picker launch instead of running it. The test registers bytes
        // for a content URI and returns that URI as the picker's OK result.
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        val photo = byteArrayOf(1, 2, 3, 4)
        val uri = Uri.parse("content://test/fotka.jpg")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Profilová fotka nahrána.")
        // The stored file is looked up by the last path segment of photoUrl, and its bytes must
        // equal the picked ones.
        assertArrayEquals(photo, server.server.files.getValue(me.photoUrl!!.substringAfterLast('/')).bytes)

        click("Odstranit fotku")
        waitFor("Fotka odstraněna.")
        // Removing the photo clears photoUrl on the server.
        assertNull(me.photoUrl)
    }

    @Test fun theRightCurrentPasswordChangesIt() {
        open("rodic", SettingsTab.Security)
        rule.onNodeWithText("Současné heslo").performTextInput("rodic123")
        rule.onNodeWithText("Nové heslo (aspoň 8 znaků)").performTextInput("ModryPes7")
        rule.onNodeWithText("Nové heslo znovu").performTextInput("ModryPes7")
        click("Změnit heslo")
        waitFor("Heslo bylo změněno.")
        // A fresh client, whose lambda returns null, logs in with the new password, and the test
        // passes as long as no exception is thrown.
        runBlocking { ApiClient { null }.login("rodic", "ModryPes7") }
    }

    @Test fun aMismatchedRepeatSendsNothingAndAWrongCurrentPasswordShowsTheServersError() {
        val me = open("rodic", SettingsTab.Security)
        rule.onNodeWithText("Současné heslo").performTextInput("rodic123")
        rule.onNodeWithText("Nové heslo (aspoň 8 znaků)").performTextInput("ModryPes7")
        rule.onNodeWithText("Nové heslo znovu").performTextInput("ModryPes8")
        click("Změnit heslo")
        // The mismatch is caught on screen, and the stored password stays the old one.
        waitFor("Nová hesla se neshodují.")
        assertEquals("rodic123", me.password)

        // Replacing both fields makes the new passwords match, so this attempt reaches the server
        // and the server's error text is shown.
        rule.onNodeWithText("Současné heslo").performTextReplacement("spatne")
        rule.onNodeWithText("Nové heslo znovu").performTextReplacement("ModryPes7")
        click("Změnit heslo")
        waitFor("Současné heslo nesouhlasí.")
        assertEquals("rodic123", me.password)
    }

    @Test fun notificationsThemeAndLanguageAreSavedAndApplied() {
        val me = open("rodic", SettingsTab.Privacy)
        click("Upomínky")
        waitFor("Uloženo.")
        // Toggling the reminders switch saves at once, which sets notifyReminders to false in the
        // notify map.
        assertFalse(me.notify.getValue("notifyReminders"))
        rule.onNodeWithText("Upomínky").assertIsOff()
        click("Klidový víkend")
        // weekendQuiet starts on, so the toggle turns it off.
        rule.waitUntil(10_000) { !me.weekendQuiet }

        click("Tmavý")
        // The dark theme reaches the UI through the profile kept in open, where it is seen via the
        // captured theme.
        rule.waitUntil(10_000) { theme == AppTheme.DARK }
        assertEquals("dark", me.theme)

        click("Čeština")
        rule.onNodeWithText("English").performClick()
        // Choosing English makes the LaunchedEffect in open select it, and the texts switch to
        // English.
        waitFor("Account settings")
        assertEquals("en", me.locale)
    }

    @Test fun aboutListsTheReleases() {
        open("rodic")
        // The newest release is announced and listed, while older ones stay hidden until the list
        // is expanded.
        waitFor("K dispozici je nová verze 1.3.0.")
        rule.onNodeWithText("Verze 1.3.0 (2025-03-10)").assertExists()
        rule.onNodeWithText("• Rychlejší načítání nástěnky.").assertExists()
        assertEquals(0, rule.onAllNodesWithText("Verze 1.2.9 (2025-01-12)").fetchSemanticsNodes().size)
        click("Starší verze")
        rule.onNodeWithText("Verze 1.2.9 (2025-01-12)").assertExists()
    }
}
