/* The replacement server: sign-in, the profile and its menus, the heartbeat and notifications. */
package server

import com.p2p.detska_sit.api.BellData
import com.p2p.detska_sit.api.BellItem
import com.p2p.detska_sit.api.Heartbeat
import com.p2p.detska_sit.api.KidsChild
import com.p2p.detska_sit.api.KidsClass
import com.p2p.detska_sit.api.Membership
import com.p2p.detska_sit.api.Menu
import com.p2p.detska_sit.api.MenuItem
import com.p2p.detska_sit.api.Permissions
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.api.Restriction
import com.p2p.detska_sit.api.SchoolAffiliation
import com.p2p.detska_sit.api.TokenResponse
import com.p2p.detska_sit.ui.AVATAR_PRESETS
import java.time.DayOfWeek
import java.time.ZoneId
import java.util.UUID

/** The menus of each role: menu ids as the app's MenuScreen knows them. */
private val MENUS: Map<String, List<Pair<String, String>>> = run {
    val life = listOf("dashboard" to "Nástěnka", "messages" to "Zprávy", "friends" to "Přátelé", "calendar" to "Rozvrh",
        "notes" to "Poznámky", "announcements" to "Oznámení", "groups" to "Moje skupiny", "pages" to "Stránky školy")
    val student = life + listOf("academy" to "Akademie", "help" to "Potřebuji pomoc")
    mapOf(
        "STUDENT" to student,
        "PARENT" to life + listOf("children" to "Moje děti", "approvals" to "Schvalování", "school-contact" to "Kontakt na školu", "help" to "Potřebuji pomoc"),
        "TEACHER" to life + listOf("students" to "Žáci a kódy tříd", "timetable" to "Úprava rozvrhu", "academy" to "Akademie", "cms" to "Stránky třídy", "help" to "Potřebuji pomoc"),
        "METHODIST" to life + listOf("students" to "Žáci a kódy tříd", "academy" to "Akademie", "help" to "Potřebuji pomoc"),
        "MODERATOR" to listOf("dashboard" to "Nástěnka", "moderation" to "Moderace", "terms" to "Zakázané výrazy", "sites" to "Povolené weby", "audit" to "Záznam změn", "messages" to "Zprávy"),
        "SCHOOL_ADMIN" to life + listOf("school" to "Přehled školy", "school-people" to "Lidé ve škole", "school-groups" to "Třídy a skupiny",
            "school-import" to "Import ze souboru", "school-cms" to "Stránky školy – správa", "timetable" to "Úprava rozvrhu", "terms" to "Zakázané výrazy",
            "sites" to "Povolené weby", "audit" to "Záznam změn", "moderation" to "Moderace"),
        "ADMIN" to listOf("dashboard" to "Nástěnka", "school" to "Přehled", "admin-users" to "Uživatelé", "admin-schools" to "Školy",
            "admin-parents" to "Rodiče a děti", "admin-system" to "Systém", "admin-import" to "Import školy", "admin-cms" to "Stránky – správa",
            "admin-wiki" to "Wiki", "moderation" to "Moderace", "terms" to "Zakázané výrazy", "sites" to "Povolené weby", "audit" to "Záznam změn",
            "announcements" to "Oznámení", "messages" to "Zprávy", "pages" to "Stránky školy"),
    )
}

fun menusOf(user: User): List<Menu> {
    val key = when {
        user.isStudent -> "STUDENT"
        user.role == "CLASS_TEACHER" -> "TEACHER"
        else -> user.role
    }
    return listOf(Menu("Menu", MENUS.getValue(key).map { (id, label) -> MenuItem(id, label, "/$id") }))
}

fun permissionsOf(user: User) = Permissions(
    canEditName = !user.isStudent,
    canEditEmail = !user.isStudent,
    canChangePassword = user.role != "STUDENT_A",
    // The youngest pupils only pick a preset avatar and write no bio.
    bioMaxLength = if (user.role == "STUDENT_A") 0 else 160,
    avatarMode = if (user.role == "STUDENT_A") "PRESET" else if (user.isStudent) "PHOTO_WITH_APPROVAL" else "PHOTO",
)

/** A pupil is locked when a rule says so; everyone else never. */
fun StubServer.restrictionOf(user: User): Restriction =
    if (!user.isStudent) Restriction() else restrictionRules.firstNotNullOfOrNull { it(user)?.takeIf { r -> r.locked } } ?: Restriction()

fun StubServer.profileOf(user: User) = Profile(
    id = user.id, name = user.name, role = user.role, roleLabel = user.roleLabel, bio = user.bio,
    avatar = user.avatar, username = user.login, roles = listOf(user.role), roleLabels = listOf(user.roleLabel),
    firstName = user.firstName, lastName = user.lastName, email = user.email, pendingPhotoUrl = user.pendingPhotoUrl,
    weekendQuiet = user.weekendQuiet, notifyMessages = user.notify.getValue("notifyMessages"),
    notifyPosts = user.notify.getValue("notifyPosts"), notifyEvents = user.notify.getValue("notifyEvents"),
    notifyReminders = user.notify.getValue("notifyReminders"), theme = user.theme, locale = user.locale,
    permissions = permissionsOf(user),
    memberships = groupsOf(user).map { g ->
        Membership(g.id, g.name, g.type, g.schoolId, school(g.schoolId).name, g.members.getValue(user.id))
    },
    children = childrenOf(user).map { it.public() },
    parents = parentsOf(user).map { it.public() },
    schools = schoolsOf(user).map { SchoolAffiliation(it.id, it.name, if (user.id in it.admins) "ADMIN" else "MEMBER") },
    menus = menusOf(user),
    restriction = restrictionOf(user),
)

