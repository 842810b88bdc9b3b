/*
 * The replacement server: my groups (members and their week's lessons) and timetable editing —
 * the overview of the groups a user may edit, one group's lessons, adding, changing and deleting a
 * lesson, the school's bell times, and the import of a whole timetable from text (checked first,
 * applied on request). Lessons and bells live in StubServer.lessons and StubServer.bells.
 */
package server

import com.p2p.detska_sit.api.ContactPerson
import com.p2p.detska_sit.api.Group as GroupDto
import com.p2p.detska_sit.api.GroupMember
import com.p2p.detska_sit.api.ImportIssueRow
import com.p2p.detska_sit.api.Lesson
import com.p2p.detska_sit.api.SchoolRef
import com.p2p.detska_sit.api.TimetableDetail
import com.p2p.detska_sit.api.TimetableEntryRow
import com.p2p.detska_sit.api.TimetableGroup
import com.p2p.detska_sit.api.TimetableImportGroup
import com.p2p.detska_sit.api.TimetableImportResult
import com.p2p.detska_sit.api.TimetableOverview
import com.p2p.detska_sit.api.TimetableSchool
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private val TEACHER_ROLES = setOf("TEACHER", "CLASS_TEACHER", "METHODIST")

private val allowed = WeakHashMap<StubServer, MutableSet<String>>()

/** Ids of the lessons during which pupils keep the wall and messages (the lesson exception). */
val StubServer.activityAllowed: MutableSet<String> get() = allowed.getOrPut(this) { mutableSetOf() }

private fun StubServer.bellsOf(schoolId: String): List<List<String>> = bells[schoolId].orEmpty()

private fun StubServer.mayManageSchool(user: User, schoolId: String) = user.role == "ADMIN" || user.id in school(schoolId).admins

/** true: the whole timetable of the group; false: only the user's own lessons; null: nothing. */
fun StubServer.timetableRights(user: User, group: Group): Boolean? = when {
    mayManageSchool(user, group.schoolId) || group.leads(user) -> true
    user.role == "METHODIST" && user.id in school(group.schoolId).members -> true
    user.role in TEACHER_ROLES && (user.id in group.members || lessons.any { it.groupId == group.id && it.teacherId == user.id }) -> false
    else -> null
}

private fun StubServer.teachersOf(schoolId: String) =
    school(schoolId).members.keys.map { user(it) }.filter { it.role in TEACHER_ROLES }

private fun StubServer.lessonsOf(groupId: String) =
    lessons.filter { it.groupId == groupId }.sortedWith(compareBy({ it.day }, { it.period }))

private fun Call.int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull

private val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/** Reads a lesson body (POST or PATCH) over [old]: a period, or start and end that match a bell. */
private fun Call.readLesson(id: String, group: Group, old: LessonRecord?, full: Boolean): LessonRecord {
    val bells = server.bellsOf(group.schoolId)
    val day = int("day") ?: old?.day ?: throw HttpError(400, "Chybí den.")
    if (day !in 1..7) throw HttpError(400, "Neplatný den.")
    val period = if (has("start")) {
        val times = listOf(str("start").trim(), str("end").trim())
        bells.indexOf(times).takeIf { it >= 0 }
            ?: throw HttpError(400, "Časy ${times.joinToString("–")} neodpovídají žádné hodině ve zvonění.")
    } else int("period") ?: old?.period ?: throw HttpError(400, "Chybí hodina.")
    if (period !in bells.indices) throw HttpError(400, "Hodina $period ve zvonění školy není.")
    val subject = opt("subject")?.trim() ?: old?.subject.orEmpty()
    if (subject.isEmpty()) throw HttpError(400, "Vyplň předmět.")
    val room = if (has("room")) opt("room")?.trim()?.ifEmpty { null } else old?.room
    val teacherId = if (has("teacherId")) opt("teacherId")?.ifEmpty { null } else old?.teacherId
    if (teacherId != old?.teacherId) {
        if (!full) throw HttpError(403, "Učitele hodiny mění jen ten, kdo spravuje celý rozvrh.")
        if (teacherId != null && server.teachersOf(group.schoolId).none { it.id == teacherId }) throw HttpError(400, "Tento učitel ve škole neučí.")
    }
    server.lessons.firstOrNull { it.groupId == group.id && it.day == day && it.period == period && it.id != id }
        ?.let { throw HttpError(400, "V tu dobu už má skupina ${it.subject}.") }
    bool("allowActivity")?.let { if (it) server.activityAllowed += id else server.activityAllowed -= id }
    return LessonRecord(id, group.id, day, period, subject, room, teacherId)
}

