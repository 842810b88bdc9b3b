/*
 * Checks who may edit a timetable and the bell-time rules, then the academy lesson order and the
 * help and school contact lists, all through per-login clients. lesson builds the JSON body that
 * the lesson calls send.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class TimetableAndHelpServerTest {
    @get:Rule val rule = ServerRule()

    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    /**
     * Always sets day, subject and an empty room. Each extra pair goes in as a number when its
     * value is an Int and as toString() otherwise, so period stays numeric while start, end and
     * groupId are strings. Example: lesson(5, "X", "period" to 1) gives {day: 5, subject: "X",
     * room: "", period: 1}.
     */
    private fun lesson(day: Int, subject: String, vararg more: Pair<String, Any>): JsonObject = buildJsonObject {
        put("day", day); put("subject", subject); put("room", "")
        more.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) }
    }

    @Test fun aTeacherWhoDoesNotLeadTheGroupEditsOnlyOwnLessons() = runBlocking {
        val teacher = rule.clientOf("ucitelka")
        assertEquals(true, teacher.timetableOverview().groups.single { it.id == "g3" }.limited)
        // In g3 the overview marks the teacher as limited, and one of three entries is hers to
        // edit. She may change l6 but not l7, and is refused when deleting, adding a lesson or
        // saving bells there.
        assertEquals(listOf(true, false, false), teacher.timetableOf("g3").entries.map { it.canEdit })
        teacher.updateLesson("l6", lesson(1, "Dějiny", "period" to 1))
        assertEquals("Dějiny", rule.server.lessons.single { it.id == "l6" }.subject)
        assertEquals(403, status { teacher.updateLesson("l7", lesson(1, "Fyzika", "period" to 2)) })
        assertEquals(403, status { teacher.deleteLesson("l6") })
        assertEquals(403, status { teacher.addLesson(lesson(5, "Chemie", "groupId" to "g3", "period" to 1)) })
        assertEquals(403, status { teacher.saveBells("s1", listOf(listOf("08:00", "08:45"))) })
    }

    @Test fun lessonTimesMustMatchABellAndNotClash() = runBlocking {
        val principal = rule.clientOf("reditel")
        // A start and end that match a bell slot set the period, so 12:45–13:30 maps to period 6.
        // Times off the bells get 400.
        principal.addLesson(lesson(5, "Kroužek", "groupId" to "g2", "start" to "12:45", "end" to "13:30"))
        assertEquals(6, rule.server.lessons.single { it.subject == "Kroužek" }.period)
        assertEquals(400, status { principal.addLesson(lesson(5, "Pozdě", "groupId" to "g2", "start" to "14:00", "end" to "15:00")) })
        // A second lesson in g1's day 1, period 1 is refused, and so are bells whose end comes
        // before their start.
        assertEquals(400, status { principal.addLesson(lesson(1, "Znovu", "groupId" to "g1", "period" to 1)) })
        assertEquals(400, status { principal.saveBells("s1", listOf(listOf("09:00", "08:00"))) })
    }

    @Test fun academyLessonsOpenInTurnAndAnswersMustFitTheQuiz() = runBlocking {
        val pupil = rule.clientOf("tomas")
        // a2 stays closed for tomas until a1 is passed, and a single answer that does not fit a1's
        // quiz gets 400.
        assertEquals(403, status { pupil.academyLesson("a2") })
        assertEquals(400, status { pupil.academyAnswer("a1", listOf(1)) })
        // The parent's academy offers only a4.
        assertEquals(listOf("a4"), rule.clientOf("rodic").academy().lessons.map { it.id })
    }

    @Test fun childrenSeeOnlyTheHelpContactsMeantForThem() = runBlocking {
        val pupil = rule.clientOf("tomas")
        assertEquals(listOf("child", "parent", "online", "police"), pupil.helpLines().services.map { it.kind })
        // The pupil sees help contacts h1 and h2, while the parent also sees h3.
        assertEquals(listOf("h1", "h2"), pupil.helpContacts().single().contacts.map { it.id })
        assertEquals(listOf("h1", "h2", "h3"), rule.clientOf("rodic").helpContacts().single().contacts.map { it.id })
    }

    @Test fun aParentSeesTheChildrensSchoolWithItsTeachers() = runBlocking {
        val school = rule.clientOf("rodic").schoolContacts().single()
        assertEquals("ZŠ Lipová" to listOf("Petr Ředitel"), school.name to school.admins.map { it.name })
        assertEquals(listOf("2.A", "Robotika", "8.B"), school.teachers.single { it.name == "Jana Nováková" }.groups)
        // For the teacher login the school contact list is empty.
        assertTrue(rule.clientOf("ucitelka").schoolContacts().isEmpty())
    }
}
