/*
 * The replacement server: administration. The overview of schools, users and parent links; schools,
 * their members and help contacts; groups and their members; accounts, their details, roles and
 * passwords; parent–child links; system info; the import of a school from a text file and its sample.
 * Changes to accounts, memberships, parent links and passwords go to the audit log.
 * The global admin (role ADMIN) manages everything; a school admin only the schools they administer,
 * and only the global admin gives the admin-only roles.
 *
 * The import file has sections and lines of fields split by ';':
 *   [ŠKOLA] name; town                   (only where no school is chosen)
 *   [TŘÍDA 2.A] / [KROUŽEK Robotika] / [SKUPINA Sbor]
 *   učitel; first name; last name[; e-mail]   leads the group
 *   žák; first name; last name; grade         (the grade gives the age band)
 *   rodič; first name; last name; child's first and last name (a pupil of the file or of the school)
 * Pupils of a group who are not in its section are taken out of it.
 */
package server

import com.p2p.detska_sit.api.ADMIN_ONLY_ROLES
import com.p2p.detska_sit.api.AdminGroup
import com.p2p.detska_sit.api.AdminMember
import com.p2p.detska_sit.api.AdminOverview
import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.HelpContact
import com.p2p.detska_sit.api.ImportCounts
import com.p2p.detska_sit.api.ImportCredential
import com.p2p.detska_sit.api.ImportIssue
import com.p2p.detska_sit.api.ImportResult
import com.p2p.detska_sit.api.ImportSchool
import com.p2p.detska_sit.api.ImportStats
import com.p2p.detska_sit.api.ParentLink
import com.p2p.detska_sit.api.ROLE_OPTIONS
import com.p2p.detska_sit.api.RoleCount
import com.p2p.detska_sit.api.SCHOOL_ADMIN_ELIGIBLE_ROLES
import com.p2p.detska_sit.api.SystemInfo
import java.text.Normalizer

private val User.isGlobalAdmin: Boolean get() = role == "ADMIN"

/** The schools [actor] administers; someone who administers none may not use the admin endpoints. */
fun StubServer.managedSchools(actor: User): List<School> {
    val list = if (actor.isGlobalAdmin) schools.toList() else schools.filter { actor.id in it.admins }
    if (list.isEmpty() && !actor.isGlobalAdmin) throw HttpError(403, "Nemáš oprávnění ke správě.")
    return list
}

private fun StubServer.managedSchool(actor: User, id: String): School {
    val school = school(id)
    if (school !in managedSchools(actor)) throw HttpError(403, "Tuto školu nespravuješ.")
    return school
}

/** The people of a school: its members, admins and the members of its groups. */
private fun StubServer.peopleOf(school: School): List<User> {
    val ids = school.members.keys + school.admins + groups.filter { it.schoolId == school.id }.flatMap { it.members.keys }
    return users.filter { it.id in ids }
}

/** The users [actor] may see and change: everyone for the global admin, else the people of their schools. */
private fun StubServer.visibleUsers(actor: User): List<User> =
    if (actor.isGlobalAdmin) users.toList() else managedSchools(actor).flatMap { peopleOf(it) }.distinct()

private fun StubServer.visibleUser(actor: User, id: String): User {
    val user = user(id)
    if (user !in visibleUsers(actor)) throw HttpError(403, "Tento účet nespravuješ.")
    return user
}

private fun StubServer.adminSchoolOf(school: School): AdminSchool {
    val own = groups.filter { it.schoolId == school.id }
    val people = peopleOf(school)
    return AdminSchool(
        school.id, school.name, school.city, school.address, school.phone, school.email, school.web,
        admins = school.admins.toList(),
        members = school.members.map { (id, role) -> AdminMember(id, role) },
        groups = own.map { g -> AdminGroup(g.id, g.name, g.type, g.members.map { (id, role) -> AdminMember(id, role) }) },
        classes = own.count { it.type == "CLASS" },
        clubs = own.count { it.type != "CLASS" },
        students = people.count { it.isStudent },
        parents = people.count { it.role == "PARENT" },
    )
}