/** The lesson with the path's id, and whether the user may edit all of its group (else only own). */
private fun Call.editable(): Pair<LessonRecord, Boolean> {
    val lesson = server.lessons.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Hodina nenalezena.")
    val full = server.timetableRights(user, server.group(lesson.groupId))
    if (full == null || (!full && lesson.teacherId != user.id)) throw HttpError(403, "Tuto hodinu nemůžeš upravovat.")
    return lesson to full
}

private fun dayOf(text: String): Int? = text.trim().toIntOrNull()
    ?: listOf("po", "út", "st", "čt", "pá", "so", "ne").indexOf(text.trim().lowercase().take(2)).takeIf { it >= 0 }?.plus(1)

fun StubServer.timetable() {
    route("GET", "/api/groups") {
        val me = user
        enc(groupsOf(me).map { g ->
            val leaders = g.members.filterValues { it == "LEADER" }.keys.map { user(it) }
            GroupDto(
                g.id, g.name, g.type, SchoolRef(g.schoolId, school(g.schoolId).name), g.members.getValue(me.id),
                headTeacher = leaders.firstOrNull()?.name,
                timetable = lessonsOf(g.id).map { l -> Lesson(l.day, l.period, l.subject, l.teacherId?.let { user(it).name }, l.room) },
                members = g.members.map { (id, role) -> user(id).let { u -> GroupMember(u.id, u.name, u.role, u.roleLabel, u.bio, u.avatar, role) } },
            )
        })
    }
    route("GET", "/api/timetable") {
        val me = user
        val gid = query["groupId"]
        if (gid == null) {
            val mine = groups.mapNotNull { g -> timetableRights(me, g)?.let { g to it } }
            return@route enc(TimetableOverview(
                mine.map { (g, full) -> TimetableGroup(g.id, g.name, g.type, g.schoolId, school(g.schoolId).name, limited = !full) },
                schools.filter { mayManageSchool(me, it.id) }.map { TimetableSchool(it.id, it.name, bellsOf(it.id)) },
            ))
        }
        val group = group(gid)
        val full = timetableRights(me, group) ?: throw HttpError(403, "Rozvrh této skupiny nemůžeš upravovat.")
        val bells = bellsOf(group.schoolId)
        enc(TimetableDetail(
            entries = lessonsOf(group.id).map { l ->
                TimetableEntryRow(
                    l.id, l.day, l.period, bells.getOrNull(l.period)?.joinToString("–").orEmpty(), l.subject, l.room,
                    l.teacherId, l.teacherId?.let { user(it).name }, l.id in activityAllowed, full || l.teacherId == me.id,
                )
            },
            full = full,
            bells = bells,
            teachers = teachersOf(group.schoolId).map { ContactPerson(it.id, it.name, it.email) },
        ))
    }
    route("POST", "/api/timetable") {
        val group = group(str("groupId"))
        if (timetableRights(user, group) != true) throw HttpError(403, "Do rozvrhu této skupiny nemůžeš přidávat.")
        lessons += readLesson(newId("l"), group, null, true)
        OK
    }
    route("PATCH", "/api/timetable/{id}") {
        val (lesson, full) = editable()
        lessons[lessons.indexOf(lesson)] = readLesson(lesson.id, group(lesson.groupId), lesson, full)
        OK
    }
    route("DELETE", "/api/timetable/{id}") {
        val (lesson, full) = editable()
        if (!full) throw HttpError(403, "Hodiny maže jen ten, kdo spravuje celý rozvrh.")
        lessons -= lesson
        activityAllowed -= lesson.id
        OK
    }
    route("POST", "/api/timetable/bells") {
        val school = school(str("schoolId"))
        if (!mayManageSchool(user, school.id)) throw HttpError(403, "Zvonění nastavuje jen správce školy.")
        val new = (body["bells"] as? JsonArray ?: throw HttpError(400, "Chybí časy zvonění.")).map { it.stringList() }
        new.forEachIndexed { i, b ->
            if (b.size != 2 || b.any { !TIME.matches(it) } || b[0] >= b[1]) throw HttpError(400, "$i. hodina: zadej začátek a konec jako 08:00 a 08:45.")
        }
        bells[school.id] = new
        OK
    }
    route("POST", "/api/timetable/import") {
        val me = user
        val school = school(str("schoolId"))
        val bells = bellsOf(school.id)
        val teachers = teachersOf(school.id)
        val errors = mutableListOf<ImportIssueRow>()
        val warnings = mutableListOf<ImportIssueRow>()
        val found = linkedMapOf<Group, MutableList<LessonRecord>>()
        str("text").lines().forEachIndexed { index, raw ->
            val line = index + 1
            val f = raw.split(';', '\t', '|').map { it.trim() }
            if (raw.isBlank() || raw.trimStart().startsWith("#") || f[0].equals("skupina", ignoreCase = true)) return@forEachIndexed
            fun fail(text: String) { errors += ImportIssueRow(line, text) }
            val group = groups.firstOrNull { it.schoolId == school.id && it.name.equals(f[0], ignoreCase = true) }
            val day = f.getOrNull(1)?.let(::dayOf)
            val period = f.getOrNull(2)?.toIntOrNull()
            val subject = f.getOrNull(3).orEmpty()
            when {
                f.size < 4 -> return@forEachIndexed fail("Řádek potřebuje skupinu, den, hodinu a předmět.")
                group == null -> return@forEachIndexed fail("Skupina „${f[0]}“ ve škole není.")
                timetableRights(me, group) != true -> return@forEachIndexed fail("Rozvrh skupiny ${group.name} nemůžeš měnit.")
                day == null || day !in 1..7 -> return@forEachIndexed fail("Neznámý den „${f[1]}“.")
                period == null || period !in bells.indices -> return@forEachIndexed fail("Hodina „${f[2]}“ ve zvonění školy není.")
                subject.isEmpty() -> return@forEachIndexed fail("Chybí předmět.")
            }
            val list = found.getOrPut(group!!) { mutableListOf() }
            if (list.any { it.day == day && it.period == period }) return@forEachIndexed fail("Skupina ${group.name} už v tu dobu hodinu má.")
            val teacherName = f.getOrNull(5).orEmpty()
            val teacher = teachers.firstOrNull { t -> teacherName.isNotEmpty() && (t.name.equals(teacherName, true) || t.lastName.equals(teacherName, true) || t.login.equals(teacherName, true)) }
            if (teacherName.isNotEmpty() && teacher == null) warnings += ImportIssueRow(line, "Učitele „$teacherName“ ve škole neznám, hodina bude bez učitele.")
            list += LessonRecord("", group.id, day!!, period!!, subject, f.getOrNull(4)?.ifEmpty { null }, teacher?.id)
        }
        if (found.isEmpty() && errors.isEmpty()) throw HttpError(400, "V textu není žádná hodina.")
        val ok = errors.isEmpty()
        val summary = found.map { (g, list) -> TimetableImportGroup(g.name, list.size, lessons.count { it.groupId == g.id }) }
        val apply = ok && bool("apply") == true
        if (apply) found.forEach { (g, list) ->
            lessons.removeAll { it.groupId == g.id }
            lessons += list.map { it.copy(id = newId("l")) }
        }
        enc(TimetableImportResult(ok, apply, errors, warnings, summary))
    }
}
