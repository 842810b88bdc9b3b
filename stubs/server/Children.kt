/*
 * The replacement server: parents and teachers over children. A parent's overview of the children,
 * their screen time (the rule feeds restrictionRules: a pupil outside the allowed hours or past the
 * daily limit is locked) and activity (sign-ins, sign-outs and minutes in the app, counted by the
 * heartbeat), children's passwords and picture passwords, the approval of a child's new photo, and
 * the class codes with which small children log in by pictures.
 */
package server

import com.p2p.detska_sit.api.ActivityDay
import com.p2p.detska_sit.api.Approval
import com.p2p.detska_sit.api.ChildActivity
import com.p2p.detska_sit.api.ChildGroup
import com.p2p.detska_sit.api.ChildOverview
import com.p2p.detska_sit.api.ClassCodeResponse
import com.p2p.detska_sit.api.LoginEntry
import com.p2p.detska_sit.api.Restriction
import com.p2p.detska_sit.api.ScreenTime
import com.p2p.detska_sit.ui.PICTURES
import com.p2p.detska_sit.ui.PICTURE_COUNT
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** This area's data on one server. */
private class ChildrenData {
    /** child id to the screen-time rule (only its rule fields are kept) */
    val rules = mutableMapOf<String, ScreenTime>()
    /** (user id, day) to minutes in the app */
    val minutes = mutableMapOf<Pair<String, LocalDate>, Int>()
    /** user id with a sign-in or sign-out */
    val sessions = mutableListOf<Pair<String, LoginEntry>>()
}

private val areas = Collections.synchronizedMap(WeakHashMap<StubServer, ChildrenData>())
private val StubServer.kids: ChildrenData get() = areas.getOrPut(this) { ChildrenData() }

private val zone: ZoneId get() = ZoneId.systemDefault()
private fun StubServer.localNow(): ZonedDateTime = now().atZone(zone)
private val DAY_SHORT = listOf("Po", "Út", "St", "Čt", "Pá", "So", "Ne")
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/** Notes a sign-in or a sign-out (Accounts.kt calls it). */
fun StubServer.logSession(user: User, type: String) {
    kids.sessions += user.id to LoginEntry(type, "mobile", now().toString(), "mobilní aplikace")
}

/** Counts a minute in the app: the app's heartbeat comes once a minute (Accounts.kt calls it). */
fun StubServer.countMinute(user: User) {
    val key = user.id to localNow().toLocalDate()
    kids.minutes[key] = (kids.minutes[key] ?: 0) + 1
}

/** Parents over their children; group leaders over the pupils of their groups; school admins over
 *  the people of their schools; the global admin over everyone. */
fun StubServer.mayManage(me: User, other: User): Boolean =
    me.role == "ADMIN" || (me.id to other.id) in parentLinks ||
        (other.isStudent && groups.any { it.leads(me) && other.id in it.members }) ||
        schoolsOf(other).any { me.id in it.admins }

private fun weekend(day: LocalDate) = day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY

/** The lock that a child's screen-time rule gives now; null without a rule. */
private fun StubServer.screenLock(child: User): Restriction? {
    val rule = kids.rules[child.id] ?: return null
    val t = localNow()
    val today = t.toLocalDate()
    fun from(day: LocalDate) = if (weekend(day)) rule.weekendFrom else rule.weekdayFrom
    val to = if (weekend(today)) rule.weekendTo else rule.weekdayTo
    val used = kids.minutes[child.id to today] ?: 0
    val limit = rule.dailyLimitMin
    val tomorrow = today.plusDays(1).let { it.atTime(LocalTime.parse(from(it).ifEmpty { "00:00" })).atZone(zone) }
    val (message, until) = when {
        from(today).isNotEmpty() && t.toLocalTime() < LocalTime.parse(from(today)) ->
            Pair("Aplikace je dnes otevřená od ${from(today)}.", today.atTime(LocalTime.parse(from(today))).atZone(zone))
        to.isNotEmpty() && t.toLocalTime() >= LocalTime.parse(to) ->
            Pair("Aplikace je dnes otevřená jen do $to. Zase zítra!", tomorrow)
        limit != null && used >= limit -> Pair("Dnešní limit $limit min je vyčerpaný. Zase zítra!", tomorrow)
        else -> return Restriction(usedMinutes = used, limitMinutes = limit)
    }
    return Restriction(true, "screen-time", message, until.toInstant().toString(), used, limit)
}

