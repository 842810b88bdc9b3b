/*
 * The replacement server: safety administration. The moderation queue (the reports in
 * StubServer.reports and what the filter or the image check held back), the blocked terms (the
 * built-in list, the school's terms and exceptions, proposals and requests to disable) with the
 * check behind StubServer.blockedTermIn, the allowed sites by age band, and the audit log.
 */
package server

import com.p2p.detska_sit.api.AllowedSite
import com.p2p.detska_sit.api.AllowedSites
import com.p2p.detska_sit.api.AuditEntry
import com.p2p.detska_sit.api.BlockedTerm
import com.p2p.detska_sit.api.BuiltInTerm
import com.p2p.detska_sit.api.MessagePerson
import com.p2p.detska_sit.api.ModerationEntry
import com.p2p.detska_sit.api.SiteCategory
import com.p2p.detska_sit.api.TermAdded
import com.p2p.detska_sit.api.TermCategory
import com.p2p.detska_sit.api.TermsOverview
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.WeakHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The moderation state of one report. */
private class ModerationCase(val type: String, val severity: String, var imageUrl: String?) {
    var status = "PENDING"
    var note: String? = null
    var imageLabels: List<String> = emptyList()
    var messageRemoved = false
    var resolvedBy: String? = null
    var resolvedAt: String? = null
}

private class SchoolTerm(
    val id: String, val phrase: String, val kind: String, val category: String, var status: String,
    val addedBy: User, val createdAt: String,
) {
    var reviewedBy: String? = null
    var requested = false
}

private class BuiltInPhrase(val phrase: String, val category: String) {
    var disabled = false
    var requested = false
}

private class SiteGroup(val id: String, var name: String, var bands: List<String>) {
    val sites = mutableListOf<AllowedSite>()
}

private class SafetyData {
    val cases = mutableMapOf<String, ModerationCase>()
    val terms = mutableListOf<SchoolTerm>()
    val builtIn = mutableListOf<BuiltInPhrase>()
    val sites = mutableListOf<SiteGroup>()
}

private val data = WeakHashMap<StubServer, SafetyData>()
private val StubServer.safety: SafetyData get() = synchronized(data) { data.getOrPut(this) { SafetyData() } }

private val CATEGORIES = listOf(
    TermCategory("vulgar", "Vulgarity", true), TermCategory("insult", "Urážky", true),
    TermCategory("violence", "Násilí a výhrůžky", false), TermCategory("risk", "Rizikové chování", false),
)
private val BANDS = listOf("A", "B", "C", "D")
private val MODERATORS = setOf("MODERATOR", "SCHOOL_ADMIN", "ADMIN")
private val APPROVERS = setOf("TEACHER", "CLASS_TEACHER", "METHODIST", "MODERATOR", "SCHOOL_ADMIN", "ADMIN")
/** The outcome of each moderation action: the new status and the audit text. */
private val ACTIONS = mapOf(
    "approve_image" to ("IMAGE_APPROVED" to "schválil(a) zadržený obrázek"),
    "delete_image" to ("IMAGE_DELETED" to "smazal(a) zadržený obrázek"),
    "false_alarm" to ("FALSE_ALARM" to "označil(a) hlášení jako falešný poplach"),
    "remove" to ("REMOVED" to "odstranil(a) nahlášenou zprávu"),
    "escalate" to ("ESCALATED" to "předal(a) hlášení vedení školy"),
)

