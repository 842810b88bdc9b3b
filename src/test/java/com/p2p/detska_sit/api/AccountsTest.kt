/*
 * Calls ApiClient against the StubServer started by ServerRule to check accounts: password and
 * picture login, the me profile with its menus, profile updates and notifications. Signed-in
 * clients come from ServerRule.clientOf, while ApiClient { null } sends no token. Refusals are
 * checked through the status and message of the ApiException that failure returns.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class AccountsTest {
    /**
     * A fresh StubServer for each test, so changes made in one test do not reach the next.
     */
    @get:Rule val rule = ServerRule()

    /**
     * Returns the ApiException the block throws; if it throws none, casting null fails and so does
     * the test.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun loginChecksThePassword() {
        val api = ApiClient { null }
        assertTrue(runBlocking { api.login("rodic", "rodic123") }.isNotEmpty())
        // The e-mail address, written with capitals, is accepted as the login too.
        assertTrue(runBlocking { api.login("Rodic@Skola.example", "rodic123") }.isNotEmpty())
        val e = failure { api.login("rodic", "spatne") }
        assertEquals(401, e.status)
        assertEquals("Špatné jméno nebo heslo.", e.message)
    }

    @Test fun meGivesTheRolesMenusAndNeedsAToken() = runBlocking {
        val parent = rule.clientOf("rodic").me()
        val ids = parent.menus.flatMap { it.items }.map { it.id }
        assertTrue(ids.containsAll(listOf("dashboard", "children", "approvals", "school-contact")))
        assertEquals(listOf("Ema Dvořáková", "Tomáš Dvořák"), parent.children.map { it.name })
        val admin = rule.clientOf("admin").me().menus.flatMap { it.items }.map { it.id }
        assertTrue("admin-users" in admin && "children" !in admin)
        // Both a missing token and an unknown one get 401 from me.
        assertEquals(401, failure { ApiClient { null }.me() }.status)
        assertEquals(401, failure { ApiClient { "stale" }.me() }.status)
    }

    @Test fun aSmallChildLogsInWithPictures() = runBlocking {
        val api = ApiClient { null }
        val kids = api.kidsClass("ABC123")
        val ema = kids.children.single()
        assertEquals("2.A", kids.groupName)
        assertTrue(api.loginWithPictures("ABC123", ema.id, listOf("apple", "dog", "star")).isNotEmpty())
        // The same three pictures in another order are refused, so the order counts.
        assertEquals(401, failure { api.loginWithPictures("ABC123", ema.id, listOf("dog", "apple", "star")) }.status)
        // An unknown class code gives 404.
        assertEquals(404, failure { api.kidsClass("ZZZ999") }.status)
    }

    @Test fun updateMeChangesTheProfileWithinThePermissions() = runBlocking {
        val parent = rule.clientOf("rodic")
        parent.updateMe(buildJsonObject { put("bio", "Táta dvou dětí"); put("theme", "dark") })
        assertEquals("Táta dvou dětí", parent.me().bio)
        assertEquals("dark", parent.me().theme)
        val pupil = rule.clientOf("tomas")
        // A pupil may not change the first name: 403.
        assertEquals(403, failure { pupil.updateMe(buildJsonObject { put("firstName", "Tom") }) }.status)
        // A 200-character bio is refused as bad input with 400.
        assertEquals(400, failure { parent.updateMe(buildJsonObject { put("bio", "x".repeat(200)) }) }.status)
    }

    @Test fun notificationsAreMarkedRead() = runBlocking {
        val pupil = rule.clientOf("tomas")
        assertEquals(1, pupil.notifications().unread)
        // With null, the pupil's one unread notification is cleared.
        pupil.markNotificationsRead(null)
        assertEquals(0, pupil.notifications().unread)
    }
}
