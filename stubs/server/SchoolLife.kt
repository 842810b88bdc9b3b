/*
 * The replacement server: school life. Notes with reminders and sharing; the calendar, built from
 * the groups' lessons (LessonRecord) and the school bells at the server's clock `now()`, with the
 * lesson exception; announcements. The lesson lock is a restriction rule, kept simple: a pupil is
 * locked during any lesson of their groups unless an exception is set for that lesson, and an
 * exception holds for that lesson (every week) until it is taken back.
 */
package server

import com.p2p.detska_sit.api.Announcement
import com.p2p.detska_sit.api.AnnouncementTarget
import com.p2p.detska_sit.api.AnnouncementsData
import com.p2p.detska_sit.api.CalendarData
import com.p2p.detska_sit.api.CalendarEvent
import com.p2p.detska_sit.api.CalendarNow
import com.p2p.detska_sit.api.Note
import com.p2p.detska_sit.api.NotePerson
import com.p2p.detska_sit.api.NotesData
import com.p2p.detska_sit.api.PersonCalendar
import com.p2p.detska_sit.api.Restriction
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.WeakHashMap

class NoteRecord(val id: String, val ownerId: String, val text: String, var remindAt: Instant?, val createdAt: Instant) {
    var done = false
    val sharedWith = mutableListOf<String>()
}

class AnnouncementRecord(
    val id: String,
    val schoolId: String,
    val groupId: String?,
    val authorId: String,
    val title: String,
    val body: String,
    val audience: String,
    val createdAt: Instant,
)

private class SchoolLife {
    val notes = mutableListOf<NoteRecord>()
    val announcements = mutableListOf<AnnouncementRecord>()
}

private val lives = WeakHashMap<StubServer, SchoolLife>()

private val StubServer.life: SchoolLife get() = synchronized(lives) { lives.getOrPut(this) { SchoolLife() } }

private val LABEL = DateTimeFormatter.ofPattern("d. M. yyyy H:mm")

private fun label(t: Instant): String = LABEL.format(t.atZone(ZoneId.systemDefault()))

private fun minutes(hhmm: String): Int = hhmm.substringBefore(':').trim().toInt() * 60 + hhmm.substringAfter(':').trim().toInt()

/** An ISO date-time with or without an offset, or an instant. */
private fun parseTime(text: String): Instant =
    runCatching { OffsetDateTime.parse(text).toInstant() }
        .recoverCatching { Instant.parse(text) }
        .recoverCatching { LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant() }
        .getOrNull() ?: throw HttpError(400, "Neplatný čas upomínky.")

// ── Notes ───────────────────────────────────────────────────────────────────

/** The people a user can write to: the family and the members of their groups. */
private fun StubServer.noteContacts(me: User): List<NotePerson> {
    val family = parentsOf(me).map { NotePerson(it.id, it.name, "rodič") } + childrenOf(me).map { NotePerson(it.id, it.name, "dítě") }
    val mates = groupsOf(me).flatMap { g -> g.members.keys.filter { it != me.id }.map { NotePerson(it, user(it).name, g.name) } }
    return (family + mates).distinctBy { it.id }
}

/** The smallest children share nothing. */
private fun canShare(me: User) = me.role != "STUDENT_A"

private fun StubServer.noteOf(n: NoteRecord, contacts: List<NotePerson>): Note {
    fun person(id: String) = contacts.firstOrNull { it.id == id } ?: user(id).let { NotePerson(it.id, it.name) }
    return Note(n.id, n.text, n.remindAt?.toString(), n.remindAt?.let(::label), n.done, n.sharedWith.map(::person), person(n.ownerId))
}

private fun StubServer.ownNote(me: User, id: String): NoteRecord {
    val note = life.notes.firstOrNull { it.id == id && (it.ownerId == me.id || me.id in it.sharedWith) }
        ?: throw HttpError(404, "Poznámka nenalezena.")
    if (note.ownerId != me.id) throw HttpError(403, "Sdílenou poznámku nemůžeš měnit.")
    return note
}

// ── Calendar and the lesson lock ─────────────────────────────────────────────

private fun StubServer.lessonsOf(person: User): List<LessonRecord> {
    val mine = groupsOf(person).map { it.id }.toSet()
    return lessons.filter { it.groupId in mine || it.teacherId == person.id }
}