private fun StubServer.screenTimeOf(child: User): ScreenTime {
    val now = restrictionOf(child)
    return (kids.rules[child.id] ?: ScreenTime()).copy(
        usedTodayMin = kids.minutes[child.id to localNow().toLocalDate()] ?: 0,
        lockedNow = now.locked,
        lockMessage = now.message,
    )
}

private fun StubServer.activityOf(child: User): ChildActivity {
    val today = localNow().toLocalDate()
    val days = (13L downTo 0L).map { today.minusDays(it) }.map { d ->
        ActivityDay(d.toString(), "${DAY_SHORT[d.dayOfWeek.value - 1]} ${d.dayOfMonth}. ${d.monthValue}.", kids.minutes[child.id to d] ?: 0)
    }
    val since = today.minusDays(13).atStartOfDay(zone).toInstant()
    val sessions = kids.sessions.filter { it.first == child.id && Instant.parse(it.second.createdAt) >= since }
        .map { it.second }.sortedByDescending { Instant.parse(it.createdAt) }
    val total = days.sumOf { it.minutes }
    return ChildActivity(days, total, total / days.size, sessions.count { it.type == "login" }, sessions)
}

private fun StubServer.overviewOf(child: User) = ChildOverview(
    child.id, child.name, child.role, child.roleLabel, child.bio, child.avatar, child.pendingPhotoUrl,
    groupsOf(child).map { g ->
        ChildGroup(g.id, g.name, g.type, school(g.schoolId).name, g.members.filterValues { it == "LEADER" }.keys.map { user(it).public() })
    },
)

/** The child of the path whose parent is the caller. */
private fun Call.myChild(): User {
    val child = server.user(param("id"))
    if ((user.id to child.id) !in server.parentLinks) throw HttpError(403, "Tohle může jen rodič dítěte.")
    return child
}

/** "7:30" or "07:30" as "07:30"; empty stays empty. */
private fun Call.hhmm(key: String): String {
    val text = opt(key)?.trim().orEmpty()
    if (text.isEmpty()) return ""
    val m = Regex("(\\d{1,2}):(\\d{2})").matchEntire(text)
    val (h, min) = m?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: (99 to 99)
    if (h > 23 || min > 59) throw HttpError(400, "Čas zadej jako HH:MM, například 14:00.")
    return "%02d:%02d".format(h, min)
}

/** The group of the path, which the caller leads or administers. */
private fun Call.ledGroup(): Group {
    val group = server.group(param("id"))
    val me = user
    if (!group.leads(me) && me.role != "ADMIN" && me.id !in server.school(group.schoolId).admins)
        throw HttpError(403, "Kód třídy spravuje vedoucí skupiny.")
    return group
}

