/*
 * The replacement server: a small working stand-in for the app's own HTTP server, which can't be
 * had. It keeps its data in memory (seeded with one small school in Seed.kt), checks passwords and
 * bearer tokens, and serves the endpoints that ApiClient calls. Each area of the app adds its
 * routes in a file of its own (Accounts.kt, ...); this file holds the router and the helpers.
 */
package server

import com.p2p.detska_sit.api.ErrorResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** A refusal: the status and the text that the app shows. */
class HttpError(val status: Int, message: String) : Exception(message)

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

inline fun <reified T> enc(value: T): JsonElement = json.encodeToJsonElement(value)

val OK: JsonElement = JsonObject(mapOf("ok" to JsonPrimitive(true)))

/** One uploaded part of a multipart body. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = bytes.decodeToString()
}

/** One request: its path parameters, query, JSON body or multipart parts, and the signed-in user. */
class Call(val server: StubServer, val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    private val raw: ByteArray = exchange.requestBody.readBytes()
    private val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()

    val body: JsonObject by lazy {
        if (raw.isEmpty() || !contentType.startsWith("application/json")) JsonObject(emptyMap())
        else json.parseToJsonElement(raw.decodeToString()) as? JsonObject ?: throw HttpError(400, "Neplatný požadavek.")
    }

    val parts: Map<String, Part> by lazy { multipart(raw, contentType) }

    val user: User
        get() = server.userOfToken(token) ?: throw HttpError(401, "Nejsi přihlášen.")

    val token: String? get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    fun param(name: String): String = params.getValue(name)

    /** A text field of the JSON body (or of the multipart form); missing gives a 400. */
    fun str(key: String): String = opt(key) ?: throw HttpError(400, "Chybí údaj $key.")

    fun opt(key: String): String? =
        if (key in body) (body[key] as? JsonPrimitive)?.contentOrNull else parts[key]?.text

    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull

    fun strings(key: String): List<String>? = (body[key] as? JsonArray)?.map { it.jsonPrimitive.content }

    fun has(key: String): Boolean = key in body
}

private class Route(val method: String, val pattern: String, val handler: Call.() -> JsonElement?) {
    val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
}

class StubServer {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    private val ids = AtomicInteger(1000)

    val users = mutableListOf<User>()
    val schools = mutableListOf<School>()
    val groups = mutableListOf<Group>()
    /** parent id to child id */
    val parentLinks = mutableListOf<Pair<String, String>>()
    val tokens = mutableMapOf<String, String>()
    val files = mutableMapOf<String, Part>()
    val notifications = mutableListOf<Notification>()
    val lessons = mutableListOf<LessonRecord>()
    /** school id to the [start, end] ("HH:MM") of each period; the index is the period */
    val bells = mutableMapOf<String, List<List<String>>>()
    val reactions = mutableListOf<Reaction>()
    /** Rules that may lock a pupil (lessons, screen time); the first lock wins. */
    val restrictionRules = mutableListOf<(User) -> com.p2p.detska_sit.api.Restriction?>()
    /** Reports of posts, comments and messages: the moderation queue (Safety.kt). */
    val reports = mutableListOf<Report>()
    val auditLog = mutableListOf<AuditRecord>()
    /** The server's clock; tests may set it. */
    var now: () -> Instant = { Instant.now() }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> handle(exchange) }
        route("GET", "/files/{id}") {
            val file = files[param("id")] ?: throw HttpError(404, "Soubor nenalezen.")
            exchange.responseHeaders.add("Content-Type", file.contentType ?: "application/octet-stream")
            exchange.sendResponseHeaders(200, file.bytes.size.toLong())
            exchange.responseBody.use { it.write(file.bytes) }
            null
        }
        seed()
        accounts()
        children()
        safety()
        schoolLife()
        settings()
        messaging()
        timetable()
        academy()
        cms()
        wall()
        admin()
    }

    fun newId(prefix: String): String = prefix + ids.incrementAndGet()

    fun route(method: String, pattern: String, handler: Call.() -> JsonElement?) {
        routes += Route(method, pattern, handler)
        // literal segments win over parameters
        routes.sortBy { it.names.size }
    }

    fun start(): StubServer = apply { http.start() }

    fun stop() = http.stop(0)

    fun userOfToken(token: String?): User? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    fun user(id: String): User = users.firstOrNull { it.id == id } ?: throw HttpError(404, "Uživatel nenalezen.")

    fun userByLogin(login: String): User? = users.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }

    fun group(id: String): Group = groups.firstOrNull { it.id == id } ?: throw HttpError(404, "Skupina nenalezena.")

    fun school(id: String): School = schools.firstOrNull { it.id == id } ?: throw HttpError(404, "Škola nenalezena.")

    fun childrenOf(parent: User): List<User> = parentLinks.filter { it.first == parent.id }.map { user(it.second) }

    fun parentsOf(child: User): List<User> = parentLinks.filter { it.second == child.id }.map { user(it.first) }

    fun groupsOf(user: User): List<Group> = groups.filter { user.id in it.members }

    fun schoolsOf(user: User): List<School> =
        schools.filter { user.id in it.admins || user.id in it.members || groupsOf(user).any { g -> g.schoolId == it.id } }

    /** Keeps an uploaded file and gives its server-relative URL. */
    fun storeFile(part: Part): String {
        val id = newId("f")
        files[id] = part
        return "/files/$id"
    }

    fun notify(to: User, type: String, actor: String, body: String, link: String?, context: String = "") {
        notifications += Notification(newId("n"), to.id, type, actor, context, body, link, now().toString())
    }

    /** Records a change in the audit log (GET /api/audit), under the schools it belongs to. */
    fun audit(actor: User, action: String, target: String, schools: List<School> = schoolsOf(actor)) {
        auditLog += AuditRecord(newId("a"), actor, action, target, now().toString(), schools.map { it.id })
    }

    /** The first active blocked phrase that the text contains (a post or message with it is refused), or null. */
    fun blockedTermIn(text: String): String? = blockedPhraseIn(text)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        try {
            val candidates = routes.filter { it.regex.matches(path) }
            if (candidates.isEmpty()) throw HttpError(404, "Nenalezeno.")
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: throw HttpError(405, "Nepovolená metoda.")
            val values = route.regex.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val call = Call(this, exchange, route.names.zip(values).toMap())
            val result = synchronized(this) { route.handler(call) } ?: return
            respond(exchange, 200, result)
        } catch (e: HttpError) {
            respond(exchange, e.status, enc(ErrorResponse(e.message ?: "")))
        } catch (e: Exception) {
            e.printStackTrace()
            respond(exchange, 500, enc(ErrorResponse(e.toString())))
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Splits a multipart/form-data body into its parts. */
private fun multipart(raw: ByteArray, contentType: String): Map<String, Part> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"')
    if (!contentType.startsWith("multipart/") || boundary.isEmpty()) return emptyMap()
    val text = String(raw, Charsets.ISO_8859_1)
    return text.split("--$boundary").mapNotNull { section ->
        val head = section.substringBefore("\r\n\r\n", "")
        if (head.isEmpty()) return@mapNotNull null
        val headers = head.trim().lines()
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("""\bname="?([^";]+)"?""").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        val fileName = Regex("""filename="?([^";]+)"?""").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        val content = section.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        name to Part(name, fileName, type, content.toByteArray(Charsets.ISO_8859_1))
    }.toMap()
}

/** JSON helpers for handlers */
fun JsonElement?.stringList(): List<String> = (this as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

fun isNull(e: JsonElement?) = e == null || e is JsonNull

fun JsonElement.array(): JsonArray = jsonArray