/** The lesson's [start, end] from its school's bells; null when the period has no bell. */
private fun StubServer.timesOf(lesson: LessonRecord): List<String>? =
    groups.firstOrNull { it.id == lesson.groupId }?.let { bells[it.schoolId] }?.getOrNull(lesson.period)?.takeIf { it.size == 2 }

/** The lesson's teacher, the group's leader and the school's admins may set the exception. */
private fun StubServer.mayExcept(me: User, lesson: LessonRecord): Boolean {
    val group = group(lesson.groupId)
    return lesson.teacherId == me.id || group.leads(me) || me.id in school(group.schoolId).admins || me.role == "ADMIN"
}

private fun StubServer.eventOf(me: User, lesson: LessonRecord): CalendarEvent? {
    val (start, end) = timesOf(lesson) ?: return null
    val group = group(lesson.groupId)
    return CalendarEvent(
        id = lesson.id, day = lesson.day, start = minutes(start), end = minutes(end), time = "$start–$end",
        title = lesson.subject, period = lesson.period, groupName = group.name, groupType = group.type,
        teacher = lesson.teacherId?.let { id -> users.firstOrNull { it.id == id }?.name }, room = lesson.room,
        allowActivity = lesson.id in activityAllowed, canSetException = mayExcept(me, lesson),
    )
}

private fun StubServer.clock(): CalendarNow {
    val at = now().atZone(ZoneId.systemDefault())
    return CalendarNow(at.dayOfWeek.value, at.hour * 60 + at.minute)
}

/** Locks a pupil during a lesson of their groups that has no exception. */
private fun StubServer.lessonLock(pupil: User): Restriction? {
    val now = clock()
    val mine = groupsOf(pupil).map { it.id }.toSet()
    val lesson = lessons.filter { it.groupId in mine && it.day == now.day }
        .firstOrNull { l -> l.id !in activityAllowed && timesOf(l)?.let { (s, e) -> now.minutes in minutes(s) until minutes(e) } == true }
        ?: return null
    return Restriction(locked = true, reason = "lesson", message = "Zeď a zprávy jsou teď zavřené.", until = timesOf(lesson)!![1])
}

// ── Announcements ────────────────────────────────────────────────────────────

/** Where a user may publish: school admins to their schools and groups, leaders to their groups. */
private fun StubServer.targetsOf(me: User): List<AnnouncementTarget> {
    if (me.isStudent || me.role == "PARENT") return emptyList()
    val admin = me.role == "ADMIN"
    val ownSchools = schools.filter { admin || me.id in it.admins }
    return ownSchools.map { AnnouncementTarget("school:${it.id}", "Celá škola – ${it.name}") } +
        groups.filter { g -> g.leads(me) || ownSchools.any { it.id == g.schoolId } }.map { AnnouncementTarget("group:${it.id}", it.name) }
}

private fun StubServer.sees(me: User, a: AnnouncementRecord): Boolean {
    if (me.role == "ADMIN" || a.authorId == me.id || me.id in school(a.schoolId).admins) return true
    val people = listOf(me) + childrenOf(me)
    return if (a.groupId != null) people.any { p -> groups.any { it.id == a.groupId && p.id in it.members } }
    else people.any { p -> schoolsOf(p).any { it.id == a.schoolId } }
}

private fun StubServer.mayDelete(me: User, a: AnnouncementRecord) =
    a.authorId == me.id || me.role == "ADMIN" || me.id in school(a.schoolId).admins

private fun StubServer.announce(author: User, target: AnnouncementTarget, title: String, body: String, at: Instant) {
    val (kind, id) = target.id.split(':')
    val groupId = id.takeIf { kind == "group" }
    life.announcements += AnnouncementRecord(newId("a"), groupId?.let { group(it).schoolId } ?: id, groupId, author.id, title, body, target.label, at)
}