fun StubServer.children() {
    restrictionRules += { screenLock(it) }

    route("GET", "/api/children") { enc(childrenOf(user).map { overviewOf(it) }) }
    route("GET", "/api/children/{id}/screen-time") { enc(screenTimeOf(myChild())) }
    route("PUT", "/api/children/{id}/screen-time") {
        val child = myChild()
        val limit = body["dailyLimitMin"].let { if (isNull(it)) null else (it as? JsonPrimitive)?.intOrNull ?: -1 }
        if (limit != null && limit !in 0..1440) throw HttpError(400, "Denní limit musí být 0 až 1440 minut.")
        val rule = ScreenTime(limit, hhmm("weekdayFrom"), hhmm("weekdayTo"), hhmm("weekendFrom"), hhmm("weekendTo"))
        listOf(rule.weekdayFrom to rule.weekdayTo, rule.weekendFrom to rule.weekendTo).forEach { (from, to) ->
            if (from.isNotEmpty() && to.isNotEmpty() && from >= to) throw HttpError(400, "Začátek musí být dřív než konec.")
        }
        kids.rules[child.id] = rule
        enc(screenTimeOf(child))
    }
    route("GET", "/api/children/{id}/activity") { enc(activityOf(myChild())) }

    route("POST", "/api/users/{id}/password") {
        val other = user(param("id"))
        if (!mayManage(user, other)) throw HttpError(403, "Heslo může nastavit jen rodič, vedoucí skupiny nebo správce školy.")
        val new = str("newPassword")
        if (new.length < 8) throw HttpError(400, "Heslo musí mít aspoň 8 znaků.")
        other.password = new
        audit(user, "nastavil(a) heslo", other.name, schoolsOf(other))
        OK
    }
    route("POST", "/api/users/{id}/picture-password") {
        val child = user(param("id"))
        if (!mayManage(user, child)) throw HttpError(403, "Obrázkové heslo může nastavit jen rodič nebo vedoucí skupiny.")
        if (!child.isStudent) throw HttpError(400, "Obrázkové heslo mají jen děti.")
        if (!has("pictures")) throw HttpError(400, "Chybí údaj pictures.")
        // null removes the picture password
        val pictures = strings("pictures")
        if (pictures != null && (pictures.size != PICTURE_COUNT || pictures.any { it !in PICTURES }))
            throw HttpError(400, "Obrázkové heslo jsou $PICTURE_COUNT obrázky z nabídky.")
        child.picturePassword = pictures
        OK
    }

    route("GET", "/api/approvals") {
        val me = user
        enc(users.filter { it.pendingPhotoUrl != null && it.id != me.id && mayManage(me, it) }.map { Approval(it.public(), it.pendingPhotoUrl!!) })
    }
    route("POST", "/api/approvals/{userId}") {
        val child = user(param("userId"))
        if (!mayManage(user, child)) throw HttpError(403, "Fotku schvaluje rodič nebo vedoucí skupiny.")
        val photo = child.pendingPhotoUrl ?: throw HttpError(404, "Žádná fotka nečeká na schválení.")
        when (str("action")) {
            "approve" -> child.photoUrl = photo
            "reject" -> files.remove(photo.substringAfterLast('/'))
            else -> throw HttpError(400, "Fotku jde jen schválit, nebo zamítnout.")
        }
        child.pendingPhotoUrl = null
        OK
    }

    route("GET", "/api/groups/{id}/login-code") { enc(ClassCodeResponse(ledGroup().loginCode)) }
    route("POST", "/api/groups/{id}/login-code") {
        val group = ledGroup()
        group.loginCode = generateSequence { (1..6).map { CODE_CHARS.random() }.joinToString("") }
            .first { code -> groups.none { it.loginCode == code } }
        enc(ClassCodeResponse(group.loginCode))
    }

    // a few days of use
    val today = localNow().toLocalDate()
    fun session(login: String, daysAgo: Long, from: LocalTime, minutes: Int) {
        val child = userByLogin(login)!!
        val start = today.minusDays(daysAgo).atTime(from).atZone(zone).toInstant()
        kids.sessions += child.id to LoginEntry("login", "mobile", start.toString(), "mobilní aplikace")
        kids.sessions += child.id to LoginEntry("logout", "mobile", start.plusSeconds(minutes * 60L).toString(), "mobilní aplikace")
        kids.minutes[child.id to today.minusDays(daysAgo)] = (kids.minutes[child.id to today.minusDays(daysAgo)] ?: 0) + minutes
    }
    session("tomas", 3, LocalTime.of(16, 10), 40)
    session("tomas", 1, LocalTime.of(17, 0), 25)
    session("ema", 2, LocalTime.of(15, 0), 15)
}
