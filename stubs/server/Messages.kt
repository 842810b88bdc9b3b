/*
 * The replacement server: chat messages between two people, the family conversation of parents
 * and children, reports of messages, and friendships made by a friend code (a parent approves for
 * a child). Who may write to whom follows the groups, the parent links and the friendships.
 */
package server

import com.p2p.detska_sit.api.ChatMessage
import com.p2p.detska_sit.api.Conversation
import com.p2p.detska_sit.api.FamilySummary
import com.p2p.detska_sit.api.FamilyThread
import com.p2p.detska_sit.api.FriendChild
import com.p2p.detska_sit.api.FriendItem
import com.p2p.detska_sit.api.FriendPerson
import com.p2p.detska_sit.api.FriendPreview
import com.p2p.detska_sit.api.FriendRequestResult
import com.p2p.detska_sit.api.FriendsData
import com.p2p.detska_sit.api.LastMessage
import com.p2p.detska_sit.api.MessagePerson
import com.p2p.detska_sit.api.MessageThread
import com.p2p.detska_sit.api.MessagesOverview
import com.p2p.detska_sit.api.ReportResult
import com.p2p.detska_sit.api.SharedPost
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.WeakHashMap

/** A chat message: to one person (toId), or to the sender's family when toId is null. */
class ChatMessageRecord(
    val id: String,
    val fromId: String,
    val toId: String?,
    val content: String,
    val createdAt: String,
    val sharedPostId: String? = null,
) {
    val family: Boolean get() = toId == null
    /** Set by moderation: the text is no longer shown. */
    var removed: Boolean = false
    val readBy = mutableSetOf(fromId)
}

/** A report of a chat or family message, for the moderation queue. */
class MessageReport(val id: String, val messageId: String, val reporterId: String, val family: Boolean, val createdAt: String) {
    var status: String = "PENDING"
}

/** A friendship asked for by code; steps: REQUESTER_PARENT, ADDRESSEE, ADDRESSEE_PARENT, then ACTIVE. */
class Friendship(val id: String, val requesterId: String, val addresseeId: String) {
    /** PENDING, ACTIVE, DECLINED or ENDED */
    var status: String = "PENDING"
    var step: String? = "REQUESTER_PARENT"
    var since: String = ""

    fun involves(id: String) = requesterId == id || addresseeId == id
    fun other(id: String) = if (requesterId == id) addresseeId else requesterId
}

private class MessagesData {
    val chats = linkedMapOf<String, ChatMessageRecord>()
    val reports = mutableListOf<MessageReport>()
    val friendships = mutableListOf<Friendship>()
    val codes = mutableMapOf<String, String>()
}

private val messagesData: MutableMap<StubServer, MessagesData> = Collections.synchronizedMap(WeakHashMap())
private val StubServer.data: MessagesData get() = messagesData.getOrPut(this) { MessagesData() }

/** Chat and family messages by id. */
val StubServer.chats: MutableMap<String, ChatMessageRecord> get() = data.chats
/** Reports of chat and family messages (POST /api/messages/report, /api/family/report). */
val StubServer.messageReports: MutableList<MessageReport> get() = data.reports
val StubServer.friendships: MutableList<Friendship> get() = data.friendships
/** user id to friend code */
val StubServer.friendCodes: MutableMap<String, String> get() = data.codes

/** How a post shared in a message looks to its viewer; the wall's area sets it. */
var sharedPostView: StubServer.(postId: String, viewer: User) -> SharedPost = { id, _ -> SharedPost(available = false, id = id) }

private val TIME = DateTimeFormatter.ofPattern("d. M. H:mm").withZone(ZoneId.systemDefault())

private fun timeLabel(at: String) = TIME.format(Instant.parse(at))

/** The smallest pupils have no private messages yet. */
fun messagesOn(user: User) = user.role != "STUDENT_A"

/** Friends by code are for pupils from 10 years. */
fun friendsOn(user: User) = user.isStudent && user.role != "STUDENT_A"

fun StubServer.activeFriends(a: User, b: User) = friendships.any { it.status == "ACTIVE" && it.involves(a.id) && it.involves(b.id) }