private fun timeLabel(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("d. M. yyyy H:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
}.getOrDefault(iso)

/** Lower case, no diacritics, digits read as letters (d3b1l), repeated letters once (debiiil). */
private fun norm(text: String): String {
    val plain = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    val letters = plain.map { mapOf('0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's', '7' to 't', '@' to 'a')[it] ?: it }
    return letters.joinToString("").replace(Regex("(.)\\1+"), "$1")
}

/** Whether a phrase stands in a text at the start of a word; other endings (debile, debilové) match too. */
private fun containsPhrase(normText: String, phrase: String) =
    Regex("(?<!\\p{L})" + Regex.escape(norm(phrase))).containsMatchIn(normText)

private fun User.isApprover() = role in APPROVERS
private fun User.isAdmin() = role == "ADMIN"

internal fun StubServer.blockedPhraseIn(text: String): String? {
    val s = safety
    val blocking = CATEGORIES.filter { it.blocks }.map { it.id }
    val active = s.terms.filter { it.status == "APPROVED" }
    // Exceptions are cut out of the text first, so "šprtat se" no longer holds "šprt".
    val clean = active.filter { it.kind == "ALLOW" }.fold(norm(text)) { t, e -> t.replace(norm(e.phrase), " ") }
    val phrases = s.builtIn.filter { !it.disabled && it.category in blocking }.map { it.phrase } +
        active.filter { it.kind == "BLOCK" && it.category in blocking }.map { it.phrase }
    return phrases.firstOrNull { containsPhrase(clean, it) }
}

/** The site of the first web link in a text that isn't on the allowed list, for a pupil in a category of their age band, or null. */
internal fun StubServer.forbiddenSiteIn(text: String, user: User): String? {
    val band = user.role.removePrefix("STUDENT_").takeIf { user.isStudent }
    val allowed = safety.sites.filter { band == null || band in it.bands }.flatMap { c -> c.sites.map { it.domain } }
    return Regex("""https?://([\w.-]+)""", RegexOption.IGNORE_CASE).findAll(text).map { it.groupValues[1].trimEnd('.').lowercase() }
        .firstOrNull { host -> allowed.none { host == it || host.endsWith(".$it") } }
}

/** The reports still waiting in the moderation queue (pending or escalated). */
internal fun StubServer.openReports(): Int =
    reports.count { (safety.cases[it.id]?.status ?: "PENDING") in setOf("PENDING", "ESCALATED") }

fun StubServer.safety() {
    val s = safety
    fun Call.moderator(): User = user.also { if (it.role !in MODERATORS) throw HttpError(403, "Frontu moderace vidí jen moderátoři a správci.") }
    fun Call.adult(): User = user.also { if (it.isStudent) throw HttpError(403, "Seznam výrazů vidí jen dospělí.") }
    fun Call.siteEditor(): User = user.also { if (!it.isAdmin()) throw HttpError(403, "Seznam upravuje administrátor.") }
    fun categoryLabel(id: String) = CATEGORIES.firstOrNull { it.id == id }?.label ?: id
    fun caseOf(r: Report) = s.cases.getOrPut(r.id) { ModerationCase("REPORT", "střední", r.imageUrl) }
    fun person(u: User?) = u?.let { MessagePerson(it.id, it.name, it.roleLabel, it.avatar) } ?: MessagePerson("", "neznámý")
    fun termDto(t: SchoolTerm, me: User) = BlockedTerm(
        t.id, t.phrase, t.kind, t.category, categoryLabel(t.category), t.status, t.addedBy.name, t.reviewedBy,
        t.createdAt, t.addedBy.id == me.id, t.requested,
    )
    fun site(id: String) = s.sites.firstOrNull { it.id == id } ?: throw HttpError(404, "Kategorie nenalezena.")

    // Seed: a reported message, a post held by the filter and an image held by the image check.
    val (ema, tomas) = userByLogin("ema")!! to userByLogin("tomas")!!
    val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGPwd3uKFTEMLQkAx2Rege9i6lUAAAAASUVORK5CYII=")
    val seeded = listOf(
        Report(newId("r"), tomas.id, "MESSAGE", "m1", "Posmívá se mi.", now().minusSeconds(7200).toString(), excerpt = "Jsi úplně nemožnej, v kroužku tě nikdo nechce.", authorId = ema.id, recipientId = tomas.id),
        Report(newId("r"), "", "POST", "p1", "Násilí a výhrůžky: „porveme“", now().minusSeconds(3600).toString(), excerpt = "Po škole se porveme, uvidíš.", authorId = tomas.id),
        Report(newId("r"), "", "POST", "p2", "Automatická kontrola obrázků", now().toString(), storeFile(Part("file", "obrazek.png", "image/png", png)), "Náš výlet", tomas.id),
    )
    reports += seeded
    s.cases[seeded[1].id] = ModerationCase("FILTER", "vysoká", null)
    s.cases[seeded[2].id] = ModerationCase("IMAGE", "nízká", seeded[2].imageUrl).apply { imageLabels = listOf("možná zbraň") }
    s.builtIn += listOf("debil" to "insult", "kretén" to "insult", "idiot" to "insult", "hovno" to "vulgar", "kurva" to "vulgar",
        "zabiju tě" to "violence", "pošli mi fotku" to "risk").map { BuiltInPhrase(it.first, it.second) }
    val teacher = userByLogin("ucitelka")!!
    s.terms += SchoolTerm(newId("t"), "šprt", "BLOCK", "insult", "APPROVED", teacher, now().toString()).apply { reviewedBy = teacher.name }
    s.terms += SchoolTerm(newId("t"), "šprtat se", "ALLOW", "insult", "APPROVED", userByLogin("admin")!!, now().toString())
    s.sites += SiteGroup(newId("c"), "Encyklopedie", BANDS).apply { sites += AllowedSite(newId("w"), "wikipedia.org", "Wikipedie") }
    s.sites += SiteGroup(newId("c"), "Hudba", listOf("C", "D")).apply { sites += AllowedSite(newId("w"), "youtube.com", "YouTube") }

    route("GET", "/api/moderation") {
        moderator()
        val wanted: (String) -> Boolean = when (query["filter"]) {
            "PENDING" -> { st -> st == "PENDING" }
            "ESCALATED" -> { st -> st == "ESCALATED" }
            "RESOLVED" -> { st -> st != "PENDING" && st != "ESCALATED" }
            else -> throw HttpError(400, "Neznámý filtr.")
        }
        enc(reports.filter { wanted(caseOf(it).status) }.sortedByDescending { it.createdAt }.map { r ->
            val c = caseOf(r)
            ModerationEntry(
                r.id, c.type, c.severity, c.status, r.reason.ifBlank { null }, r.excerpt, r.createdAt, timeLabel(r.createdAt),
                person(r.authorId?.let { id -> users.firstOrNull { it.id == id } }), users.firstOrNull { it.id == r.reporterId }?.name,
                users.firstOrNull { it.id == r.recipientId }?.name, c.messageRemoved, c.imageUrl, c.imageLabels, c.resolvedBy, c.resolvedAt, c.note,
            )
        })
    }
    route("POST", "/api/moderation/{id}") {
        val me = moderator()
        val report = reports.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Položka nenalezena.")
        val c = caseOf(report)
        val action = str("action")
        val (status, what) = ACTIONS[action] ?: throw HttpError(400, "Neznámá akce.")
        if (c.status != "PENDING" && c.status != "ESCALATED") throw HttpError(400, "Položka je už vyřízená.")
        if (action == "escalate" && c.status == "ESCALATED") throw HttpError(400, "Položka už je u vedení školy.")
        if (action.endsWith("_image") && c.imageUrl == null) throw HttpError(400, "U položky není obrázek.")
        if (action == "remove" && report.targetType != "MESSAGE") throw HttpError(400, "Odstranit jde jen zprávu.")
        if (action == "delete_image") { files.remove(c.imageUrl!!.substringAfterLast('/')); c.imageUrl = null }
        if (action == "remove") { c.messageRemoved = true; chats[report.targetId]?.removed = true }
        c.status = status
        opt("note")?.trim()?.takeIf { it.isNotEmpty() }?.let { c.note = it }
        if (action != "escalate") { c.resolvedBy = me.name; c.resolvedAt = now().toString() }
        audit(me, what, "${report.targetType} ${report.excerpt.take(40)}".trim())
        OK
    }

    route("GET", "/api/terms") {
        val me = adult()
        val pending = s.terms.filter { it.status == "PENDING" || (me.isAdmin() && it.requested) }
            .filter { me.isAdmin() || (me.isApprover() && it.kind == "BLOCK") }
        enc(TermsOverview(
            canApprove = me.isApprover(), isAdmin = me.isAdmin(), categories = CATEGORIES,
            builtIn = s.builtIn.map { BuiltInTerm(it.phrase, categoryLabel(it.category), it.disabled, it.requested && !me.isAdmin()) },
            approved = s.terms.filter { it.status == "APPROVED" && it.kind == "BLOCK" }.map { termDto(it, me) },
            exceptions = s.terms.filter { it.status == "APPROVED" && it.kind == "ALLOW" }.map { termDto(it, me) },
            pending = pending.map { termDto(it, me) },
            mine = s.terms.filter { it.addedBy.id == me.id && it.status != "APPROVED" }.map { termDto(it, me) },
        ))
    }
    route("POST", "/api/terms") {
        val me = adult()
        val phrase = str("phrase").trim()
        val kind = str("kind")
        val category = str("category")
        if (phrase.isEmpty() || phrase.length > 60) throw HttpError(400, "Napiš slovo nebo frázi (nejvýš 60 znaků).")
        if (kind !in setOf("BLOCK", "ALLOW")) throw HttpError(400, "Neznámý druh výrazu.")
        if (CATEGORIES.none { it.id == category }) throw HttpError(400, "Neznámá kategorie.")
        val listed = s.terms.filter { it.kind == kind && it.status != "REJECTED" }.map { it.phrase } +
            (if (kind == "BLOCK") s.builtIn.map { it.phrase } else emptyList())
        listed.firstOrNull { norm(phrase).startsWith(norm(it)) || norm(it).startsWith(norm(phrase)) }
            ?.let { throw HttpError(400, "„$phrase“ už v seznamu je (jako „$it“).") }
        val approved = if (kind == "ALLOW") me.isAdmin() else me.isApprover()
        val term = SchoolTerm(newId("t"), phrase, kind, category, if (approved) "APPROVED" else "PENDING", me, now().toString())
        if (approved) term.reviewedBy = me.name
        s.terms += term
        audit(me, (if (approved) "přidal(a) " else "navrhl(a) ") + (if (kind == "ALLOW") "výjimku" else "zakázaný výraz"), "„$phrase“ (${categoryLabel(category)})")
        enc(TermAdded(term.status, if (approved) "„$phrase“ je v seznamu a platí hned." else "Návrh „$phrase“ čeká na schválení."))
    }
    route("POST", "/api/terms/builtin") {
        val me = adult()
        val term = s.builtIn.firstOrNull { it.phrase == str("phrase") } ?: throw HttpError(404, "Výraz v základním seznamu není.")
        val enabled = bool("enabled") ?: throw HttpError(400, "Chybí údaj enabled.")
        if (me.isAdmin() || (enabled && me.isApprover())) {
            term.disabled = !enabled
            term.requested = false
            audit(me, if (enabled) "zapnul(a) výraz základního seznamu" else "vypnul(a) výraz základního seznamu", "„${term.phrase}“")
            return@route OK
        }
        if (enabled) throw HttpError(403, "Výrazy zapíná učitel, správce školy nebo administrátor.")
        term.requested = true
        audit(me, "požádal(a) o vypnutí výrazu", "„${term.phrase}“")
        buildJsonObject { put("message", "Žádost o vypnutí „${term.phrase}“ je odeslaná administrátorovi.") }
    }
    route("POST", "/api/terms/{id}") {
        val me = adult()
        val term = s.terms.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Výraz nenalezen.")
        val approve = when (str("action")) { "approve" -> true; "reject" -> false; else -> throw HttpError(400, "Neznámá akce.") }
        if (!me.isApprover()) throw HttpError(403, "Návrhy schvaluje učitel, správce školy nebo administrátor.")
        if (term.status == "APPROVED" && term.requested) {
            // A request to disable a term: granting it removes the term.
            if (!me.isAdmin()) throw HttpError(403, "Žádosti o vypnutí vyřizuje administrátor.")
            if (approve) s.terms.remove(term) else term.requested = false
        } else {
            if (term.status != "PENDING") throw HttpError(400, "Návrh už je vyřízený.")
            if (term.kind == "ALLOW" && !me.isAdmin()) throw HttpError(403, "Výjimky schvaluje administrátor.")
            term.status = if (approve) "APPROVED" else "REJECTED"
            term.reviewedBy = me.name
        }
        audit(me, if (approve) "schválil(a) návrh výrazu" else "zamítl(a) návrh výrazu", "„${term.phrase}“")
        OK
    }
    route("DELETE", "/api/terms/{id}") {
        val me = adult()
        val term = s.terms.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Výraz nenalezen.")
        val allowed = when {
            term.status != "APPROVED" -> term.addedBy.id == me.id
            term.kind == "ALLOW" -> me.isApprover()
            else -> me.isAdmin()
        }
        if (!allowed && (term.status != "APPROVED" || term.kind == "ALLOW")) throw HttpError(403, "Tento výraz odebrat nemůžeš.")
        if (allowed) {
            s.terms.remove(term)
            audit(me, "odebral(a) výraz", "„${term.phrase}“")
            return@route OK
        }
        if (term.requested) throw HttpError(400, "Žádost o vypnutí už administrátor má.")
        term.requested = true
        audit(me, "požádal(a) o vypnutí výrazu", "„${term.phrase}“")
        buildJsonObject { put("message", "Žádost o vypnutí „${term.phrase}“ je odeslaná administrátorovi.") }
    }

    route("GET", "/api/allowed-sites") {
        val me = user
        enc(AllowedSites(me.isAdmin(), BANDS, s.sites.map { SiteCategory(it.id, it.name, it.bands, it.sites.toList()) }))
    }
    route("POST", "/api/allowed-sites") {
        val me = siteEditor()
        when (str("type")) {
            "category" -> {
                val name = str("name").trim()
                if (name.isEmpty()) throw HttpError(400, "Napiš název kategorie.")
                if (s.sites.any { it.name.equals(name, true) }) throw HttpError(400, "Kategorie $name už existuje.")
                s.sites += SiteGroup(newId("c"), name, emptyList())
                audit(me, "přidal(a) kategorii povolených webů", name)
            }
            "site" -> {
                val category = site(str("categoryId"))
                val domain = str("domain").trim().lowercase().substringAfter("://").substringBefore('/').removePrefix("www.")
                if (!Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(domain)) throw HttpError(400, "Neplatná doména.")
                if (category.sites.any { it.domain == domain }) throw HttpError(400, "$domain už v kategorii je.")
                category.sites += AllowedSite(newId("w"), domain, opt("name")?.trim()?.ifEmpty { null } ?: domain)
                audit(me, "povolil(a) web", "$domain (${category.name})")
            }
            else -> throw HttpError(400, "Neznámý druh položky.")
        }
        OK
    }
    route("PATCH", "/api/allowed-sites") {
        val me = siteEditor()
        if (str("type") != "category") throw HttpError(400, "Měnit jde jen kategorie.")
        val category = site(str("id"))
        val bands = strings("bands") ?: throw HttpError(400, "Chybí údaj bands.")
        if (!BANDS.containsAll(bands)) throw HttpError(400, "Neznámá věková skupina.")
        category.bands = BANDS.filter { it in bands }
        audit(me, "změnil(a) věkové skupiny webů", "${category.name}: ${category.bands.joinToString()}")
        OK
    }
    route("DELETE", "/api/allowed-sites") {
        val me = siteEditor()
        val id = query["id"].orEmpty()
        when (query["type"]) {
            "category" -> site(id).let { s.sites.remove(it); audit(me, "smazal(a) kategorii povolených webů", it.name) }
            "site" -> {
                val owner = s.sites.firstOrNull { c -> c.sites.any { it.id == id } } ?: throw HttpError(404, "Web nenalezen.")
                val site = owner.sites.first { it.id == id }
                owner.sites.remove(site)
                audit(me, "odebral(a) povolený web", "${site.domain} (${owner.name})")
            }
            else -> throw HttpError(400, "Neznámý druh položky.")
        }
        OK
    }

    route("GET", "/api/audit") {
        val me = user
        val mySchools = schoolsOf(me).map { it.id }
        if (!me.isAdmin() && me.role !in setOf("SCHOOL_ADMIN", "MODERATOR")) throw HttpError(403, "Záznam změn vidí jen správci.")
        val schoolId = query["schoolId"]
        if (schoolId != null && !me.isAdmin() && schoolId !in mySchools) throw HttpError(403, "Záznam změn této školy nevidíš.")
        val q = query["q"].orEmpty().trim().lowercase()
        enc(auditLog.asReversed().filter { r ->
            (if (schoolId != null) schoolId in r.schoolIds else me.isAdmin() || r.schoolIds.any { it in mySchools }) &&
                (q.isEmpty() || listOf(r.actor.name, r.target, r.action).any { it.lowercase().contains(q) })
        }.take(200).map { AuditEntry(it.id, it.createdAt, timeLabel(it.createdAt), it.actor.name, it.action, it.target) })
    }
}
