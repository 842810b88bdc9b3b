/*
 * The replacement server: the school and class web pages (CMS). Pages belong to the whole web
 * (GLOBAL), a school, a group or the help wiki; the page menu and reading a page, and for editors
 * the list of an owner's pages, creating, editing (content, settings, images) and deleting them.
 * A page's published flag and visibility decide who may read it; its audience and menu flag decide
 * whose menu shows it.
 */
package server

import com.p2p.detska_sit.api.CmsCreated
import com.p2p.detska_sit.api.CmsImageUploaded
import com.p2p.detska_sit.api.CmsLink
import com.p2p.detska_sit.api.CmsMenuSection
import com.p2p.detska_sit.api.CmsOwnerGroup
import com.p2p.detska_sit.api.CmsOwnerSchool
import com.p2p.detska_sit.api.CmsOwners
import com.p2p.detska_sit.api.CmsPageEdit
import com.p2p.detska_sit.api.CmsPageRow
import com.p2p.detska_sit.api.CmsPageView
import com.p2p.detska_sit.api.CmsSaved
import com.p2p.detska_sit.api.CmsVisibilityOption
import com.p2p.detska_sit.api.VISIBILITY_LABELS
import java.text.Normalizer
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** One page; ownerId is "" for GLOBAL and WIKI pages. */
class CmsPage(
    val id: String,
    val scope: String,
    val ownerId: String,
    var title: String,
    var slug: String,
    var content: String,
    var visibility: String,
    var published: Boolean,
    var author: String,
    var updatedAt: String,
) {
    var showInMenu = true
    var isHome = false
    var sortOrder = 0
    var audience = listOf("STUDENT", "PARENT", "TEACHER")
    var inHeader = true
    var inSidebar = true
}

private val SCOPES = listOf("GLOBAL", "SCHOOL", "GROUP", "WIKI")

private val areas = Collections.synchronizedMap(WeakHashMap<StubServer, MutableList<CmsPage>>())

/** This server's pages. */
val StubServer.cmsPages: MutableList<CmsPage> get() = areas.getOrPut(this) { mutableListOf() }

private fun StubServer.page(id: String): CmsPage = cmsPages.firstOrNull { it.id == id } ?: throw HttpError(404, "Stránka nenalezena.")

/** Who may edit the pages of a scope and owner: the global admin; a school's admins; a group's leaders. */
fun StubServer.mayEditCms(user: User, scope: String, ownerId: String): Boolean = user.role == "ADMIN" || when (scope) {
    "SCHOOL" -> schools.any { it.id == ownerId && user.id in it.admins }
    "GROUP" -> groups.firstOrNull { it.id == ownerId }?.let { g -> g.leads(user) || user.id in school(g.schoolId).admins } == true
    else -> false
}

/** Members of the owner, and the parents of members, are "members" of its pages. */
private fun StubServer.isMember(user: User, page: CmsPage): Boolean {
    val ids = when (page.scope) {
        "SCHOOL" -> schools.firstOrNull { it.id == page.ownerId }?.let { it.members.keys + it.admins }.orEmpty()
        "GROUP" -> groups.firstOrNull { it.id == page.ownerId }?.members?.keys.orEmpty()
        else -> return true
    }
    return user.id in ids || childrenOf(user).any { it.id in ids }
}

/** A draft is read only by its editors; otherwise the visibility decides. */
fun StubServer.mayReadCms(user: User?, page: CmsPage): Boolean {
    if (user != null && mayEditCms(user, page.scope, page.ownerId)) return true
    if (!page.published) return false
    return when (page.visibility) {
        "PUBLIC" -> true
        "LOGGED_IN" -> user != null
        "ANONYMOUS" -> user == null
        "MEMBERS" -> user != null && isMember(user, page)
        else -> false
    }
}

private fun audienceOf(user: User): String = when {
    user.isStudent -> "STUDENT"
    user.role == "PARENT" -> "PARENT"
    else -> "TEACHER"
}

private fun StubServer.ownerName(scope: String, ownerId: String): String = when (scope) {
    "SCHOOL" -> school(ownerId).name
    "GROUP" -> group(ownerId).name
    "WIKI" -> "Nápověda"
    else -> "Bezpečná síť"
}