/** A group that joins the two, themselves or through their children. */
private fun StubServer.sharedGroup(a: User, b: User): Group? {
    val sideA = listOf(a) + childrenOf(a)
    val sideB = listOf(b) + childrenOf(b)
    return groups.firstOrNull { g -> sideA.any { it.id in g.members } && sideB.any { it.id in g.members } && (a.id in g.members || b.id in g.members) }
}

private fun StubServer.reaches(a: User, b: User): Boolean = when {
    groupsOf(a).any { b.id in it.members } -> true
    (a.id to b.id) in parentLinks -> true
    // a parent and the teachers of the child's groups
    a.role == "PARENT" && !b.isStudent && childrenOf(a).any { c -> groupsOf(c).any { b.id in it.members } } -> true
    a.role == "SCHOOL_ADMIN" && schools.any { a.id in it.admins && b.id in it.members } -> true
    a.role in setOf("ADMIN", "MODERATOR") && !b.isStudent -> true
    else -> activeFriends(a, b)
}

fun StubServer.canWrite(a: User, b: User) = a.id != b.id && messagesOn(a) && messagesOn(b) && (reaches(a, b) || reaches(b, a))

private fun StubServer.person(of: User, me: User) = MessagePerson(
    of.id, of.name, of.roleLabel, of.avatar,
    when {
        of.id == me.id -> ""
        (me.id to of.id) in parentLinks -> "tvoje dítě"
        (of.id to me.id) in parentLinks -> "tvůj rodič"
        activeFriends(me, of) -> "kamarád"
        else -> sharedGroup(me, of)?.name ?: ""
    },
)

/** Parents and children joined by parent links, me included. */
fun StubServer.familyOf(me: User): List<User> {
    val seen = linkedSetOf(me.id)
    val queue = ArrayDeque(listOf(me.id))
    while (queue.isNotEmpty()) {
        val id = queue.removeFirst()
        for ((p, c) in parentLinks) {
            val other = if (p == id) c else if (c == id) p else continue
            if (seen.add(other)) queue += other
        }
    }
    return seen.map { user(it) }
}

private fun StubServer.familyMessages(me: User): List<ChatMessageRecord> {
    val ids = familyOf(me).map { it.id }.toSet()
    return chats.values.filter { it.family && it.fromId in ids }
}

private fun StubServer.between(me: User, peer: User) =
    chats.values.filter { !it.family && (it.fromId == me.id && it.toId == peer.id || it.fromId == peer.id && it.toId == me.id) }

private fun ChatMessageRecord.text() = when {
    removed -> "Zpráva byla odstraněna moderátorem."
    content.isEmpty() && sharedPostId != null -> "Sdílený příspěvek"
    else -> content
}

private fun StubServer.dto(m: ChatMessageRecord, me: User) = ChatMessage(
    id = m.id, mine = m.fromId == me.id, content = if (m.removed) null else m.content, removed = m.removed,
    createdAt = m.createdAt, label = timeLabel(m.createdAt),
    read = if (m.family) m.readBy.size > 1 else m.toId!! in m.readBy,
    sender = person(user(m.fromId), me), sharedPost = if (m.removed) null else m.sharedPostId?.let { sharedPostView(this, it, me) },
)

private fun ChatMessageRecord.last(me: User) = LastMessage(text(), createdAt, timeLabel(createdAt), fromId == me.id)

/** Stores a message and tells the recipients. */
private fun StubServer.post(from: User, to: List<User>, toId: String?, content: String, sharedPostId: String?): ChatMessageRecord {
    if (content.isBlank() && sharedPostId == null) throw HttpError(400, "Zpráva je prázdná.")
    blockedTermIn(content)?.let { throw HttpError(400, "Zpráva obsahuje nevhodný výraz „$it“.") }
    val m = ChatMessageRecord(newId("m"), from.id, toId, content.trim(), now().toString(), sharedPostId)
    chats[m.id] = m
    to.filter { it.notify["notifyMessages"] != false }
        .forEach { notify(it, if (sharedPostId != null) "share" else if (toId == null) "family" else "message", from.name, m.text(), "messages") }
    return m
}

