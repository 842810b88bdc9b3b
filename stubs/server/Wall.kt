/*
 * The replacement server: the wall. Each group has its own wall (audience GROUP: its members) and a
 * wall for the parents of its children and its teachers (audience PARENT, id "<groupId>-rodice");
 * a parent also reads the posts of their children. Posts with an image or a PDF, link previews,
 * comments, reactions, reports (kept in StubServer.reports for the moderators) and how a post
 * shared in a chat message (Messages.kt) looks to its recipient.
 */
package server

import com.p2p.detska_sit.api.CommentAdded
import com.p2p.detska_sit.api.LinkPreview
import com.p2p.detska_sit.api.LinkPreviewResult
import com.p2p.detska_sit.api.MessagePerson
import com.p2p.detska_sit.api.PostDocument
import com.p2p.detska_sit.api.PostImage
import com.p2p.detska_sit.api.ReactionSummary
import com.p2p.detska_sit.api.ReactionsResult
import com.p2p.detska_sit.api.ReportResult
import com.p2p.detska_sit.api.SharedPost
import com.p2p.detska_sit.api.WallComment
import com.p2p.detska_sit.api.WallGroup
import com.p2p.detska_sit.api.WallGroupRef
import com.p2p.detska_sit.api.WallGroups
import com.p2p.detska_sit.api.WallPage
import com.p2p.detska_sit.api.WallPost
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.WeakHashMap

/** Posts a wall page holds; older ones come with ?before= */
const val WALL_PAGE = 5

private const val PARENT_WALL = "-rodice"

class StoredComment(val id: String, val authorId: String, val content: String, val createdAt: String)

class StoredPost(val id: String, val wallId: String, val authorId: String, val content: String, val createdAt: String) {
    val images = mutableListOf<PostImage>()
    val documents = mutableListOf<PostDocument>()
    var preview: LinkPreview? = null
    val comments = mutableListOf<StoredComment>()
}

private val postsOfServer = Collections.synchronizedMap(WeakHashMap<StubServer, MutableList<StoredPost>>())

/** The wall's posts, in the order they were written. */
val StubServer.posts: MutableList<StoredPost> get() = postsOfServer.getOrPut(this) { mutableListOf() }

/** A wall: a group's own, or the one of its parents and teachers. */
class WallOf(val group: Group, val parents: Boolean) {
    val id: String get() = if (parents) group.id + PARENT_WALL else group.id
}

fun StubServer.wallOf(id: String): WallOf =
    WallOf(groups.firstOrNull { it.id == id.removeSuffix(PARENT_WALL) } ?: throw HttpError(404, "Nástěnka nenalezena."), id.endsWith(PARENT_WALL))

private fun StubServer.runsSchool(user: User, group: Group) = user.role == "ADMIN" || user.id in school(group.schoolId).admins

/** Members see a group's wall; the parents' wall is seen by the children's parents and the adult members. */
fun StubServer.seesWall(user: User, wall: WallOf): Boolean = runsSchool(user, wall.group) ||
    if (!wall.parents) user.id in wall.group.members
    else (user.id in wall.group.members && !user.isStudent) || childrenOf(user).any { it.id in wall.group.members }

/** The youngest pupils read the wall but don't write on it. */
private fun StubServer.writes(user: User, wall: WallOf) = seesWall(user, wall) && user.role != "STUDENT_A"

/** The author, a leader of the group and the school's admins may delete. */
private fun StubServer.mayDelete(user: User, wall: WallOf, authorId: String) =
    user.id == authorId || wall.group.leads(user) || runsSchool(user, wall.group)

private fun StubServer.wallGroup(user: User, wall: WallOf): WallGroup {
    val g = wall.group
    return WallGroup(
        id = wall.id, name = if (wall.parents) "${g.name} – rodiče a učitelé" else g.name, type = g.type,
        schoolName = school(g.schoolId).name, canPost = writes(user, wall),
        audience = if (wall.parents) "PARENT" else "GROUP", groupName = g.name,
    )
}

private val LABEL = DateTimeFormatter.ofPattern("d. M. H:mm").withZone(ZoneId.of("Europe/Prague"))

