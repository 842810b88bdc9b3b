/*
 * Checks the wall rules: which walls each role sees, who may post and delete, link checks against
 * the sites allowed for a band, paging of older posts, and that a cancelled screen load reports no
 * error. Most checks go through per-login clients. The last one drives the UI helpers runAction
 * and loadWallGroups.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import com.p2p.detska_sit.ui.UiMessage
import com.p2p.detska_sit.ui.loadWallGroups
import com.p2p.detska_sit.ui.runAction
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import server.posts

class WallRulesTest {
    @get:Rule val rule = ServerRule()

    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    @Test fun wallsFollowRolesAndMemberships() = runBlocking {
        val ema = rule.clientOf("ema")
        val parent = rule.clientOf("rodic")
        assertEquals(listOf("g1", "g2"), ema.wallGroups().map { it.id })
        // The parent gets the -rodice wall of each group and the pupil only group walls, and each
        // is refused with 403 on the other kind.
        assertEquals(listOf("g1-rodice", "g2-rodice", "g3-rodice"), parent.wallGroups().map { it.id })
        assertEquals(403, status { ema.groupPosts("g1-rodice") })
        assertEquals(403, status { parent.groupPosts("g2") })
        assertEquals(setOf("Tomáš Dvořák"), parent.childrenPosts().posts.map { it.author.name }.toSet())
        assertEquals(403, status { ema.childrenPosts() })
    }

    @Test fun theYoungestDontPostTheFilterRefusesAndOnlyAuthorsLeadersAndAdminsDelete() = runBlocking {
        // Picked by its content from the server's own list. The same object is checked to be gone
        // after the teacher deletes it.
        val robot = rule.server.posts.first { it.content.startsWith("Postavili") }
        assertEquals(403, status { rule.clientOf("ema").createPost("g1", "Ahoj", null) })
        // ema may not post at all (403), and tomas's post is stopped by the filter with 400.
        assertEquals(400, status { rule.clientOf("tomas").createPost("g2", "Ty jsi debil", null) })
        // the pupil wrote the post, the teacher the comment under it
        assertEquals(403, status { rule.clientOf("tomas").deleteComment(robot.comments.single().id) })
        rule.clientOf("ucitelka").deletePost(robot.id)
        assertEquals(false, robot in rule.server.posts)
    }

    @Test fun aPupilLinksOnlyToSitesAllowedForTheirBand() = runBlocking {
        val (admin, tomas) = rule.clientOf("admin") to rule.clientOf("tomas")
        val link = "Náš robot: https://scratch.mit.edu/projects/1"
        val refused = runCatching { tomas.createPost("g2", link, null) }.exceptionOrNull() as ApiException
        // The refusal names the host taken from the link.
        assertEquals(400 to "Web „scratch.mit.edu“ není mezi povolenými weby, odkaz na něj sem dát nejde.", refused.status to refused.message)
        admin.addSiteCategory("Programování")
        val category = admin.allowedSites().categories.first { it.name == "Programování" }
        // Listing mit.edu is what later lets scratch.mit.edu through once the band matches.
        admin.addSite(category.id, "mit.edu", "MIT")
        // listed, but not yet for band C: the teacher may link to it, the pupil not
        rule.clientOf("ucitelka").addComment(rule.server.posts.first { it.wallId == "g2" }.id, link)
        assertEquals(400, status { tomas.createPost("g2", link, null) })
        // Once the category is open for band C the same post is accepted and becomes the last one
        // in the server's list.
        admin.setCategoryBands(category.id, listOf("C"))
        tomas.createPost("g2", link, null)
        assertEquals(link, rule.server.posts.last().content)
    }

    @Test fun olderPostsComeAfterTheLastOneShown() = runBlocking {
        val api = rule.clientOf("ucitelka")
        val first = api.groupPosts("g1")
        // The first page holds 5 posts with more set. Passing the last shown createdAt returns the
        // one older post, with more false.
        assertEquals(5 to true, first.posts.size to first.more)
        val older = api.groupPosts("g1", first.posts.last().createdAt)
        assertEquals(listOf("Vítejte ve 2.A! Tady najdete novinky ze třídy.") to false, older.posts.map { it.content } to older.more)
    }

    @Test fun aLoadCancelledByLeavingTheScreenShowsNoError() = runBlocking {
        val api = rule.clientOf("rodic")
        var message: UiMessage? = null
        // as a screen's LaunchedEffect: the load is cancelled while its request is on the way
        val load = launch(start = CoroutineStart.UNDISPATCHED) { message = runAction { loadWallGroups(api) }.second }
        load.cancelAndJoin()
        assertNull(message)
    }
}