private fun StubServer.report(me: User, m: ChatMessageRecord?): ReportResult {
    if (m == null) throw HttpError(404, "Zpráva nenalezena.")
    if (m.fromId == me.id) throw HttpError(400, "Vlastní zprávu nahlásit nejde.")
    if (messageReports.none { it.messageId == m.id && it.reporterId == me.id }) {
        messageReports += MessageReport(newId("r"), m.id, me.id, m.family, now().toString())
        reports += Report(newId("r"), me.id, "MESSAGE", m.id, "Nahlášená zpráva", now().toString(), excerpt = m.content, authorId = m.fromId, recipientId = m.toId)
    }
    return ReportResult(true, "Děkujeme. Zprávu teď zkontroluje dospělý.")
}

private fun StubServer.codeOf(user: User): String = friendCodes.getOrPut(user.id) { newCode() }

private fun StubServer.newCode(): String {
    val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    while (true) {
        val raw = (1..8).map { letters.random() }.joinToString("")
        val code = raw.take(4) + "-" + raw.drop(4)
        if (code !in friendCodes.values) return code
    }
}

private fun norm(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

/** The pupil whose code this is, checked for the asker. */
private fun StubServer.owner(me: User, code: String): User {
    if (!friendsOn(me)) throw HttpError(403, "Kamarády z jiných škol si můžou přidávat děti od 10 let.")
    if (norm(code).length < 8) throw HttpError(400, "Kód kamaráda má aspoň 8 písmen a číslic.")
    val id = friendCodes.entries.firstOrNull { norm(it.value) == norm(code) }?.key
        ?: throw HttpError(404, "Kamaráda s tímto kódem jsme nenašli. Zkontroluj ho.")
    if (id == me.id) throw HttpError(400, "To je tvůj vlastní kód.")
    return user(id)
}

private fun StubServer.openFriendship(a: User, b: User) =
    friendships.firstOrNull { it.involves(a.id) && it.involves(b.id) && it.status in setOf("PENDING", "ACTIVE") }

/** A friendship as one child (child) sees it; the parent's view names the child. */
private fun StubServer.item(f: Friendship, child: User, canApprove: Boolean, forParent: Boolean): FriendItem {
    val other = user(f.other(child.id))
    return FriendItem(
        f.id, f.status, f.step, FriendPerson(other.id, other.name, schoolsOf(other).firstOrNull()?.name ?: ""),
        if (forParent) FriendChild(child.id, child.name) else null, f.requesterId == child.id, canApprove, f.since,
    )
}

private fun StubServer.friendsOf(me: User): FriendsData {
    if (me.role == "PARENT") {
        val kids = childrenOf(me).filter { friendsOn(it) }
        val all = kids.flatMap { c -> friendships.filter { it.involves(c.id) && it.status in setOf("PENDING", "ACTIVE") }.map { c to it } }
        fun mine(c: User, f: Friendship) = f.step == "REQUESTER_PARENT" && f.requesterId == c.id || f.step == "ADDRESSEE_PARENT" && f.addresseeId == c.id
        return FriendsData(
            kind = "parent",
            children = kids.map { FriendChild(it.id, it.name) },
            friends = all.filter { it.second.status == "ACTIVE" }.map { (c, f) -> item(f, c, false, true) },
            approvals = all.filter { (c, f) -> f.status == "PENDING" && mine(c, f) }.map { (c, f) -> item(f, c, true, true) },
            waiting = all.filter { (c, f) -> f.status == "PENDING" && !mine(c, f) }.map { (c, f) -> item(f, c, false, true) },
        )
    }
    if (!friendsOn(me)) return FriendsData(kind = if (me.isStudent) "child" else "adult", allowed = false)
    val mine = friendships.filter { it.involves(me.id) }
    val incoming = mine.filter { it.status == "PENDING" && it.step == "ADDRESSEE" && it.addresseeId == me.id }
    return FriendsData(
        kind = "child", code = codeOf(me), hasParent = parentsOf(me).isNotEmpty(),
        friends = mine.filter { it.status == "ACTIVE" }.map { item(it, me, false, false) },
        incoming = incoming.map { item(it, me, true, false) },
        waiting = mine.filter { it.status == "PENDING" && it !in incoming }.map { item(it, me, false, false) },
    )
}

private fun StubServer.decide(me: User, f: Friendship, action: String) {
    val kids = if (me.role == "PARENT") childrenOf(me).map { it.id } else listOf(me.id)
    val side = kids.firstOrNull { f.involves(it) } ?: throw HttpError(403, "Tohle přátelství se tě netýká.")
    val parent = me.role == "PARENT"
    when (action) {
        "approve" -> f.step = when {
            f.status != "PENDING" -> throw HttpError(400, "Tahle žádost už nečeká.")
            parent && f.step == "REQUESTER_PARENT" && side == f.requesterId -> "ADDRESSEE"
            !parent && f.step == "ADDRESSEE" && side == f.addresseeId -> "ADDRESSEE_PARENT"
            parent && f.step == "ADDRESSEE_PARENT" && side == f.addresseeId -> {
                f.status = "ACTIVE"; f.since = timeLabel(now().toString()); null
            }
            else -> throw HttpError(403, "Teď schvaluje někdo jiný.")
        }
        "decline" -> {
            if (f.status != "PENDING") throw HttpError(400, "Tahle žádost už nečeká.")
            f.status = "DECLINED"; f.step = null
        }
        "end" -> {
            if (f.status != "ACTIVE") throw HttpError(400, "Vy dva nejste kamarádi.")
            f.status = "ENDED"
        }
        else -> throw HttpError(400, "Neznámá akce.")
    }
}

fun StubServer.messaging() {
    route("GET", "/api/messages") {
        val me = user
        val on = messagesOn(me)
        val peers = chats.values.filter { !it.family && (it.fromId == me.id || it.toId == me.id) }
            .map { if (it.fromId == me.id) it.toId!! else it.fromId }.distinct().map { user(it) }
        val family = familyOf(me).takeIf { it.size > 1 }?.let { members ->
            val list = familyMessages(me)
            FamilySummary(members.map { person(it, me) }, list.lastOrNull()?.last(me), list.count { me.id !in it.readBy })
        }
        enc(MessagesOverview(
            enabled = on,
            rule = if (me.isStudent && on) "Můžeš psát spolužákům a učitelům ze svých skupin, rodičům a kamarádům, které schválili rodiče." else null,
            conversations = if (!on) emptyList() else peers.map { peer ->
                val list = between(me, peer)
                Conversation(person(peer, me), list.last().last(me), list.count { me.id !in it.readBy })
            }.sortedByDescending { it.last?.createdAt },
            contacts = users.filter { canWrite(me, it) }.sortedBy { it.name }.map { person(it, me) },
            family = family,
        ))
    }
    route("GET", "/api/messages/{userId}") {
        val me = user
        val peer = user(param("userId"))
        if (!messagesOn(me)) throw HttpError(403, "Soukromé zprávy máš zatím zamčené.")
        val list = between(me, peer)
        val canWrite = canWrite(me, peer)
        if (!canWrite && list.isEmpty()) throw HttpError(403, "Tomuto člověku nemůžeš psát.")
        list.forEach { it.readBy += me.id }
        enc(MessageThread(person(peer, me), canWrite, list.map { dto(it, me) }))
    }
    route("POST", "/api/messages/{userId}") {
        val me = user
        val peer = user(param("userId"))
        if (!canWrite(me, peer)) throw HttpError(403, "Tomuto člověku nemůžeš psát.")
        enc(dto(post(me, listOf(peer), peer.id, opt("content").orEmpty(), opt("sharedPostId")), me))
    }
    route("POST", "/api/messages/report") {
        val me = user
        enc(report(me, chats[str("messageId")]?.takeIf { !it.family && (it.toId == me.id || it.fromId == me.id) }))
    }
    route("GET", "/api/family") {
        val me = user
        val members = familyOf(me).takeIf { it.size > 1 } ?: throw HttpError(404, "Nemáš rodinnou konverzaci.")
        val list = familyMessages(me)
        list.forEach { it.readBy += me.id }
        enc(FamilyThread(members.map { person(it, me) }, true, list.map { dto(it, me) }))
    }
    route("POST", "/api/family") {
        val me = user
        val members = familyOf(me).takeIf { it.size > 1 } ?: throw HttpError(404, "Nemáš rodinnou konverzaci.")
        enc(dto(post(me, members - me, null, str("content"), null), me))
    }
    route("POST", "/api/family/report") {
        val me = user
        enc(report(me, familyMessages(me).firstOrNull { it.id == str("messageId") }))
    }

    route("GET", "/api/friends") { enc(friendsOf(user)) }
    route("GET", "/api/friends/lookup") {
        val me = user
        val other = owner(me, query["code"].orEmpty())
        val open = openFriendship(me, other)
        enc(FriendPreview(other.name, schoolsOf(other).firstOrNull()?.name ?: "", open?.let { if (it.status == "ACTIVE") "ACTIVE" else "WAITING" }))
    }
    route("POST", "/api/friends") {
        val me = user
        val other = owner(me, str("code"))
        if (parentsOf(me).isEmpty()) throw HttpError(403, "Tvůj účet zatím nemá propojeného rodiče. Požádej o propojení školu.")
        if (!friendsOn(other) || parentsOf(other).isEmpty()) throw HttpError(400, "S tímto kamarádem se zatím spojit nejde.")
        when (openFriendship(me, other)?.status) {
            "ACTIVE" -> throw HttpError(400, "Už jste kamarádi.")
            "PENDING" -> throw HttpError(400, "Žádost už čeká na schválení.")
        }
        friendships += Friendship(newId("fr"), me.id, other.id)
        enc(FriendRequestResult("Žádost je odeslaná. Teď ji musí schválit tvůj rodič."))
    }
    route("POST", "/api/friends/code") {
        val me = user
        if (!friendsOn(me)) throw HttpError(403, "Kód kamaráda mají jen děti od 10 let.")
        friendCodes[me.id] = newCode()
        OK
    }
    route("POST", "/api/friends/{id}") {
        val f = friendships.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "Žádost nenalezena.")
        decide(user, f, str("action"))
        OK
    }

    // Seed: a pupil of another school with her parent, friend codes, and a few messages.
    val other = School(newId("s"), "ZŠ Na Kopci", "Brno").also { schools += it }
    fun member(login: String, first: String, last: String, role: String) =
        User(newId("u"), login, "${login}123", first, last, role, "$login@kopec.example").also { users += it; other.members[it.id] = "MEMBER" }
    val klara = member("klara", "Klára", "Malá", "STUDENT_C").apply { email = null; avatarPreset = "rabbit"; birthDate = "2012-09-01"; grade = "8" }
    val jitka = member("jitka", "Jitka", "Malá", "PARENT")
    parentLinks += jitka.id to klara.id
    val teacher = userByLogin("ucitelka")!!
    val tomas = userByLogin("tomas")!!
    val parent = userByLogin("rodic")!!
    friendCodes[tomas.id] = "TOMA-S482"
    friendCodes[klara.id] = "KLAR-A735"
    val start = now()
    fun seedMessage(from: User, to: User?, minutesAgo: Long, text: String) {
        val m = ChatMessageRecord(newId("m"), from.id, to?.id, text, start.minus(Duration.ofMinutes(minutesAgo)).toString())
        chats[m.id] = m
    }
    seedMessage(teacher, tomas, 90, "Nezapomeň na úkol z matematiky.")
    seedMessage(tomas, teacher, 80, "Díky, už ho mám skoro hotový.")
    seedMessage(parent, teacher, 60, "Dobrý den, Ema zítra nepřijde, jde k lékaři.")
    seedMessage(parent, null, 30, "Večeře bude v šest.")
    seedMessage(tomas, null, 25, "Jasně, přijdu včas.")
}