private fun label(createdAt: String): String = LABEL.format(Instant.parse(createdAt))

private fun StubServer.person(user: User) = MessagePerson(user.id, user.name, user.roleLabel, user.avatar)

private fun StubServer.reactionsOf(type: String, id: String, viewer: User): List<ReactionSummary> =
    reactions.filter { it.targetType == type && it.targetId == id }.groupBy { it.emoji }
        .map { (emoji, list) -> ReactionSummary(emoji, list.size, list.any { it.userId == viewer.id }) }

private fun StubServer.commentDto(post: StoredPost, c: StoredComment, viewer: User) = WallComment(
    id = c.id, content = c.content, label = label(c.createdAt), author = person(user(c.authorId)), mine = c.authorId == viewer.id,
    canDelete = mayDelete(viewer, wallOf(post.wallId), c.authorId), reactions = reactionsOf("COMMENT", c.id, viewer),
)

private fun StubServer.postDto(p: StoredPost, viewer: User): WallPost {
    val wall = wallOf(p.wallId)
    return WallPost(
        id = p.id, content = p.content, createdAt = p.createdAt, label = label(p.createdAt), author = person(user(p.authorId)),
        group = WallGroupRef(wall.id, wallGroup(viewer, wall).name), mine = p.authorId == viewer.id,
        canDelete = mayDelete(viewer, wall, p.authorId), reactions = reactionsOf("POST", p.id, viewer),
        comments = p.comments.map { commentDto(p, it, viewer) }, canComment = writes(viewer, wall),
        // an image the moderators deleted is gone from its post
        images = p.images.filter { it.url.removePrefix("/files/") in files }, preview = p.preview, documents = p.documents.toList(),
    )
}

/** Newest first; a page after [before] holds the older posts. */
private fun StubServer.page(list: List<StoredPost>, before: String?, viewer: User): WallPage {
    val older = list.sortedWith(compareByDescending<StoredPost> { Instant.parse(it.createdAt) }.thenByDescending { it.id })
        .filter { before == null || Instant.parse(it.createdAt) < Instant.parse(before) }
    return WallPage(older.take(WALL_PAGE).map { postDto(it, viewer) }, older.size > WALL_PAGE)
}

/** A post is seen on its wall, and by the parents of its author. */
fun StubServer.seesPost(user: User, post: StoredPost): Boolean =
    seesWall(user, wallOf(post.wallId)) || childrenOf(user).any { it.id == post.authorId }

private fun StubServer.visiblePost(id: String, viewer: User): StoredPost {
    val post = posts.firstOrNull { it.id == id } ?: throw HttpError(404, "Příspěvek nenalezen.")
    if (!seesPost(viewer, post)) throw HttpError(403, "Tuhle nástěnku nevidíš.")
    return post
}

private fun StubServer.visibleComment(id: String, viewer: User): Pair<StoredPost, StoredComment> {
    val post = posts.firstOrNull { p -> p.comments.any { it.id == id } } ?: throw HttpError(404, "Komentář nenalezen.")
    visiblePost(post.id, viewer)
    return post to post.comments.first { it.id == id }
}

/** The first web link of a text, as the card under the post shows it. */
private fun linkPreviewOf(text: String): LinkPreview? {
    val url = Regex("""https?://[^\s<>"]+""").find(text)?.value?.trimEnd('.', ',', ')', '!', '?') ?: return null
    val host = runCatching { URI(url).host }.getOrNull() ?: return null
    return LinkPreview(url = url, site = host.removePrefix("www."))
}

/** Links on a class's or club's wall go only to the allowed sites; the parents' wall is not checked. */
private fun StubServer.checkLinks(wall: WallOf, text: String, user: User) {
    if (!wall.parents) forbiddenSiteIn(text, user)?.let { throw HttpError(400, "Web „$it“ není mezi povolenými weby, odkaz na něj sem dát nejde.") }
}