fun StubServer.schoolLife() {
    restrictionRules += { lessonLock(it) }

    route("GET", "/api/notes") {
        val me = user
        val contacts = noteContacts(me)
        enc(NotesData(
            canShare = canShare(me),
            mine = life.notes.filter { it.ownerId == me.id }.sortedByDescending { it.createdAt }.sortedBy { it.done }.map { noteOf(it, contacts) },
            shared = life.notes.filter { me.id in it.sharedWith }.sortedByDescending { it.createdAt }.map { noteOf(it, contacts) },
            contacts = if (canShare(me)) contacts else emptyList(),
        ))
    }
    route("POST", "/api/notes") {
        val me = user
        val text = opt("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Napiš text poznámky.")
        if (text.length > 2000) throw HttpError(400, "Poznámka je moc dlouhá (nejvýš 2000 znaků).")
        life.notes += NoteRecord(newId("note"), me.id, text, opt("remindAt")?.let(::parseTime), now())
        OK
    }
    route("PATCH", "/api/notes/{id}") {
        val me = user
        val note = ownNote(me, param("id"))
        bool("done")?.let { note.done = it }
        if (has("remindAt")) note.remindAt = opt("remindAt")?.let(::parseTime)
        strings("shareWith")?.let { ids ->
            if (!canShare(me)) throw HttpError(403, "Poznámky zatím sdílet nemůžeš.")
            if (!noteContacts(me).map { it.id }.containsAll(ids)) throw HttpError(400, "Sdílet můžeš jen s lidmi, kterým můžeš psát.")
            note.sharedWith.clear()
            note.sharedWith += ids.distinct()
        }
        OK
    }
    route("DELETE", "/api/notes/{id}") {
        life.notes -= ownNote(user, param("id"))
        OK
    }

    route("GET", "/api/calendar") {
        val me = user
        val people = (listOf(me) + childrenOf(me)).filter { lessonsOf(it).isNotEmpty() }
        enc(CalendarData(clock(), people.map { p ->
            PersonCalendar(p.id, p.name, lessonsOf(p).mapNotNull { eventOf(me, it) }.sortedWith(compareBy({ it.day }, { it.start })))
        }))
    }
    route("POST", "/api/timetable/{id}/exception") {
        val me = user
        val lesson = lessons.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Hodina nenalezena.")
        if (!mayExcept(me, lesson)) throw HttpError(403, "Výjimku dává jen učitel této hodiny nebo správce školy.")
        if (bool("allow") ?: throw HttpError(400, "Chybí údaj allow.")) activityAllowed += lesson.id else activityAllowed -= lesson.id
        OK
    }

    route("GET", "/api/announcements") {
        val me = user
        enc(AnnouncementsData(
            items = life.announcements.filter { sees(me, it) }.sortedByDescending { it.createdAt }.map { a ->
                Announcement(a.id, a.title, a.body, a.createdAt.toString(), label(a.createdAt), a.audience,
                    users.firstOrNull { it.id == a.authorId }?.name, mayDelete(me, a))
            },
            targets = targetsOf(me),
        ))
    }
    route("POST", "/api/announcements") {
        val me = user
        val targets = targetsOf(me)
        if (targets.isEmpty()) throw HttpError(403, "Oznámení zveřejňují jen učitelé a správci školy.")
        val target = targets.firstOrNull { it.id == opt("target") } ?: throw HttpError(400, "Vyber, komu oznámení patří.")
        val title = opt("title")?.trim().orEmpty()
        val body = opt("body")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(400, "Oznámení musí mít nadpis.")
        if (title.length > 120) throw HttpError(400, "Nadpis je moc dlouhý (nejvýš 120 znaků).")
        if (body.isEmpty()) throw HttpError(400, "Napiš text oznámení.")
        announce(me, target, title, body, now())
        OK
    }
    route("DELETE", "/api/announcements/{id}") {
        val me = user
        val item = life.announcements.firstOrNull { it.id == param("id") && sees(me, it) } ?: throw HttpError(404, "Oznámení nenalezeno.")
        if (!mayDelete(me, item)) throw HttpError(403, "Oznámení může smazat jen jeho autor nebo správce školy.")
        life.announcements -= item
        OK
    }

    // seed: a few notes and announcements
    val start = now().truncatedTo(ChronoUnit.MINUTES)
    life.notes += NoteRecord(newId("note"), "u6", "Přinést výkres na výtvarku", start.plus(Duration.ofDays(1)), start)
    life.notes += NoteRecord(newId("note"), "u4", "Zaplatit obědy na leden", null, start.minusSeconds(3600)).apply { sharedWith += "u6" }
    announce(user("u2"), targetsOf(user("u2")).first(), "Ředitelské volno", "V pátek 19. 12. je ředitelské volno, družina je otevřená.", start.minusSeconds(7200))
    announce(user("u3"), AnnouncementTarget("group:g1", "2.A"), "Výlet do ZOO", "Ve středu jedeme do ZOO, sraz v 8:00 před školou.", start.minusSeconds(3600))
}