private fun StubServer.adminUserOf(user: User): AdminUser {
    val roles = listOf(user.role) + user.extraRoles
    fun label(role: String) = ROLE_OPTIONS.firstOrNull { it.first == role }?.second ?: role
    return AdminUser(
        id = user.id, username = user.login, email = user.email, name = user.name,
        firstName = user.firstName, lastName = user.lastName, role = user.role, roleLabel = user.roleLabel,
        schoolIds = schoolsOf(user).map { it.id }, grade = user.grade?.toIntOrNull(), birthDate = user.birthDate,
        phone = user.phone, roles = roles, roleLabels = roles.map(::label), bio = user.bio, hasPhoto = user.photoUrl != null,
    )
}

private fun StubServer.overviewOf(actor: User, schools: List<School>): AdminOverview {
    val people = if (actor.isGlobalAdmin && schools.size == this.schools.size) users.toList()
    else schools.flatMap { peopleOf(it) }.distinct()
    val ids = people.map { it.id }.toSet()
    return AdminOverview(
        scope = if (actor.isGlobalAdmin) "ADMIN" else "SCHOOL",
        schools = schools.map { adminSchoolOf(it) },
        users = people.sortedBy { it.lastName + " " + it.firstName }.map { adminUserOf(it) },
        parentLinks = parentLinks.filter { it.first in ids || it.second in ids }.map { ParentLink(it.first, it.second) },
    )
}

private fun checkRole(actor: User, role: String) {
    if (ROLE_OPTIONS.none { it.first == role }) throw HttpError(400, "Neznámá role.")
    if (role in ADMIN_ONLY_ROLES && !actor.isGlobalAdmin) throw HttpError(403, "Tuto roli může udělit jen administrátor.")
}

private fun StubServer.checkLogin(login: String, except: User? = null) {
    if (login.isBlank()) throw HttpError(400, "Zadej přihlašovací jméno.")
    val other = userByLogin(login)
    if (other != null && other != except) throw HttpError(400, "Přihlašovací jméno už má jiný účet.")
}

private fun checkPassword(password: String) {
    if (password.length < 8) throw HttpError(400, "Heslo musí mít aspoň 8 znaků.")
}

private fun StubServer.removeFromSchool(school: School, userId: String) {
    school.admins -= userId
    school.members -= userId
    groups.filter { it.schoolId == school.id }.forEach { it.members -= userId }
}