/** A shared post as its recipient sees it: its content only when they see its wall. */
fun StubServer.sharedPostOf(postId: String, viewer: User): SharedPost {
    val post = posts.firstOrNull { it.id == postId }
    val wall = post?.let { wallOf(it.wallId) }
    if (post == null || wall == null || !seesPost(viewer, post)) return SharedPost(available = false, id = postId)
    return SharedPost(true, post.id, user(post.authorId).name, wallGroup(viewer, wall).name, post.content)
}

fun StubServer.wall() {
    route("GET", "/api/posts") {
        val me = user
        val groupId = query["groupId"]
        when {
            query["children"] == "1" -> {
                if (me.role != "PARENT") throw HttpError(403, "Příspěvky dětí vidí jen rodiče.")
                val children = childrenOf(me).map { it.id }
                enc(page(posts.filter { it.authorId in children }, query["before"], me))
            }
            groupId != null -> {
                val wall = wallOf(groupId)
                if (!seesWall(me, wall)) throw HttpError(403, "Tuhle nástěnku nevidíš.")
                enc(page(posts.filter { it.wallId == wall.id }, query["before"], me))
            }
            else -> enc(WallGroups(groups.flatMap { listOf(WallOf(it, false), WallOf(it, true)) }
                .filter { seesWall(me, it) }.map { wallGroup(me, it) }))
        }
    }
    route("POST", "/api/posts") {
        val me = user
        val wall = wallOf(str("groupId"))
        if (!seesWall(me, wall)) throw HttpError(403, "Tuhle nástěnku nevidíš.")
        if (!writes(me, wall)) throw HttpError(403, "Na tuhle nástěnku zatím psát nemůžeš.")
        val content = opt("content").orEmpty().trim()
        val file = parts["file"]
        if (content.isEmpty() && file == null) throw HttpError(400, "Napiš text nebo přidej obrázek či dokument.")
        blockedTermIn(content)?.let { throw HttpError(400, "Příspěvek obsahuje nevhodný výraz „$it“.") }
        checkLinks(wall, content, me)
        val post = StoredPost(newId("p"), wall.id, me.id, content, now().toString())
        if (file != null) {
            val name = opt("fileName")
            if (name != null) {
                if (file.contentType != "application/pdf") throw HttpError(400, "Přiložit jde jen dokument PDF.")
                post.documents += PostDocument(newId("d"), storeFile(file), name, file.bytes.size.toLong())
            } else {
                if (file.contentType?.startsWith("image/") != true) throw HttpError(400, "Tohle není obrázek.")
                post.images += PostImage(newId("i"), storeFile(file))
            }
        }
        post.preview = linkPreviewOf(content)
        posts += post
        val others = (wall.group.members.keys.map { user(it) } +
            if (wall.parents) wall.group.members.keys.flatMap { parentsOf(user(it)) } else emptyList())
            .distinct().filter { it.id != me.id && seesWall(it, wall) }
        others.forEach { notify(it, "post", me.name, content, "dashboard", wallGroup(it, wall).name) }
        enc(postDto(post, me))
    }
    route("DELETE", "/api/posts/{id}") {
        val me = user
        val post = visiblePost(param("id"), me)
        if (!mayDelete(me, wallOf(post.wallId), post.authorId)) throw HttpError(403, "Tenhle příspěvek smazat nemůžeš.")
        posts.remove(post)
        reactions.removeAll { it.targetType == "POST" && it.targetId == post.id }
        OK
    }
    route("POST", "/api/posts/{id}/comments") {
        val me = user
        val post = visiblePost(param("id"), me)
        if (!writes(me, wallOf(post.wallId))) throw HttpError(403, "Komentovat tady zatím nemůžeš.")
        val content = opt("content").orEmpty().trim()
        if (content.isEmpty()) throw HttpError(400, "Komentář je prázdný.")
        blockedTermIn(content)?.let { throw HttpError(400, "Komentář obsahuje nevhodný výraz „$it“.") }
        checkLinks(wallOf(post.wallId), content, me)
        val comment = StoredComment(newId("c"), me.id, content, now().toString())
        post.comments += comment
        if (post.authorId != me.id) notify(user(post.authorId), "comment", me.name, content, "dashboard")
        enc(CommentAdded(comment.id, commentDto(post, comment, me)))
    }
    route("DELETE", "/api/comments/{id}") {
        val me = user
        val (post, comment) = visibleComment(param("id"), me)
        if (!mayDelete(me, wallOf(post.wallId), comment.authorId)) throw HttpError(403, "Tenhle komentář smazat nemůžeš.")
        post.comments.remove(comment)
        reactions.removeAll { it.targetType == "COMMENT" && it.targetId == comment.id }
        OK
    }
    route("POST", "/api/reactions") {
        val me = user
        val type = str("targetType")
        val id = str("targetId")
        val emoji = str("emoji").trim()
        if (emoji.isEmpty()) throw HttpError(400, "Chybí údaj emoji.")
        when (type) {
            "POST" -> visiblePost(id, me)
            "COMMENT" -> visibleComment(id, me)
            "MESSAGE" -> chats[id]?.takeIf { me.id == it.fromId || me.id == it.toId } ?: throw HttpError(404, "Zpráva nenalezena.")
            else -> throw HttpError(400, "Na tohle reagovat nejde.")
        }
        // the same emoji again takes the reaction back
        val mine = reactions.firstOrNull { it.targetType == type && it.targetId == id && it.userId == me.id && it.emoji == emoji }
        if (mine != null) reactions.remove(mine) else reactions += Reaction(type, id, me.id, emoji)
        enc(ReactionsResult(reactionsOf(type, id, me)))
    }
    route("POST", "/api/report") {
        val me = user
        val type = str("targetType")
        val id = str("targetId")
        val (authorId, content, image) = when (type) {
            "POST" -> visiblePost(id, me).let { Triple(it.authorId, it.content, it.images.firstOrNull()?.url) }
            "COMMENT" -> visibleComment(id, me).second.let { Triple(it.authorId, it.content, null) }
            else -> throw HttpError(400, "Nahlásit jde příspěvek nebo komentář.")
        }
        if (reports.any { it.reporterId == me.id && it.targetType == type && it.targetId == id })
            return@route enc(ReportResult(true, "Tohle už jsi nahlásil(a), moderátor se na to podívá."))
        reports += Report(newId("r"), me.id, type, id, opt("reason").orEmpty().trim(), now().toString(), image, content, authorId)
        enc(ReportResult(true, "Díky, že ses ozval(a). Moderátor se na to podívá."))
    }
    route("POST", "/api/link-preview") {
        user
        enc(LinkPreviewResult(linkPreviewOf(str("text"))))
    }
    sharedPostView = { id, viewer -> sharedPostOf(id, viewer) }

    seedWall()
}

