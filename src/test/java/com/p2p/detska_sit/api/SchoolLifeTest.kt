/*
 * Checks the server's school-day rules with its clock pinned through server.now: the parent
 * calendar, lesson locks and their exceptions, shared notes, and announcements. mondayAt must run
 * before any call whose answer depends on the time, and a later mondayAt moves the clock for all
 * following calls.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class SchoolLifeTest {
    @get:Rule val rule = ServerRule()

    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    /**
     * TemporalAdjusters.next always moves forward, so on a Monday this picks the following week's
     * Monday. The server's clock is replaced by a lambda returning that fixed instant in the
     * system zone.
     */
    private fun mondayAt(hour: Int, minute: Int) {
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        rule.server.now = { monday.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant() }
    }

    @Test fun aParentSeesEachChildsWeekAtTheServersTime() = runBlocking {
        mondayAt(8, 10)
        val cal = rule.clientOf("rodic").calendar()
        // 490 is the minutes since midnight of 08:10, that is 8·60 + 10.
        assertEquals(CalendarNow(1, 490), cal.now)
        assertEquals(listOf("Ema Dvořáková", "Tomáš Dvořák"), cal.calendars.map { it.name })
        val first = cal.calendars[0].events.first()
        assertEquals(listOf("Čeština", "08:00–08:45", "2.A", "Jana Nováková"), listOf(first.title, first.time, first.groupName, first.teacher))
        // Start and end are minutes since midnight: 08:00 is 480 and 08:45 is 525.
        assertEquals(480 to 525, first.start to first.end)
        assertFalse(first.canSetException)
    }

    @Test fun theLessonLocksOnlyItsPupilsAndOnlyItsTeacherMakesAnException() = runBlocking {
        mondayAt(8, 10)
        val ema = rule.clientOf("ema")
        // During the lesson the pupil is locked and the parent is not.
        assertTrue(ema.me().restriction.locked)
        assertFalse(rule.clientOf("rodic").me().restriction.locked)
        val lesson = ema.calendar().calendars.single().events.first { it.title == "Čeština" }
        // A pupil asking for an exception gets 403, and the teacher asking for an unknown lesson
        // id gets 404.
        assertEquals(403, status { rule.clientOf("tomas").setLessonException(lesson.id, true) })
        assertEquals(404, status { rule.clientOf("ucitelka").setLessonException("nic", true) })
        rule.clientOf("ucitelka").setLessonException(lesson.id, true)
        // After the teacher's exception the pupil's heartbeat reports no lock. At 07:55, before
        // the 08:00 start, tomas is not locked either.
        assertFalse(ema.heartbeat().locked)
        mondayAt(7, 55)
        assertFalse(rule.clientOf("tomas").me().restriction.locked)
    }

    @Test fun aSharedNoteIsOnlyReadAndSharingKeepsToContacts() = runBlocking {
        val parentsNote = rule.clientOf("tomas").notes().shared.single()
        assertEquals("Martin Dvořák", parentsNote.owner?.name)
        assertEquals(403, status { rule.clientOf("tomas").updateNote(parentsNote.id, buildJsonObject { put("done", true) }) })
        assertEquals(403, status { rule.clientOf("tomas").deleteNote(parentsNote.id) })
        // Builds an update body that shares a note with the single given user id.
        val share = { id: String -> buildJsonObject { put("shareWith", JsonArray(listOf(JsonPrimitive(id)))) } }
        // The owner sharing the note with u7 is refused with 400.
        assertEquals(400, status { rule.clientOf("rodic").updateNote(parentsNote.id, share("u7")) })
        val ema = rule.clientOf("ema")
        ema.addNote("Tajemství", null)
        // ema's notes report canShare false, and a share update on her own note is refused with
        // 403.
        assertFalse(ema.notes().canShare)
        assertEquals(403, status { ema.updateNote(ema.notes().mine.single().id, share("u4")) })
    }

    @Test fun aGroupsAnnouncementReachesItsPupilsAndParentsAndOnlyStaffPublish() = runBlocking {
        val trip = "Výlet do ZOO"
        assertTrue(trip in rule.clientOf("ema").announcements().items.map { it.title })
        val parentView = rule.clientOf("rodic").announcements().items.single { it.title == trip }
        // The parent sees the group's announcement without the right to delete it, and a delete
        // attempt gets 403.
        assertFalse(parentView.canDelete)
        assertTrue(trip !in rule.clientOf("tomas").announcements().items.map { it.title })
        assertEquals(403, status { rule.clientOf("rodic").deleteAnnouncement(parentView.id) })
        assertEquals(403, status { rule.clientOf("tomas").publishAnnouncement("group:g2", "Ahoj", "Text") })
        // A pupil publishing to a group gets 403, and a teacher publishing to the school target
        // school:s1 gets 400.
        assertEquals(400, status { rule.clientOf("ucitelka").publishAnnouncement("school:s1", "Ahoj", "Text") })
    }
}