fun StubServer.admin() {
    route("GET", "/api/admin/overview") { enc(overviewOf(user, managedSchools(user))) }

    route("GET", "/api/admin/schools/{id}/overview") { enc(overviewOf(user, listOf(managedSchool(user, param("id"))))) }

    route("POST", "/api/admin/schools") {
        if (!user.isGlobalAdmin) throw HttpError(403, "Školu zakládá jen administrátor.")
        val name = str("name").trim()
        if (name.isEmpty()) throw HttpError(400, "Zadej název školy.")
        val school = School(newId("s"), name, opt("city")?.trim()?.ifEmpty { null })
        schools += school
        enc(adminSchoolOf(school))
    }

    route("PATCH", "/api/admin/schools/{id}") {
        val school = managedSchool(user, param("id"))
        val name = str("name").trim()
        if (name.isEmpty()) throw HttpError(400, "Zadej název školy.")
        school.name = name
        fun field(key: String) = opt(key)?.trim()?.ifEmpty { null }
        school.city = field("city"); school.address = field("address"); school.phone = field("phone")
        school.email = field("email"); school.web = field("web")
        OK
    }

    route("DELETE", "/api/admin/schools/{id}") {
        if (!user.isGlobalAdmin) throw HttpError(403, "Školu maže jen administrátor.")
        val school = school(param("id"))
        groups.removeAll { it.schoolId == school.id }
        schools -= school
        OK
    }

    route("POST", "/api/admin/schools/{id}/members") {
        val school = managedSchool(user, param("id"))
        val member = visibleUser(user, str("userId"))
        when (str("role")) {
            "ADMIN" -> {
                if (member.role !in SCHOOL_ADMIN_ELIGIBLE_ROLES && member.extraRoles.none { it in SCHOOL_ADMIN_ELIGIBLE_ROLES })
                    throw HttpError(400, "Správcem školy může být jen učitel nebo metodik.")
                school.admins += member.id
                school.members[member.id] = "ADMIN"
            }
            "MEMBER" -> school.members.putIfAbsent(member.id, "MEMBER")
            else -> throw HttpError(400, "Neznámá role ve škole.")
        }
        audit(user, if (str("role") == "ADMIN") "přidal(a) správce školy" else "přidal(a) do školy", member.name, listOf(school))
        OK
    }

    route("DELETE", "/api/admin/schools/{id}/members") {
        val school = managedSchool(user, param("id"))
        val userId = query["userId"] ?: throw HttpError(400, "Chybí údaj userId.")
        if (userId in school.admins && !user.isGlobalAdmin) throw HttpError(403, "Správce školy může odebrat jen administrátor.")
        if (userId in school.admins) {
            // taking the admin rights keeps the person in the school as a member
            school.admins -= userId
            school.members[userId] = "MEMBER"
        } else removeFromSchool(school, userId)
        OK
    }

    route("POST", "/api/admin/groups") {
        val school = managedSchool(user, str("schoolId"))
        val name = str("name").trim()
        if (name.isEmpty()) throw HttpError(400, "Zadej název skupiny.")
        val type = str("type")
        if (type !in setOf("CLASS", "CLUB", "OTHER")) throw HttpError(400, "Neznámý typ skupiny.")
        if (groups.any { it.schoolId == school.id && it.name.equals(name, ignoreCase = true) })
            throw HttpError(400, "Skupina s tímto názvem už ve škole je.")
        val group = Group(newId("g"), school.id, name, type)
        groups += group
        enc(AdminGroup(group.id, group.name, group.type))
    }

    route("DELETE", "/api/admin/groups/{id}") {
        val group = group(param("id"))
        managedSchool(user, group.schoolId)
        groups -= group
        OK
    }

    route("POST", "/api/admin/groups/{id}/members") {
        val group = group(param("id"))
        val school = managedSchool(user, group.schoolId)
        val member = visibleUser(user, str("userId"))
        val role = str("role")
        if (role !in setOf("LEADER", "MEMBER")) throw HttpError(400, "Neznámá role ve skupině.")
        if (role == "LEADER" && member.isStudent) throw HttpError(400, "Žák nemůže skupinu vést.")
        group.members[member.id] = role
        school.members.putIfAbsent(member.id, "MEMBER")
        audit(user, "přidal(a) do skupiny ${group.name}", member.name, listOf(school))
        OK
    }

    route("DELETE", "/api/admin/groups/{id}/members") {
        val group = group(param("id"))
        managedSchool(user, group.schoolId)
        group.members -= (query["userId"] ?: throw HttpError(400, "Chybí údaj userId."))
        OK
    }

    route("GET", "/api/admin/schools/{id}/help-contacts") { enc(managedSchool(user, param("id")).helpContacts.toList()) }

    fun Call.saveContact(edit: Boolean): kotlinx.serialization.json.JsonElement {
        val school = managedSchool(user, param("id"))
        val title = str("title").trim()
        val name = str("name").trim()
        if (title.isEmpty() || name.isEmpty()) throw HttpError(400, "Vyplň funkci a jméno.")
        val userId = opt("userId")?.ifEmpty { null }
        if (userId != null && peopleOf(school).none { it.id == userId }) throw HttpError(400, "Ten účet do školy nepatří.")
        fun field(key: String) = opt(key)?.trim()?.ifEmpty { null }
        val id = if (edit) str("id") else newId("hc")
        val contact = HelpContact(id, title, name, field("phone"), field("email"), field("note"), bool("forChildren") ?: false, userId)
        if (edit) {
            val index = school.helpContacts.indexOfFirst { it.id == id }
            if (index < 0) throw HttpError(404, "Kontakt nenalezen.")
            school.helpContacts[index] = contact
        } else school.helpContacts += contact
        return enc(contact)
    }
    route("POST", "/api/admin/schools/{id}/help-contacts") { saveContact(edit = false) }
    route("PATCH", "/api/admin/schools/{id}/help-contacts") { saveContact(edit = true) }

    route("DELETE", "/api/admin/schools/{id}/help-contacts") {
        val school = managedSchool(user, param("id"))
        if (!school.helpContacts.removeIf { it.id == query["id"] }) throw HttpError(404, "Kontakt nenalezen.")
        OK
    }

    route("GET", "/api/admin/system") {
        if (!user.isGlobalAdmin) throw HttpError(403, "Jen pro administrátora.")
        enc(SystemInfo(
            usersByRole = users.groupBy { it.role }.map { (role, list) -> RoleCount(role, list.first().roleLabel, list.size) },
            schools = schools.size,
            groups = groups.size,
            parentLinks = parentLinks.size,
            files = files.size,
            storageBytes = files.values.sumOf { it.bytes.size.toLong() },
            pendingPhotos = users.count { it.pendingPhotoUrl != null },
            pendingModeration = openReports(),
            storageOk = true,
        ))
    }

    route("POST", "/api/admin/users") {
        val role = str("role")
        checkRole(user, role)
        val login = str("username").trim()
        checkLogin(login)
        val first = str("firstName").trim()
        val last = str("lastName").trim()
        if (first.isEmpty() || last.isEmpty()) throw HttpError(400, "Zadej jméno a příjmení.")
        val password = str("password")
        checkPassword(password)
        val schoolId = opt("schoolId").orEmpty()
        val school = if (schoolId.isEmpty()) {
            if (!user.isGlobalAdmin) throw HttpError(400, "Vyber školu.")
            null
        } else managedSchool(user, schoolId)
        val created = User(newId("u"), login, password, first, last, role, opt("email")?.trim()?.ifEmpty { null })
        users += created
        school?.members?.put(created.id, "MEMBER")
        audit(user, "založil(a) účet", "${created.name} (${created.login})", listOfNotNull(school))
        enc(adminUserOf(created))
    }

    route("PATCH", "/api/admin/users/{id}") {
        val target = visibleUser(user, param("id"))
        if (target.isGlobalAdmin && !user.isGlobalAdmin) throw HttpError(403, "Účet administrátora mění jen administrátor.")
        if (bool("removePhoto") == true) {
            target.photoUrl = null
            target.pendingPhotoUrl = null
            return@route OK
        }
        val login = opt("username")?.trim() ?: target.login
        checkLogin(login, except = target)
        val role = opt("role") ?: target.role
        if (role != target.role) checkRole(user, role)
        val extra = strings("extraRoles")
        extra?.filter { it !in target.extraRoles }?.forEach { checkRole(user, it) }
        val grade = opt("grade")?.trim()
        if (grade != null && grade.isNotEmpty() && grade.toIntOrNull() == null) throw HttpError(400, "Ročník musí být číslo.")
        val first = opt("firstName")?.trim() ?: target.firstName
        val last = opt("lastName")?.trim() ?: target.lastName
        if (first.isEmpty() || last.isEmpty()) throw HttpError(400, "Zadej jméno a příjmení.")
        target.login = login
        target.firstName = first
        target.lastName = last
        target.role = role
        if (has("email")) target.email = opt("email")?.trim()?.ifEmpty { null }
        if (has("phone")) target.phone = opt("phone")?.trim()?.ifEmpty { null }
        if (has("bio")) target.bio = opt("bio")?.trim()?.ifEmpty { null }
        if (grade != null) target.grade = grade.ifEmpty { null }
        if (has("birthDate")) target.birthDate = opt("birthDate")?.trim()?.ifEmpty { null }
        if (extra != null) target.extraRoles = extra.filter { it != role }.distinct()
        if (target.isStudent) target.extraRoles = emptyList()
        OK
    }

    route("POST", "/api/admin/parents") {
        val child = visibleUser(user, str("childId"))
        val parent = if (has("parentLogin")) {
            val login = str("parentLogin").trim()
            users.firstOrNull { it.login.equals(login, true) || it.email.equals(login, true) }
                ?: throw HttpError(404, "Účet s tímto přihlašovacím jménem nebo e-mailem neexistuje.")
        } else visibleUser(user, str("parentId"))
        if (parent == child) throw HttpError(400, "Nelze propojit účet se sebou.")
        if (parent.isStudent) throw HttpError(400, "Žák nemůže být rodičem.")
        if (parent.id to child.id !in parentLinks) parentLinks += parent.id to child.id
        // linking makes an adult a parent as well, and a parent from elsewhere joins the child's schools
        if (parent.role != "PARENT" && "PARENT" !in parent.extraRoles) parent.extraRoles += "PARENT"
        if (!user.isGlobalAdmin) managedSchools(user).filter { child in peopleOf(it) }.forEach { it.members.putIfAbsent(parent.id, "MEMBER") }
        audit(user, "propojil(a) rodiče s dítětem", "${parent.name} → ${child.name}", schoolsOf(child))
        OK
    }

    route("DELETE", "/api/admin/parents") {
        val parentId = query["parentId"] ?: throw HttpError(400, "Chybí údaj parentId.")
        val childId = query["childId"] ?: throw HttpError(400, "Chybí údaj childId.")
        val visible = visibleUsers(user).map { it.id }
        if (parentId !in visible && childId !in visible) throw HttpError(403, "Tuto vazbu nespravuješ.")
        if (!parentLinks.remove(parentId to childId)) throw HttpError(404, "Vazba nenalezena.")
        OK
    }

    route("POST", "/api/school-import") { schoolImport() }

    // the import screen's sample file, opened in the browser without a login
    route("GET", "/vzor-import-skoly.txt") {
        val bytes = IMPORT_SAMPLE.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        null
    }
}