private fun urlOf(page: CmsPage): String = when (page.scope) {
    "SCHOOL" -> "/skola/${page.ownerId}/${page.slug}"
    "GROUP" -> "/skupina/${page.ownerId}/${page.slug}"
    "WIKI" -> "/wiki/${page.slug}"
    else -> "/${page.slug}"
}

/** A free address from the title: no accents, lower case, words joined by "-". */
private fun StubServer.slugFor(text: String, page: CmsPage?, scope: String, ownerId: String): String {
    val base = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
        .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "stranka" }
    val taken = cmsPages.filter { it !== page && it.scope == scope && it.ownerId == ownerId }.map { it.slug }.toSet()
    return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
}

private fun row(page: CmsPage) = CmsPageRow(page.id, page.title, page.slug, page.visibility, page.published, page.showInMenu,
    page.isHome, page.sortOrder, page.updatedAt, urlOf(page), page.author)

fun StubServer.cms() {
    fun Call.editable(id: String): CmsPage = page(id).also {
        if (!mayEditCms(user, it.scope, it.ownerId)) throw HttpError(403, "Tuto stránku upravují jen její správci.")
    }

    route("GET", "/api/cms/menu") {
        val me = userOfToken(token)
        val shown = cmsPages.filter { it.showInMenu && it.published && mayReadCms(me, it) && (me == null || audienceOf(me) in it.audience) }
        enc(shown.groupBy { it.scope to it.ownerId }.entries.sortedBy { SCOPES.indexOf(it.key.first) }.map { (key, pages) ->
            CmsMenuSection(ownerName(key.first, key.second), key.first,
                pages.sortedWith(compareBy({ it.sortOrder }, { it.title })).map { CmsLink(it.id, it.title, urlOf(it)) })
        })
    }
    route("GET", "/api/cms/view/{id}") {
        val me = userOfToken(token)
        val page = page(param("id"))
        if (!mayReadCms(me, page)) throw HttpError(403, "Tuto stránku nemůžeš zobrazit.")
        enc(CmsPageView(page.id, page.title, page.content, page.scope, page.visibility, page.published,
            ownerName(page.scope, page.ownerId), me != null && mayEditCms(me, page.scope, page.ownerId)))
    }
    route("GET", "/api/cms/owners") {
        val me = user
        enc(CmsOwners(
            me.role == "ADMIN",
            schools.filter { mayEditCms(me, "SCHOOL", it.id) }.map { CmsOwnerSchool(it.id, it.name) },
            groups.filter { mayEditCms(me, "GROUP", it.id) }.map { CmsOwnerGroup(it.id, it.name, it.type, school(it.schoolId).name) },
        ))
    }
    route("GET", "/api/cms/pages") {
        val scope = query["scope"].orEmpty()
        val ownerId = if (scope == "GLOBAL" || scope == "WIKI") "" else query["ownerId"].orEmpty()
        if (scope !in SCOPES) throw HttpError(400, "Neznámý druh stránek.")
        if (!mayEditCms(user, scope, ownerId)) throw HttpError(403, "Tyto stránky spravují jiní.")
        enc(cmsPages.filter { it.scope == scope && it.ownerId == ownerId }.sortedWith(compareBy({ it.sortOrder }, { it.title })).map { row(it) })
    }
    route("POST", "/api/cms/pages") {
        val scope = str("scope")
        val ownerId = if (scope == "GLOBAL" || scope == "WIKI") "" else str("ownerId")
        if (scope !in SCOPES) throw HttpError(400, "Neznámý druh stránek.")
        if (!mayEditCms(user, scope, ownerId)) throw HttpError(403, "Sem stránky zakládají jen správci.")
        val title = opt("title")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Zadej název stránky.") }
        val visibility = opt("visibility") ?: "PUBLIC"
        if (visibility !in VISIBILITY_LABELS) throw HttpError(400, "Neznámá viditelnost.")
        val page = CmsPage(newId("cms"), scope, ownerId, title, slugFor(title, null, scope, ownerId), "", visibility, false, user.name, now().toString())
        page.sortOrder = (cmsPages.filter { it.scope == scope && it.ownerId == ownerId }.maxOfOrNull { it.sortOrder } ?: 0) + 1
        cmsPages += page
        enc(CmsCreated(page.id))
    }
    route("GET", "/api/cms/pages/{id}") {
        val p = editable(param("id"))
        enc(CmsPageEdit(p.id, p.title, p.slug, p.content, p.visibility, p.published, p.showInMenu, p.isHome, p.sortOrder,
            p.scope, ownerName(p.scope, p.ownerId), urlOf(p), VISIBILITY_LABELS.map { CmsVisibilityOption(it.key, it.value) },
            p.audience, p.inHeader, p.inSidebar))
    }
    route("PATCH", "/api/cms/pages/{id}") {
        val p = editable(param("id"))
        // Only the fields sent change.
        val title = opt("title")?.trim()
        if (title != null && title.isEmpty()) throw HttpError(400, "Zadej název stránky.")
        val visibility = opt("visibility")
        if (visibility != null && visibility !in VISIBILITY_LABELS) throw HttpError(400, "Neznámá viditelnost.")
        val audience = strings("audience")
        if (audience != null && audience.any { it !in listOf("STUDENT", "PARENT", "TEACHER") }) throw HttpError(400, "Neznámá skupina čtenářů.")
        val sortOrder = (body["sortOrder"] as? JsonPrimitive)?.let { it.intOrNull ?: throw HttpError(400, "Pořadí musí být číslo.") }
        title?.let { p.title = it }
        opt("slug")?.let { p.slug = slugFor(it.ifBlank { p.title }, p, p.scope, p.ownerId) }
        opt("content")?.let { p.content = it }
        visibility?.let { p.visibility = it }
        bool("published")?.let { if (!p.isHome) p.published = it }
        bool("showInMenu")?.let { p.showInMenu = it }
        sortOrder?.let { p.sortOrder = it }
        audience?.let { p.audience = it }
        bool("inHeader")?.let { p.inHeader = it }
        bool("inSidebar")?.let { p.inSidebar = it }
        p.updatedAt = now().toString()
        enc(CmsSaved(p.id, p.slug, p.content, urlOf(p)))
    }
    route("DELETE", "/api/cms/pages/{id}") {
        val p = editable(param("id"))
        if (p.isHome) throw HttpError(400, "Hlavní stránku smazat nejde.")
        cmsPages.remove(p)
        OK
    }
    route("POST", "/api/cms/pages/{id}/images") {
        editable(param("id"))
        val file = parts["file"] ?: throw HttpError(400, "Chybí obrázek.")
        if (file.contentType?.startsWith("image/") != true) throw HttpError(400, "Soubor není obrázek.")
        enc(CmsImageUploaded(storeFile(file), false))
    }

    // A few pages: the web, the school, a class (and a class draft), the help wiki.
    fun seedPage(scope: String, ownerId: String, title: String, content: String, visibility: String = "PUBLIC", published: Boolean = true) =
        CmsPage(newId("cms"), scope, ownerId, title, slugFor(title, null, scope, ownerId), content, visibility, published, "Alena Správcová", now().toString())
            .also { cmsPages += it }
    seedPage("GLOBAL", "", "O Bezpečné síti", "<p>Bezpečná síť je školní síť pro žáky, rodiče a učitele.</p>").isHome = true
    seedPage("SCHOOL", "s1", "O škole", "<h2>Vítejte na ZŠ Lipová</h2><p>Jsme <strong>malá</strong> škola v Brně.</p>" +
        "<ul><li><p>Vyučování začíná v 8:00.</p></li><li><p>Družina je otevřená do 17:00.</p></li></ul>").author = "Petr Ředitel"
    seedPage("SCHOOL", "s1", "Školní jídelna", "<p>Obědy se vydávají od 11:30 do 13:30.</p>").author = "Petr Ředitel"
    seedPage("GROUP", "g1", "Třída 2.A", "<p>Na stránce třídy 2.A najdete novinky a fotky z výletů.</p>", "MEMBERS").author = "Jana Nováková"
    seedPage("GROUP", "g1", "Výlet do ZOO", "<p>V pátek jedeme do ZOO.</p>", "MEMBERS", published = false).author = "Jana Nováková"
    seedPage("WIKI", "", "Jak být v síti v bezpečí", "<h2>Tři pravidla</h2><ol><li><p>Heslo nikomu neříkej.</p></li>" +
        "<li><p>Neposílej fotky cizím lidem.</p></li><li><p>Když se něco nelíbí, řekni to dospělému.</p></li></ol>")
}