/** In the weekend quiet, notifications wait until Monday. */
fun StubServer.quiet(user: User): Boolean =
    user.weekendQuiet && now().atZone(ZoneId.systemDefault()).dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)

fun StubServer.signIn(user: User): TokenResponse {
    val token = UUID.randomUUID().toString()
    tokens[token] = user.id
    logSession(user, "login")
    return TokenResponse(token)
}

fun StubServer.accounts() {
    route("POST", "/api/mobile/login") {
        val user = userByLogin(str("login")) ?: users.firstOrNull { it.email.equals(str("login").trim(), ignoreCase = true) }
        if (user == null || user.password != str("password")) throw HttpError(401, "Špatné jméno nebo heslo.")
        enc(signIn(user))
    }
    route("GET", "/api/kids-login") {
        val group = groups.firstOrNull { it.loginCode != null && it.loginCode == query["code"]?.uppercase() }
            ?: throw HttpError(404, "Třída s tímto kódem neexistuje.")
        val children = group.members.keys.map { user(it) }.filter { it.picturePassword != null }
        enc(KidsClass(group.name, children.map { KidsChild(it.id, it.firstName, it.avatar) }))
    }
    route("POST", "/api/mobile/login-picture") {
        val group = groups.firstOrNull { it.loginCode != null && it.loginCode == str("code").uppercase() }
            ?: throw HttpError(404, "Třída s tímto kódem neexistuje.")
        val child = users.firstOrNull { it.id == str("childId") && it.id in group.members }
            ?: throw HttpError(404, "Dítě v této třídě není.")
        if (child.picturePassword == null || child.picturePassword != strings("pictures")) throw HttpError(401, "Obrázky nesedí, zkus to znovu.")
        enc(signIn(child))
    }
    route("POST", "/api/mobile/logout") {
        userOfToken(token)?.let { logSession(it, "logout") }
        tokens.remove(token)
        OK
    }
    route("GET", "/api/me") { enc(profileOf(user)) }
    route("PATCH", "/api/me") {
        val me = user
        val perms = permissionsOf(me)
        if ((has("firstName") || has("lastName")) && !perms.canEditName) throw HttpError(403, "Jméno ti může změnit jen škola.")
        if (has("email") && !perms.canEditEmail) throw HttpError(403, "E-mail ti může změnit jen škola.")
        if (has("bio") && perms.bioMaxLength <= 0) throw HttpError(403, "Popis „O mně“ si budeš moct napsat, až budeš starší.")
        opt("bio")?.let { if (it.length > perms.bioMaxLength) throw HttpError(400, "Text o sobě je moc dlouhý (nejvýš ${perms.bioMaxLength} znaků).") }
        opt("firstName")?.let { if (it.isBlank()) throw HttpError(400, "Jméno nesmí být prázdné.") }
        opt("firstName")?.let { me.firstName = it.trim() }
        opt("lastName")?.let { me.lastName = it.trim() }
        if (has("email")) me.email = opt("email")?.trim()?.ifEmpty { null }
        if (has("bio")) me.bio = opt("bio")?.trim()?.ifEmpty { null }
        opt("avatarPreset")?.let { if (it !in AVATAR_PRESETS) throw HttpError(400, "Neznámý avatar.") }
        opt("avatarPreset")?.let { me.avatarPreset = it; me.photoUrl = null }
        opt("theme")?.let {
            if (it !in setOf("system", "light", "dark", "colorful")) throw HttpError(400, "Neznámý vzhled.")
            me.theme = it
        }
        opt("locale")?.let { me.locale = it }
        bool("weekendQuiet")?.let { me.weekendQuiet = it }
        me.notify.keys.toList().forEach { key -> bool(key)?.let { me.notify[key] = it } }
        enc(profileOf(me))
    }
    route("POST", "/api/me/password") {
        val me = user
        if (!permissionsOf(me).canChangePassword) throw HttpError(403, "Heslo ti může změnit jen rodič nebo škola.")
        if (str("currentPassword") != me.password) throw HttpError(400, "Současné heslo nesouhlasí.")
        val new = str("newPassword")
        if (new.length < 8) throw HttpError(400, "Nové heslo musí mít aspoň 8 znaků.")
        me.password = new
        OK
    }
    route("POST", "/api/me/heartbeat") {
        val me = user
        me.lastActive = now().toString()
        countMinute(me)
        enc(Heartbeat(restrictionOf(me)))
    }
    route("GET", "/api/notifications") {
        val me = user
        val mine = notifications.filter { it.userId == me.id }.sortedByDescending { it.createdAt }
        enc(BellData(
            unread = mine.count { !it.read },
            quiet = quiet(me),
            items = mine.map { BellItem(it.id, it.type, it.actor, it.context, it.body, it.link, it.createdAt, it.body, it.read) },
        ))
    }
    route("POST", "/api/notifications") {
        val me = user
        val ids = strings("ids")
        if (bool("all") != true && ids == null) throw HttpError(400, "Chybí, co označit.")
        notifications.filter { it.userId == me.id && (ids == null || it.id in ids) }.forEach { it.read = true }
        OK
    }
}