/** A sample of the import file in the format above. */
private val IMPORT_SAMPLE = """
    # Vzorový soubor importu školy: sekce v hranatých závorkách, pole řádku oddělená středníkem.
    [ŠKOLA] ZŠ Vzorová; Vzorov
    [TŘÍDA 1.A]
    učitel; Jana; Nováková; jana.novakova@skola.example
    žák; Petr; Svoboda; 1
    rodič; Eva; Svobodová; Petr Svoboda
    [KROUŽEK Šachy]
    učitel; Jana; Nováková
    žák; Petr; Svoboda; 1
""".trimIndent() + "\n"


private class ImportPerson(val line: Int, val role: String, val first: String, val last: String, val extra: String, val group: Int) {
    /** One person may stand in several sections. */
    val key: List<String> get() = listOf(role, first.lowercase(), last.lowercase())
}

private class ImportSection(val line: Int, val type: String, val name: String)

private fun ascii(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^a-z0-9]"), "")

private fun bandOf(grade: Int): String = when {
    grade <= 3 -> "STUDENT_A"
    grade <= 6 -> "STUDENT_B"
    grade <= 8 -> "STUDENT_C"
    else -> "STUDENT_D"
}

private fun Call.schoolImport(): kotlinx.serialization.json.JsonElement? {
    val actor = user
    val apply = bool("apply") ?: false
    val chosen = opt("schoolId").orEmpty()
    val errors = mutableListOf<ImportIssue>()
    val sections = mutableListOf<ImportSection>()
    val people = mutableListOf<ImportPerson>()
    var schoolLine: Pair<String, String?>? = null

    str("text").lines().forEachIndexed { index, raw ->
        val line = index + 1
        val text = raw.trim()
        if (text.isEmpty() || text.startsWith("#")) return@forEachIndexed
        if (text.startsWith("[")) {
            val head = text.substringAfter("[").substringBefore("]").trim()
            val word = head.substringBefore(" ").uppercase()
            val rest = head.substringAfter(" ", "").trim()
            when (word) {
                "ŠKOLA" -> {
                    val fields = text.substringAfter("]").split(";").map { it.trim() }
                    if (fields[0].isEmpty()) errors += ImportIssue(line, "Chybí název školy.")
                    else schoolLine = fields[0] to fields.getOrNull(1)?.ifEmpty { null }
                }
                "TŘÍDA", "KROUŽEK", "SKUPINA" ->
                    if (rest.isEmpty()) errors += ImportIssue(line, "Chybí název třídy nebo kroužku.")
                    else sections += ImportSection(line, mapOf("TŘÍDA" to "CLASS", "KROUŽEK" to "CLUB").getOrDefault(word, "OTHER"), rest)
                else -> errors += ImportIssue(line, "Neznámá sekce [$head].")
            }
            return@forEachIndexed
        }
        val fields = text.split(";").map { it.trim() }
        val role = when (fields[0].lowercase()) {
            "učitel", "učitelka" -> "TEACHER"
            "žák", "žákyně" -> "STUDENT"
            "rodič" -> "PARENT"
            else -> { errors += ImportIssue(line, "Neznámý druh řádku „${fields[0]}“."); return@forEachIndexed }
        }
        if (sections.isEmpty()) { errors += ImportIssue(line, "Řádek patří pod sekci [TŘÍDA …] nebo [KROUŽEK …]."); return@forEachIndexed }
        val first = fields.getOrNull(1).orEmpty()
        val last = fields.getOrNull(2).orEmpty()
        val extra = fields.getOrNull(3).orEmpty()
        when {
            first.isEmpty() || last.isEmpty() -> errors += ImportIssue(line, "Chybí jméno nebo příjmení.")
            role == "STUDENT" && extra.toIntOrNull() == null -> errors += ImportIssue(line, "U žáka chybí ročník (číslo).")
            role == "PARENT" && extra.isEmpty() -> errors += ImportIssue(line, "U rodiče chybí jméno dítěte.")
            else -> people += ImportPerson(line, role, first, last, extra, sections.lastIndex)
        }
    }

    // the school: the chosen one, else the [ŠKOLA] section (a new school only for the global admin)
    var school: School? = null
    var newSchool: Pair<String, String?>? = null
    if (chosen.isNotEmpty()) school = server.managedSchool(actor, chosen)
    else {
        val head = schoolLine
        if (!actor.isGlobalAdmin) throw HttpError(403, "Vyber školu.")
        if (head == null) errors += ImportIssue(0, "Chybí sekce [ŠKOLA] nebo výběr školy.")
        else school = server.schools.firstOrNull { it.name.equals(head.first, true) } ?: run { newSchool = head; null }
    }
    val schoolName = school?.name ?: newSchool?.first
    val existing = school?.let { server.peopleOf(it) }.orEmpty()
    fun find(p: ImportPerson) = existing.firstOrNull {
        it.firstName.equals(p.first, true) && it.lastName.equals(p.last, true) &&
            (if (p.role == "STUDENT") it.isStudent else !it.isStudent)
    }
    val pupils = people.filter { it.role == "STUDENT" }
    people.filter { it.role == "PARENT" }.forEach { p ->
        val known = pupils.any { "${it.first} ${it.last}".equals(p.extra, true) } ||
            existing.any { it.isStudent && it.name.equals(p.extra, true) }
        if (!known) errors += ImportIssue(p.line, "Dítě „${p.extra}“ v souboru ani ve škole není.")
    }

    val counts = mutableMapOf<String, IntArray>()
    fun count(key: String, created: Boolean) { counts.getOrPut(key) { IntArray(2) }[if (created) 0 else 1]++ }
    val changes = mutableListOf<String>()
    sections.forEach { s ->
        val known = school?.let { sc -> server.groups.firstOrNull { it.schoolId == sc.id && it.name.equals(s.name, true) } }
        count("groups", known == null)
        changes += (if (known == null) "Nová skupina " else "Skupina ") + s.name
    }
    val unique = people.distinctBy { it.key }
    unique.forEach { p ->
        val key = mapOf("TEACHER" to "teachers", "STUDENT" to "students", "PARENT" to "parents").getValue(p.role)
        val found = find(p)
        count(key, found == null)
        if (found == null) changes += "Nový účet: ${p.first} ${p.last}"
    }
    // pupils of the file's groups who are not in its sections leave them
    var removed = 0
    sections.forEachIndexed { i, s ->
        val group = school?.let { sc -> server.groups.firstOrNull { it.schoolId == sc.id && it.name.equals(s.name, true) } } ?: return@forEachIndexed
        val listed = people.filter { it.group == i && it.role == "STUDENT" }.mapNotNull { find(it)?.id }
        group.members.filter { (id, role) -> role == "MEMBER" && server.user(id).isStudent && id !in listed }.forEach { (id, _) ->
            removed++
            changes += "${server.user(id).name} odchází ze skupiny ${group.name}"
        }
    }

    val ok = errors.isEmpty()
    fun stats() = ImportStats(
        teachers = counts["teachers"].let { ImportCounts(it?.get(0) ?: 0, it?.get(1) ?: 0) },
        students = counts["students"].let { ImportCounts(it?.get(0) ?: 0, it?.get(1) ?: 0) },
        parents = counts["parents"].let { ImportCounts(it?.get(0) ?: 0, it?.get(1) ?: 0) },
        groups = counts["groups"].let { ImportCounts(it?.get(0) ?: 0, it?.get(1) ?: 0) },
        removedMemberships = removed,
        lessons = 0,
    )
    val importSchool = schoolName?.let { ImportSchool(school?.id, it, school == null) }
    val roleLabels = mapOf("TEACHER" to "Učitel", "STUDENT" to "Žák", "PARENT" to "Rodič")
    fun info(p: ImportPerson) = if (p.role == "PARENT") "rodič: ${p.extra}" else sections[p.group].name
    if (!ok || !apply) {
        val preview = unique.filter { find(it) == null }.map { ImportCredential("${it.first} ${it.last}", roleLabels.getValue(it.role), "", null, info(it)) }
        val result = ImportResult(ok, false, errors, emptyList(), importSchool, stats(), changes, preview)
        if (!ok) {
            // the problems stop the import: 422 with the result, which the app reads as an answer
            val bytes = enc(result).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(422, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return null
        }
        return enc(result)
    }

    // apply
    val target = school ?: School(server.newId("s"), newSchool!!.first, newSchool!!.second).also { server.schools += it }
    val credentials = mutableListOf<ImportCredential>()
    val made = mutableMapOf<List<String>, User>()
    unique.forEach { p ->
        val found = find(p)
        val account = found ?: run {
            var login = ascii(p.first) + "." + ascii(p.last)
            var n = 1
            while (server.userByLogin(login) != null) login = ascii(p.first) + "." + ascii(p.last) + (++n)
            val password = (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
            val role = when (p.role) { "STUDENT" -> bandOf(p.extra.toInt()); else -> p.role }
            User(server.newId("u"), login, password, p.first, p.last, role).also {
                server.users += it
                server.audit(actor, "založil(a) účet", "${it.name} ($login)", listOf(target))
                credentials += ImportCredential(it.name, roleLabels.getValue(p.role), login, password, info(p))
            }
        }
        if (p.role == "STUDENT") { account.grade = p.extra; account.role = bandOf(p.extra.toInt()) }
        if (p.role == "TEACHER" && p.extra.isNotEmpty()) account.email = p.extra
        target.members.putIfAbsent(account.id, "MEMBER")
        made[p.key] = account
    }
    sections.forEachIndexed { i, s ->
        val group = server.groups.firstOrNull { it.schoolId == target.id && it.name.equals(s.name, true) }
            ?: Group(server.newId("g"), target.id, s.name, s.type).also { server.groups += it }
        val here = people.filter { it.group == i }
        val listed = here.filter { it.role == "STUDENT" }.map { made.getValue(it.key).id }
        group.members.keys.filter { id -> group.members[id] == "MEMBER" && server.user(id).isStudent && id !in listed }.forEach { group.members -= it }
        here.forEach { p ->
            val account = made.getValue(p.key)
            when (p.role) {
                "TEACHER" -> group.members[account.id] = "LEADER"
                "STUDENT" -> group.members[account.id] = "MEMBER"
                "PARENT" -> {
                    val child = made.values.firstOrNull { it.isStudent && it.name.equals(p.extra, true) }
                        ?: server.peopleOf(target).first { it.isStudent && it.name.equals(p.extra, true) }
                    if (account.id to child.id !in server.parentLinks) {
                        server.parentLinks += account.id to child.id
                        server.audit(actor, "propojil(a) rodiče s dítětem", "${account.name} → ${child.name}", listOf(target))
                    }
                }
            }
        }
    }
    return enc(ImportResult(true, true, emptyList(), emptyList(), ImportSchool(target.id, target.name, school == null), stats(), changes, credentials))
}