private fun StubServer.seedWall() {
    val start = now()
    fun post(wallId: String, author: String, hoursAgo: Long, content: String) =
        StoredPost(newId("p"), wallId, author, content, start.minus(Duration.ofHours(hoursAgo)).toString()).also { posts += it }

    post("g1", "u3", 200, "Vítejte ve 2.A! Tady najdete novinky ze třídy.")
    post("g1", "u3", 74, "Nová knihovnička ve třídě: půjčujeme od pondělí.")
    post("g1", "u3", 50, "V pátek nezapomeňte přinést přezůvky.")
    post("g1", "u3", 26, "Děkuji všem za krásné výrobky na výstavu!")
    val pdf = "%PDF-1.4\n% Plán výletu\n%%EOF\n".toByteArray()
    post("g1", "u3", 3, "Plán výletu je v příloze.").documents +=
        PostDocument(newId("d"), storeFile(Part("file", "plan-vyletu.pdf", "application/pdf", pdf)), "plan-vyletu.pdf", pdf.size.toLong())
    post("g1", "u3", 1, "Zítra jdeme do divadla, sraz v 8:00 před školou.")
    post("g1$PARENT_WALL", "u3", 20, "Milí rodiče, třídní schůzky budou ve čtvrtek v 17:00.")
    post("g2", "u6", 5, "Postavili jsme robota, který jezdí po čáře! 🤖").comments +=
        StoredComment(newId("c"), "u3", "Skvělá práce!", start.minus(Duration.ofHours(4)).toString())
    post("g3", "u6", 30, "Kdo má zápisky z dějepisu?")
}
