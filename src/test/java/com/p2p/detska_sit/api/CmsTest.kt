/*
 * Checks the CMS page rules of the server held by ServerRule through one client per login. It
 * covers which owners (global, schools, groups) each login manages, which page calls are refused
 * with 403 or 400, and that refused edits leave a page unchanged. status turns a refused call into
 * its HTTP status. id looks a page up by title straight in the server's page list.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import server.cmsPages

class CmsTest {
    @get:Rule val rule = ServerRule()

    /**
     * Runs the block to completion and returns the status of the ApiException it throws. A block
     * that succeeds leaves null, and the cast then fails, so an unexpected success also fails the
     * test.
     */
    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    /**
     * first throws NoSuchElementException when no page has the title, so a renamed seed page fails
     * here rather than in the server call.
     */
    private fun id(title: String) = rule.server.cmsPages.first { it.title == title }.id

    @Test fun eachManagesOnlyTheOwnersItLeads() = runBlocking {
        val teacher = rule.clientOf("ucitelka").cmsOwners()
        // Comparing one list of three values puts the flag, the schools and the groups into a
        // single failure message.
        assertEquals(listOf(false, listOf<String>(), listOf("g1", "g2")), listOf(teacher.global, teacher.schools.map { it.id }, teacher.groups.map { it.id }))
        val principal = rule.clientOf("reditel").cmsOwners()
        assertEquals(listOf("s1"), principal.schools.map { it.id })
        assertEquals(listOf("g1", "g2", "g3"), principal.groups.map { it.id })
        assertTrue(rule.clientOf("admin").cmsOwners().global)
        assertEquals(listOf("Třída 2.A", "Výlet do ZOO"), rule.clientOf("ucitelka").cmsPages("GROUP", "g1").map { it.title })
        assertEquals(403, status { rule.clientOf("ucitelka").cmsPages("GROUP", "g3") })
        assertEquals(403, status { rule.clientOf("ucitelka").cmsCreate("SCHOOL", "s1", "Nová", "PUBLIC") })
        assertEquals(403, status { rule.clientOf("tomas").cmsPage(id("O škole")) })
        assertEquals(403, status { rule.clientOf("rodic").cmsDelete(id("Třída 2.A")) })
        // the editor's own flag on a page view
        assertTrue(rule.clientOf("reditel").cmsView(id("Třída 2.A")).canEdit)
        assertFalse(rule.clientOf("rodic").cmsView(id("Třída 2.A")).canEdit)
    }

    @Test fun badInputIsRefusedAndLeavesThePageAsItWas() = runBlocking {
        val teacher = rule.clientOf("ucitelka")
        val page = id("Třída 2.A")
        // A blank title, an unknown visibility string, an empty title and a text/plain upload are
        // each refused with 400. The page's title and visibility read back afterwards are the
        // seeded ones.
        assertEquals(400, status { teacher.cmsCreate("GROUP", "g1", " ", "MEMBERS") })
        assertEquals(400, status { teacher.cmsSave(page, buildJsonObject { put("visibility", JsonPrimitive("01010")) }) })
        assertEquals(400, status { teacher.cmsSave(page, buildJsonObject { put("title", JsonPrimitive("")) }) })
        assertEquals(400, status { teacher.cmsUploadImage(page, "text".toByteArray(), "text/plain") })
        assertEquals(listOf("Třída 2.A", "MEMBERS"), teacher.cmsPage(page).let { listOf(it.title, it.visibility) })
        // a new title gives a free address; the home page stays
        val copy = teacher.cmsCreate("GROUP", "g1", "Třída 2.A", null)
        // The seeded page already holds the slug made from this title, so the expected slug
        // carries the -2 suffix.
        assertEquals("trida-2-a-2", teacher.cmsPage(copy).slug)
        assertEquals(400, status { rule.clientOf("admin").cmsDelete(id("O Bezpečné síti")) })
    }
}
