/*
 * Checks the students screen for a parent and a teacher: setting a child's picture password,
 * approving or rejecting pending profile photos, and renewing a class login code. show loads the
 * profile first because StudentsScreen takes it as a parameter. Results are confirmed in the
 * server model or through a client without a session that logs in with pictures or looks a class
 * up by its code.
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
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Part

@RunWith(RobolectricTestRunner::class)
class StudentsScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    @get:Rule(order = 1) val server = ServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun show(login: String) {
        val api = server.clientOf(login)
        val profile = runBlocking { api.me() }
        rule.setContent { StudentsScreen(profile, api) }
    }

    @Test fun aPicturePasswordSetLetsTheSmallChildLogInWithThosePictures() {
        show("rodic")
        waitFor("Ema Dvořáková")
        // The first picture-password button belongs to the first listed child.
        rule.onAllNodesWithText("🖼️ Obrázkové heslo")[0].performClick()
        // The three pictures are clicked in order, and their order must match the keys car, fish,
        // rocket given to loginWithPictures below.
        listOf("🚗", "🐟", "🚀").forEach { rule.onAllNodesWithText(it)[0].performScrollTo().performClick() }
        rule.onNodeWithText("Uložit").performScrollTo().performClick()
        waitFor("Obrázkové heslo pro Ema Dvořáková")
        // The login takes the class code, the child's user id and the ordered keys, and a
        // non-empty result counts as success.
        assertTrue(runBlocking { ApiClient { null }.loginWithPictures("ABC123", "u5", listOf("car", "fish", "rocket")) }.isNotEmpty())
    }

    @Test fun anApprovedPhotoBecomesTheAvatarAndARejectedOneIsDropped() {
        val s = server.server
        val (ema, tomas) = s.user("u5") to s.user("u6")
        // Each of the two children gets a pending photo stored as a file. The second child's URL
        // is kept so the test can check that its file is deleted.
        ema.pendingPhotoUrl = s.storeFile(Part("file", "a.png", "image/png", byteArrayOf(1)))
        val tomasPhoto = s.storeFile(Part("file", "b.png", "image/png", byteArrayOf(2)))
        tomas.pendingPhotoUrl = tomasPhoto
        val emaPhoto = ema.pendingPhotoUrl
        show("rodic")
        waitFor("Nová fotka: Ema Dvořáková")
        rule.onAllNodesWithText("Schválit")[0].performClick()
        waitFor("Fotka schválena.")
        // Once the first card is gone, a single Zamítnout button is left, which onNodeWithText
        // needs.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Nová fotka: Ema Dvořáková").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Zamítnout").performClick()
        waitFor("Fotka zamítnuta.")
        // Approval moves the pending URL into photoUrl. Rejection clears the pending URL, leaves
        // photoUrl null and deletes the stored file.
        assertEquals(emaPhoto, ema.photoUrl)
        assertNull(ema.pendingPhotoUrl)
        assertNull(tomas.pendingPhotoUrl)
        assertNull(tomas.photoUrl)
        assertTrue(tomasPhoto.substringAfterLast('/') !in s.files)
    }

    @Test fun aRenewedClassCodeReplacesTheOldOne() {
        show("ucitelka")
        waitFor("Kódy tříd pro malé děti")
        rule.onAllNodesWithText("Zobrazit kód třídy")[0].performClick()
        waitFor("ABC123")
        rule.onNodeWithText("Nový kód").performClick()
        val group = server.server.group("g1")
        // Waits until the server group holds a code other than the old one.
        rule.waitUntil(5000) { group.loginCode != "ABC123" }
        waitFor(group.loginCode!!)
        val kids = ApiClient { null }
        // The new code resolves to the class, and the old code gets a 404 ApiException.
        assertEquals("2.A", runBlocking { kids.kidsClass(group.loginCode!!) }.groupName)
        val old = runCatching { runBlocking { kids.kidsClass("ABC123") } }.exceptionOrNull() as ApiException
        assertEquals(404, old.status)
        assertNotEquals("ABC123", group.loginCode)
    }
}
