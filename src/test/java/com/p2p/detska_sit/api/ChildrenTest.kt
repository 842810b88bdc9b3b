/*
 * Checks the child features for parents and teachers through ApiClient against the StubServer: the
 * overview and activity, screen-time limits, child passwords, photo approvals and class codes.
 * Some cases set server state directly, such as its clock or a pending photo URL, and read a
 * stored password back to confirm a change.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ChildrenTest {
    @get:Rule val rule = ServerRule()

    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    @Test fun theOverviewListsTheSeededChildrenWithGroupsAndActivity() = runBlocking {
        val parent = rule.clientOf("rodic")
        val children = parent.children()
        assertEquals(listOf("Ema Dvořáková", "Tomáš Dvořák"), children.map { it.name })
        val ema = children.first()
        assertEquals(listOf("2.A", "Robotika"), ema.groups.map { it.name })
        assertEquals(listOf("Jana Nováková"), ema.groups.first().leaders.map { it.name })
        // A teacher has no linked children, so the list comes back empty rather than refused.
        assertEquals(emptyList<ChildOverview>(), rule.clientOf("ucitelka").children())
        // the seed's sessions, then a sign-in and a minute of use now
        rule.clientOf("tomas").heartbeat()
        val used = parent.childActivity("u6")
        // The three logins include the sign-in that clientOf made just above.
        assertEquals(3, used.logins)
        assertEquals(66, used.totalMinutes)
        // Activity covers 14 days; the last is today, holding the one minute from the heartbeat.
        assertEquals(14, used.days.size)
        assertEquals(1, used.days.last().minutes)
        assertEquals(1, parent.screenTime("u6").usedTodayMin)
        // A teacher may not see a child's activity.
        assertEquals(403, status { rule.clientOf("ucitelka").childActivity("u6") })
    }

    @Test fun theDailyLimitLocksAndBadRulesAreRefused() = runBlocking {
        // a Wednesday noon, inside the allowed hours
        rule.server.now = { ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant() }
        val parent = rule.clientOf("rodic")
        val ema = rule.clientOf("ema")
        // Two minutes a day; the start given as 7:00 is stored as 07:00.
        parent.saveScreenTime("u5", ScreenTime(dailyLimitMin = 2, weekdayFrom = "7:00"))
        assertEquals("07:00", parent.screenTime("u5").weekdayFrom)
        // Each heartbeat adds a minute: the first leaves 1 of 2 used and stays unlocked, and the
        // second reaches 2 of 2 and locks with reason screen-time.
        assertEquals(false, ema.heartbeat().locked)
        val lock = ema.heartbeat()
        assertEquals(listOf<Any?>(true, "screen-time", 2, 2), listOf(lock.locked, lock.reason, lock.usedMinutes, lock.limitMinutes))
        // An hour above 23 and a weekend range that ends before it starts are both refused with
        // 400.
        assertEquals(400, status { parent.saveScreenTime("u5", ScreenTime(weekdayFrom = "25:00")) })
        assertEquals(400, status { parent.saveScreenTime("u5", ScreenTime(weekendFrom = "18:00", weekendTo = "08:00")) })
        assertEquals(403, status { rule.clientOf("ucitelka").saveScreenTime("u5", ScreenTime()) })
    }

    @Test fun passwordsAreSetByThoseWhoLookAfterTheChild() = runBlocking {
        val teacher = rule.clientOf("ucitelka")
        teacher.setChildPassword("u5", "jahoda123")
        // The server keeps the new password just as it was given.
        assertEquals("jahoda123", rule.server.user("u5").password)
        // Six characters are too short: 400.
        assertEquals(400, status { teacher.setChildPassword("u5", "kratke") })
        // A pupil may not set another child's password: 403.
        assertEquals(403, status { rule.clientOf("tomas").setChildPassword("u5", "jahoda123") })
        assertEquals(403, status { rule.clientOf("moderator").setPicturePassword("u5", null) })
        // This two-picture list is refused with 400.
        assertEquals(400, status { teacher.setPicturePassword("u5", listOf("dog", "cat")) })
        teacher.setPicturePassword("u5", null)
        // Once the picture password is cleared, the child no longer appears in the class's picture
        // login list.
        assertEquals(emptyList<KidsChild>(), ApiClient { null }.kidsClass("ABC123").children)
    }

    @Test fun photosAndClassCodesAreRefusedToOthers() = runBlocking {
        val parent = rule.clientOf("rodic")
        assertEquals(emptyList<Approval>(), parent.approvals())
        // Nothing waits for this child, so a decision gets 404.
        assertEquals(404, status { parent.decideApproval("u5", true) })
        // A pending photo is set straight on the server's user, and the teacher's list then shows
        // that child.
        rule.server.user("u6").pendingPhotoUrl = "/files/x"
        assertEquals(listOf("Tomáš Dvořák"), rule.clientOf("ucitelka").approvals().map { it.user.name })
        assertEquals(403, status { rule.clientOf("moderator").decideApproval("u6", true) })
        // A parent may not read a class code: 403.
        assertEquals(403, status { parent.classCode("g1") })
        // For this group the teacher gets null rather than an error.
        assertEquals(null, rule.clientOf("ucitelka").classCode("g2"))
    }
}
