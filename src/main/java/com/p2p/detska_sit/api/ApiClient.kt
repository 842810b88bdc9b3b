/*
 * Wraps the server's JSON HTTP API in suspend functions, one per endpoint, which return decoded
 * reply data or nothing. Most calls go through send, which builds the absolute URL from
 * ApiConfig.baseUrl and adds the bearer token that tokenProvider returns at that moment, plus
 * Accept-Language from I18n.locale. send also turns transport failures into an ApiException with
 * code 0. Because expectSuccess is off, each method checks the status itself. On success it
 * decodes the body with the shared Json settings; otherwise the server's ErrorResponse text, or a
 * localized generic message carrying the status, becomes an ApiException whose code is the HTTP
 * status. The three multipart uploads build their requests directly on the shared client and
 * repeat the same headers and error mapping.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.PickedImage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One instance owns one HttpClient. tokenProvider is called on every request rather than once, so
 * a token set or cleared after construction takes effect on the next call. When it returns null,
 * the request goes out without an Authorization header.
 */
class ApiClient(private val tokenProvider: () -> String?) {

    /**
     * ContentNegotiation uses this for all bodies. With ignoreUnknownKeys, reply fields that the
     * model classes lack do not fail decoding. With explicitNulls off, null properties of
     * serialized classes are left out when encoding, and missing nullable fields decode as null.
     * Hand-built JsonObject bodies are not affected: a JsonNull put into them is sent as an
     * explicit null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * expectSuccess = false stops Ktor from throwing on 4xx and 5xx replies. That is why each
     * method checks status.isSuccess() itself and can still read the ErrorResponse body.
     */
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        expectSuccess = false
    }

    /**
     * Trimming trailing slashes from the base leaves exactly one slash at the join, since the
     * paths here start with '/': a base ending in "/" plus "/api/me" gives ".../api/me", not
     * "...//api/me". Paths are appended verbatim, so any query values must already be encoded by
     * the caller.
     */
    private fun url(path: String) = ApiConfig.baseUrl.trimEnd('/') + path

    // Any failure while sending, but a cancellation, is reported as a connection error with code 0.
    private suspend fun send(
        method: HttpMethod,
        path: String,
        body: JsonObject? = null,
    ): HttpResponse = try {
        // The token is read per request; when tokenProvider returns null, no Authorization header
        // is added.
        client.request(url(path)) {
            this.method = method
            tokenProvider()?.let { bearerAuth(it) }
            header("Accept-Language", I18n.locale)
            // Only calls with a body get the JSON content type; GET and DELETE calls pass null and
            // go out with no body at all.
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation has to propagate unchanged so the calling coroutine stops; if it fell into
        // the Exception branch below, a cancelled call would surface as a false connection error.
        throw e
    } catch (e: Exception) {
        throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
    }

    // Non-success responses use the server's error text if it can be read, otherwise a generic message.
    private suspend inline fun <reified T> HttpResponse.parse(): T {
        // runCatching covers both a non-JSON error page and a JSON body without a readable error
        // field; either way msg becomes null and the generic text is used. For example, a 502 HTML
        // page gives the generic message with 502 filled in and code 502.
        if (!status.isSuccess()) {
            val msg = runCatching { body<ErrorResponse>().error }.getOrNull()
            throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", status.value), status.value)
        }
        return body()
    }

    /**
     * Thin shortcuts that pair send with parse; because they are inline with a reified T,
     * body<T>() receives the caller's target type.
     */
    private suspend inline fun <reified T> get(path: String): T =
        send(HttpMethod.Get, path).parse()

    /**
     * The default body is an empty JSON object, so a POST without arguments still sends "{}" with
     * a JSON content type.
     */
    private suspend inline fun <reified T> post(path: String, body: JsonObject = JsonObject(emptyMap())): T =
        send(HttpMethod.Post, path, body).parse()

    private suspend inline fun <reified T> patch(path: String, body: JsonObject): T =
        send(HttpMethod.Patch, path, body).parse()

    /**
     * Used by every delete-style method below. It returns the decoded success body so callers such
     * as deleteTerm can read a "message" field from it; most callers ignore it. A success reply
     * whose body is not a JSON object makes decoding throw here, and that exception is not an
     * ApiException.
     */
    private suspend fun delete(path: String): JsonObject {
        val response = send(HttpMethod.Delete, path)
        if (response.status.isSuccess()) {
            return response.body<JsonObject>()
        }
        // Prefer the server's own error text; fall back to a generic message.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /**
     * Posts the credentials as JSON and returns the token field of the reply. Storing the token is
     * left to the caller, because this class only reads tokenProvider. Like every send call, it
     * attaches whatever token tokenProvider returns at that time.
     */
    suspend fun login(login: String, password: String): String {
        val response = send(HttpMethod.Post, "/api/mobile/login", buildJsonObject {
            put("login", login)
            put("password", password)
        })
        if (response.status.isSuccess()) {
            return response.body<TokenResponse>().token
        }
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    suspend fun kidsClass(code: String): KidsClass {
        // The code is URL-encoded because it sits in the query string; a code containing '&' or
        // spaces would otherwise split or corrupt the parameter.
        val path = "/api/kids-login?code=" + code.encodeURLParameter()
        val response = send(HttpMethod.Get, path)
        if (response.status.isSuccess()) {
            return response.body<KidsClass>()
        }
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /** Obrázkové přihlášení dítěte (nacvaknuté obrázky). Vrací token. */
    @Throws(ApiException::class)
    suspend fun loginWithPictures(code: String, childId: String, pictures: List<String>): String {
        // The pictures go out as a JSON array of strings in the given order, together with the
        // class code and childId, all in the JSON body.
        val response = send(
            HttpMethod.Post, "/api/mobile/login-picture",
            buildJsonObject {
                put("code", code)
                put("childId", childId)
                put("pictures", JsonArray(pictures.map { JsonPrimitive(it) }))
            },
        )
        if (!response.status.isSuccess())
            throw ApiException(
                response.runCatching { body<ErrorResponse>().error }.getOrNull()
                    ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        // Reached only on success; the token is read from the same TokenResponse shape as the
        // password login.
        return response.body<TokenResponse>().token
    }

    /** Nastaví (pictures) nebo smaže (null) obrázkové přihlášení dítěte. */
    suspend fun setPicturePassword(childId: String, pictures: List<String>?) {
        val response = send(
            HttpMethod.Post, "/api/users/$childId/picture-password",
            buildJsonObject {
                // A null list becomes an explicit "pictures": null rather than an omitted key,
                // while an empty list becomes []; these are two different requests.
                put("pictures", if (pictures == null) JsonNull else JsonArray(pictures.map { JsonPrimitive(it) }))
            },
        )
        if (!response.status.isSuccess())
            throw ApiException(
                response.runCatching { body<ErrorResponse>().error }.getOrNull()
                    ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        // The success body is decoded as a JSON object and dropped. This still requires the reply
        // to be a JSON object; anything else makes decoding throw an exception that is not an
        // ApiException. The same holds for the other methods below that read and discard the body.
        response.body<JsonObject>()
    }


    /** Fetches the group's class login code. */
    suspend fun classCode(groupId: String): String? {
        // Uses the same path as newClassCode: GET reads the current code and POST asks for a new
        // one. The result is whatever ClassCodeResponse.code holds, which the return type allows
        // to be null.
        val resp = send(HttpMethod.Get, "/api/groups/$groupId/login-code")
        if (resp.status.isSuccess()) return resp.body<ClassCodeResponse>().code
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    /** Asks the server to generate a new class login code. */
    suspend fun newClassCode(groupId: String): String? {
        // An empty JSON object is sent so the POST carries a body and a JSON content type,
        // matching the post helper's default.
        val resp = send(HttpMethod.Post, "/api/groups/$groupId/login-code", JsonObject(emptyMap()))
        if (resp.status.isSuccess()) return resp.body<ClassCodeResponse>().code
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    suspend fun me(): Profile {
        // The account is identified only by the bearer token; no id is sent.
        val resp = send(HttpMethod.Get, "/api/me")
        if (resp.status.isSuccess()) return resp.body<Profile>()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }


    // Sends the changed profile fields and returns the updated profile,
    // or raises an ApiException with the server's error message.
    suspend fun updateMe(body: JsonObject): Profile {
        // body is forwarded unchanged, so the caller decides which fields go out; the full updated
        // Profile comes back.
        val response = send(HttpMethod.Patch, "/api/me", body)
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body<Profile>()
    }

    // Changes the password; the reply body is read but not used.
    suspend fun changePassword(current: String, newPassword: String) {
        // Both passwords travel in the JSON body and never in the URL.
        val body = buildJsonObject {
            put("currentPassword", current)
            put("newPassword", newPassword)
        }
        val response = send(HttpMethod.Post, "/api/me/password", body)
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        response.body<JsonObject>()
    }


    /** Volá se při neplatné session. */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * Uploads the avatar as multipart form data in the field "file" and returns the updated
     * Profile. It bypasses send, so the token and Accept-Language headers are added by hand in the
     * request block.
     */
    suspend fun uploadPhoto(bytes: ByteArray, mimeType: String): Profile {
        val response = try {
            client.submitFormWithBinaryData(
                url = url("/api/me/avatar"),
                formData = formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        // The part's file name comes from the MIME subtype: "image/png" gives
                        // fotka.png. A type without '/' is used whole, because substringAfter
                        // returns the whole input when the delimiter is missing.
                        append(
                            HttpHeaders.ContentDisposition,
                            "filename=\"fotka.${mimeType.substringAfter('/')}\"",
                        )
                    })
                },
            ) {
                tokenProvider()?.let { bearerAuth(it) }
                header("Accept-Language", I18n.locale)
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch, as in send, so cancelling the upload stops the
            // coroutine instead of reporting a connection error.
            throw e
        } catch (_: Exception) {
            throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
        }
        if (!response.status.isSuccess()) {
            // Zpráva ze serveru, jinak obecná chyba s kódem.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        return response.body()
    }

    suspend fun removePhoto(): Profile {
        // Uses send directly rather than the delete helper, because this reply is decoded as a
        // Profile rather than a plain JSON object.
        val response = send(HttpMethod.Delete, "/api/me/avatar")
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        return response.body()
    }

    /** Stáhne raw bajty obrázku z dané cesty. */
    suspend fun fileBytes(path: String): ByteArray {
        // path is joined to the base URL like any API path, so it has to start with '/'; the
        // bearer token goes along as usual.
        val response = send(HttpMethod.Get, path)
        if (!response.status.isSuccess()) {
            // Unlike the JSON methods, the error body is not read; a fixed image-specific message
            // is used, with the HTTP status as the code.
            throw ApiException(tr("Obrázek se nepodařilo načíst."), response.status.value)
        }
        // The whole body is buffered into one byte array in memory.
        return response.readRawBytes()
    }

    suspend fun groups(): List<Group> {
        // Decoded straight into a list, so a successful reply has to be a JSON array.
        val res = send(HttpMethod.Get, "/api/groups")
        if (res.status.isSuccess()) return res.body()
        // Here the ErrorResponse is decoded inside runCatching and its error text taken
        // afterwards; the result is the same as elsewhere: null when the body can't be read, and
        // then the generic message.
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

    suspend fun approvals(): List<Approval> {
        // Pending approvals, with the same decode and error path as groups.
        val res = send(HttpMethod.Get, "/api/approvals")
        if (res.status.isSuccess()) return res.body()
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

    suspend fun decideApproval(userId: String, approve: Boolean) {
        // userId goes into the path; approve = true sends action "approve" and false sends
        // "reject".
        val res = send(
            HttpMethod.Post, "/api/approvals/$userId",
            buildJsonObject { put("action", if (approve) "approve" else "reject") },
        )
        if (res.status.isSuccess()) {
            // The response body is read as JSON and not used further.
            res.body<JsonObject>()
            return
        }
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

    /**
     * Sets a new password for the given user. The response body is read and discarded.
     */
    suspend fun setChildPassword(userId: String, password: String) {
        // Sets a password for another user by id, with only newPassword in the body; unlike
        // changePassword, no current password is sent.
        val resp = send(HttpMethod.Post, "/api/users/$userId/password",
            buildJsonObject { put("newPassword", password) })
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
        }
        resp.body<JsonObject>()
    }

    suspend fun adminOverview(): AdminOverview {
        // adminOverview and adminSchool decode into the same AdminOverview type; adminSchool
        // narrows it to one school id in the path.
        val resp = send(HttpMethod.Get, "/api/admin/overview")
        if (resp.status.isSuccess()) return resp.body()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
    }

    suspend fun adminSchool(id: String): AdminOverview {
        val resp = send(HttpMethod.Get, "/api/admin/schools/$id/overview")
        if (resp.status.isSuccess()) return resp.body()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
    }

    // --- admin ---
    /** Upraví školu. */
    suspend fun updateSchool(id: String, body: JsonObject) {
        // r.call.body reads the same reply that r.body reads in the other methods; body is
        // forwarded unchanged.
        val r = send(HttpMethod.Patch, "/api/admin/schools/$id", body)
        if (r.status.isSuccess()) {
            // Tělo odpovědi se přečte, ale výsledek se nepoužije.
            r.call.body<JsonObject>()
            return
        }
        val msg = runCatching { r.call.body<ErrorResponse>().error }
            .getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    /** Upraví uživatele. */
    suspend fun updateUser(id: String, body: JsonObject) {
        // Same steps as updateSchool, applied to a user under /api/admin/users.
        val r = send(HttpMethod.Patch, "/api/admin/users/$id", body)
        if (r.status.isSuccess()) {
            // Tělo odpovědi se přečte, ale výsledek se nepoužije.
            r.call.body<JsonObject>()
            return
        }
        val msg = runCatching { r.call.body<ErrorResponse>().error }
            .getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }


    // ── Správa škol a skupin ───────────────────────────────

    /** Založí školu. */
    suspend fun createSchool(name: String, city: String) {
        // Name and city are the only fields sent; the reply is read and dropped.
        val body = buildJsonObject { put("name", name); put("city", city) }
        val resp = send(HttpMethod.Post, "/api/admin/schools", body)
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /** Smaže školu. */
    suspend fun deleteSchool(id: String) {
        // The shared delete helper handles the error path and discards the reply.
        delete("/api/admin/schools/$id")
    }

    /** Založí skupinu ve škole. */
    suspend fun createGroup(schoolId: String, name: String, type: String) {
        // type is sent exactly as given; no allowed values are checked on the client.
        val body = buildJsonObject {
            put("schoolId", schoolId)
            put("name", name)
            put("type", type)
        }
        val resp = send(HttpMethod.Post, "/api/admin/groups", body)
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /** Smaže skupinu. */
    suspend fun deleteGroup(id: String) {
        // Goes through the shared delete helper like the other removals.
        delete("/api/admin/groups/$id")
    }

    // Adds a user to a group with the given role.
    suspend fun addMember(groupId: String, userId: String, role: String) {
        // groupId goes into the path, and userId and role into the JSON body.
        val response = send(
            HttpMethod.Post,
            "/api/admin/groups/$groupId/members",
            buildJsonObject { put("userId", userId); put("role", role) })
        if (response.status.isSuccess()) {
            response.body<JsonObject>(); return
        }
        val serverMessage = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(
            serverMessage ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value
        )
    }

    suspend fun removeMember(groupId: String, userId: String) {
        // userId travels as a query parameter on DELETE, so it is URL-encoded to keep characters
        // such as '&' or '=' inside that one parameter.
        val userIdEnc = userId.encodeURLParameter()
        delete("/api/admin/groups/$groupId/members?userId=$userIdEnc")
    }

    /** Creates a user on the server. A null [schoolId] is sent as an empty string. */
    suspend fun createUser(
        username: String,
        firstName: String,
        lastName: String,
        email: String,
        role: String,
        password: String,
        schoolId: String?,
    ) {
        // Every field, including the password, is sent as a JSON string; the existing comment
        // covers how schoolId is handled.
        val response = send(
            HttpMethod.Post,
            "/api/admin/users",
            buildJsonObject {
                put("username", username)
                put("firstName", firstName)
                put("lastName", lastName)
                put("email", email)
                put("role", role)
                put("password", password)
                put("schoolId", schoolId.orEmpty())
            })
        if (response.status.isSuccess()) {
            response.body<JsonObject>(); return
        }
        val serverMessage = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(
            serverMessage ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value
        )
    }


    /**
     * Posts to the same members endpoint as addSchoolMember with the role fixed to "ADMIN", so
     * addSchoolAdmin(s, u) sends the same request as addSchoolMember(s, u, "ADMIN").
     */
    suspend fun addSchoolAdmin(schoolId: String, userId: String) {
        val resp = send(HttpMethod.Post, "/api/admin/schools/$schoolId/members",
            buildJsonObject {
                put("userId", userId)
                put("role", "ADMIN")
            })
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The response body is read as JSON but not used.
        resp.body<JsonObject>()
    }

    suspend fun addSchoolMember(schoolId: String, userId: String, role: String) {
        // role is sent as given, next to userId, to the school's members endpoint.
        val resp = send(HttpMethod.Post, "/api/admin/schools/$schoolId/members",
            buildJsonObject {
                put("userId", userId)
                put("role", role)
            })
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The response body is read as JSON but not used.
        resp.body<JsonObject>()
    }

    suspend fun removeSchoolMember(schoolId: String, userId: String) {
        // userId is encoded into the query, as in removeMember.
        delete("/api/admin/schools/$schoolId/members?userId=${userId.encodeURLParameter()}")
    }


    /** Admin: system information (`GET /api/admin/system`). */
    suspend fun systemInfo(): SystemInfo {
        val response = send(HttpMethod.Get, "/api/admin/system")
        if (response.status.isSuccess()) return response.body<SystemInfo>()
        // Prefer the server's error message, fall back to a generic one with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

    /** Admin: link a parent to a child (`POST /api/admin/parents`). */
    suspend fun linkParent(parentId: String, childId: String) {
        // Identifies the parent by id. linkParentByLogin posts to the same endpoint with a
        // parentLogin key instead, so the two requests differ only in that key.
        val body = buildJsonObject {
            put("parentId", parentId)
            put("childId", childId)
        }
        val response = send(HttpMethod.Post, "/api/admin/parents", body)
        if (response.status.isSuccess()) {
            response.body<JsonObject>()
            return
        }
        // Prefer the server's error message, fall back to a generic one with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

  suspend fun linkParentByLogin(parentLogin: String, childId: String) {
    // Same endpoint as linkParent, keyed by the parent's login rather than id; the reply is read
    // and dropped inside the let block.
    val body = buildJsonObject {
      put("parentLogin", parentLogin)
      put("childId", childId)
    }
    send(HttpMethod.Post, "/api/admin/parents", body).let { response ->
      if (!response.status.isSuccess()) {
        // Prefer the server's error text; fall back to a generic message with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
          ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
      }
      response.body<JsonObject>()
    }
  }

  suspend fun unlinkParent(parentId: String, childId: String) {
    // Both ids go into the query and are encoded separately, then joined with '&'; ids "a" and "b"
    // give /api/admin/parents?parentId=a&childId=b.
    val query = "parentId=${parentId.encodeURLParameter()}&childId=${childId.encodeURLParameter()}"
    delete("/api/admin/parents?$query")
  }

  suspend fun children(): List<ChildOverview> {
    // Children visible to the signed-in account, decoded from a JSON array.
    val response = send(HttpMethod.Get, "/api/children")
    if (!response.status.isSuccess()) {
      val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
      throw ApiException(message, response.status.value)
    }
    return response.body<List<ChildOverview>>()
  }

    suspend fun schoolContacts(): List<SchoolContact> {
        // School contacts, decoded as a list of SchoolContact.
        val resp = send(HttpMethod.Get, "/api/school-contacts")
        if (resp.status.isSuccess()) return resp.body<List<SchoolContact>>()
        // Prefer the server's error text; fall back to a generic message with the status code.
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

    suspend fun messages(): MessagesOverview {
        // Message overview for the signed-in account, decoded as one MessagesOverview object.
        val resp = send(HttpMethod.Get, "/api/messages")
        if (resp.status.isSuccess()) return resp.body<MessagesOverview>()
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

    suspend fun thread(userId: String): MessageThread {
        // The thread is addressed by the other user's id in the path.
        val resp = send(HttpMethod.Get, "/api/messages/${userId}")
        if (resp.status.isSuccess()) return resp.body<MessageThread>()
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

    // ---- Chat ----

    suspend fun sendMessage(userId: String, content: String): ChatMessage {
        // The ChatMessage the server replies with is returned, so the caller receives the stored
        // message as the server sees it.
        val response = send(HttpMethod.Post, "/api/messages/$userId", buildJsonObject {
            put("content", content)
        })
        if (response.status.isSuccess()) return response.body<ChatMessage>()
        val err = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }

    /** Shares a post with a user, sending the note as the message content. */
    suspend fun sharePost(userId: String, postId: String, note: String) {
        // Posts to the same endpoint as sendMessage; the extra sharedPostId key marks the share,
        // and the note fills content. Unlike sendMessage, the reply is read and dropped.
        val response = send(HttpMethod.Post, "/api/messages/$userId", buildJsonObject {
            put("content", note)
            put("sharedPostId", postId)
        })
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            val err = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
        }
    }

    /**
     * Returns the server's confirmation text from ReportResult.message, not a fixed string.
     */
    suspend fun reportMessage(messageId: String): String {
        val resp = send(HttpMethod.Post, "/api/messages/report", buildJsonObject { put("messageId", messageId) })
        if (resp.status.isSuccess()) return resp.body<ReportResult>().message
        // Text chyby ze serveru, jinak obecná hláška s kódem.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(error, resp.status.value)
    }

    @Throws(ApiException::class)
    suspend fun familyThread(): FamilyThread {
        val resp = send(HttpMethod.Get, "/api/family")
        if (resp.status.isSuccess()) return resp.body<FamilyThread>()
        // Text chyby ze serveru, jinak obecná hláška s kódem.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(error, resp.status.value)
    }

    /** Pošle text do rodinného vlákna. */
    suspend fun sendFamilyMessage(content: String) {
        // Only content is sent; the family thread needs no recipient id in the path.
        val resp = send(HttpMethod.Post, "/api/family", buildJsonObject { put("content", content) })
        if (resp.status.isSuccess()) {
            resp.body<JsonObject>()
            return
        }
        // Text chyby ze serveru, jinak obecná hláška s kódem.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(error, resp.status.value)
    }


    // ── Rodinná zpráva ────────────────────────────────────────────────────────
    suspend fun reportFamilyMessage(messageId: String): String {
        // Same shape as reportMessage, but aimed at the family endpoint; it returns the server's
        // confirmation text.
        val res = send(HttpMethod.Post, "/api/family/report", buildJsonObject { put("messageId", messageId) })
        if (res.status.isSuccess()) return res.body<ReportResult>().message
        val err = runCatching { res.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(err, res.status.value)
    }

    // ── Poznámky ──────────────────────────────────────────────────────────────
    suspend fun notes(): NotesData {
        // Notes of the signed-in account, decoded as NotesData.
        val res = send(HttpMethod.Get, "/api/notes")
        if (res.status.isSuccess()) return res.body<NotesData>()
        val err = runCatching { res.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(err, res.status.value)
    }

    /** Add a note with an optional reminder time [remindAt]; a missing time is sent as JSON null. */
    suspend fun addNote(text: String, remindAt: String?) {
        val body = buildJsonObject {
            put("text", text)
            // The remindAt key is always present: null becomes an explicit JSON null, and a string
            // is sent as given.
            if (remindAt == null) {
                put("remindAt", JsonNull)
            } else {
                put("remindAt", remindAt)
            }
        }
        val response = send(HttpMethod.Post, "/api/notes", body)
        if (!response.status.isSuccess()) {
            val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(msg, response.status.value)
        }
        response.body<JsonObject>()
    }

    /** Patch the note [id] with the fields in [body]. */
    suspend fun updateNote(id: String, body: JsonObject) {
        // The note id goes into the path; body holds only the fields the caller chose to change.
        val response = send(HttpMethod.Patch, "/api/notes/$id", body)
        if (!response.status.isSuccess()) {
            val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(msg, response.status.value)
        }
        response.body<JsonObject>()
    }

    suspend fun deleteNote(id: String) {
        // Shared delete helper; the note id is placed in the path.
        delete("/api/notes/$id")
    }


    // --- Reminders --------------------------------------------------------------------------

    /**
     * Bell contents for the signed-in parent.
     * Best-effort is the CALLER's job (may null); this throws on failure.
     */
    suspend fun notifications(): BellData {
        val r = send(HttpMethod.Get, "/api/notifications")
        // The if/else is one expression: success returns the decoded BellData and failure throws,
        // so there is no other way out of the function.
        return if (r.status.isSuccess()) r.body() else throw ApiException(
            // Server error text if the body parses, otherwise a generic localized message.
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", r.status.value),
            r.status.value
        )
    }

    /** Mark history items read: a list of ids, or null to mark ALL read. */
    suspend fun markNotificationsRead(ids: List<String>?) {
        val body = buildJsonObject {
            // null sends {"all": true} and a list sends {"ids": [...]}. An empty list is not the
            // same as null: it sends "ids": [] with no all flag.
            if (ids == null) put("all", true)
            else put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
        }
        val r = send(HttpMethod.Post, "/api/notifications", body)
        if (r.status.isSuccess()) r.body<JsonObject>() else throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", r.status.value),
            r.status.value
        )
    }


    /** Odešle reakci emoji na příspěvek nebo komentář.
     *  Vrátí aktuální [ReactionSummary] položky (nebo chybu se zprávou pro UI). */
    suspend fun react(targetType: String, targetId: String, emoji: String): List<ReactionSummary> {
        // targetType, targetId and emoji are sent as given; the reactions list from the reply, as
        // held by the server after this call, is returned.
        val response = send(
            HttpMethod.Post, "/api/reactions",
            buildJsonObject { put("targetType", targetType); put("targetId", targetId); put("emoji", emoji) }
        )
        if (response.status.isSuccess()) return response.body<ReactionsResult>().reactions
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    /** Přidá komentář k příspěvku a vrátí ho. */
    suspend fun addComment(postId: String, content: String): WallComment {
        // postId goes into the path and only content into the body; the new comment is unwrapped
        // from the CommentAdded wrapper.
        val response = send(
            HttpMethod.Post, "/api/posts/$postId/comments",
            buildJsonObject { put("content", content) }
        )
        if (response.status.isSuccess()) return response.body<CommentAdded>().comment
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    /** Smaže komentář. */
    suspend fun deleteComment(id: String) {
        // Comment removal through the shared delete helper.
        delete("/api/comments/$id")
    }


    suspend fun report(targetType: String, targetId: String, reason: String = ""): String {
        // reason defaults to an empty string, which is still sent as "reason": ""; the result is
        // the server's confirmation text.
        val response = send(HttpMethod.Post, "/api/report", buildJsonObject {
            put("targetType", targetType); put("targetId", targetId); put("reason", reason)
        })
        if (response.status.isSuccess()) return response.body<ReportResult>().message
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    suspend fun helpContacts(): List<HelpSchool> {
        // Decoded as a JSON array of HelpSchool entries.
        val response = send(HttpMethod.Get, "/api/help-contacts")
        if (response.status.isSuccess()) return response.body<List<HelpSchool>>()
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    suspend fun helpLines(): HelpLines {
        // A single HelpLines object, not a list.
        val response = send(HttpMethod.Get, "/api/help/lines")
        if (response.status.isSuccess()) return response.body<HelpLines>()
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }


    suspend fun friends(): FriendsData {
        // Friends overview decoded as FriendsData; on failure, the existing comment's rule
        // applies.
        val response = send(HttpMethod.Get, "/api/friends")
        if (!response.status.isSuccess()) {
            // Chybovou zprávu serveru použijeme, jen pokud jde přečíst.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }

    suspend fun lookupFriend(code: String): FriendPreview {
        // The code goes into the query here, so it is URL-encoded; requestFriend sends a code in
        // the JSON body, where no encoding is needed.
        val response = send(HttpMethod.Get, "/api/friends/lookup?code=" + code.encodeURLParameter())
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }

    suspend fun requestFriend(code: String): FriendRequestResult {
        // Sends the code in the body and decodes the reply as FriendRequestResult.
        val response = send(HttpMethod.Post, "/api/friends", buildJsonObject { put("code", code) })
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }

    /**
     * Create a fresh friend code.
     * Server: POST /api/friends/code.
     */
    suspend fun renewFriendCode() {
        // buildJsonObject { } is an empty object, so the request body is "{}" with a JSON content
        // type.
        val r = send(HttpMethod.Post, "/api/friends/code", buildJsonObject { })
        if (!r.status.isSuccess()) {
            // The try/catch plays the role runCatching plays elsewhere: any failure to read the
            // error body yields null, and the elvis then picks the generic message.
            val msg =
                try {
                    r.body<ErrorResponse>().error
                } catch (_: Throwable) {
                    null
                }
                    ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
            throw ApiException(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    /** Decide on an inbound friendship. Server: POST /api/friends/:id with
     *  {"action": action}. */
    suspend fun decideFriendship(id: String, action: String) {
        // id goes into the path, and action is sent as given with no check of its value here.
        val r = send(HttpMethod.Post, "/api/friends/$id", buildJsonObject { put("action", action) })
        if (!r.status.isSuccess()) {
            val msg =
                try {
                    r.body<ErrorResponse>().error
                } catch (_: Throwable) {
                    null
                }
                    ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
            throw ApiException(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    // Loads the help contacts of a school. On failure, the server's error message is used
    // if it can be read; otherwise a generic message with the status code.
    suspend fun schoolHelpContacts(schoolId: String): List<HelpContact> {
        val resp = send(HttpMethod.Get, "/api/admin/schools/$schoolId/help-contacts")
        if (resp.status.isSuccess()) return resp.body()
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(error ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }


    /** Uloží kontakt (vytvoří, nebo upraví podle `edit`). */
    suspend fun saveHelpContact(schoolId: String, body: JsonObject, edit: Boolean) {
        val path = "/api/admin/schools/$schoolId/help-contacts"
        // The path holds no contact id, so create and edit differ only by method: PATCH when edit
        // is true, otherwise POST, with the same body.
        val resp = send(if (edit) HttpMethod.Patch else HttpMethod.Post, path, body)
        if (resp.status.isSuccess()) {
            resp.body<JsonObject>()
            return
        }
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

    suspend fun deleteHelpContact(schoolId: String, id: String) {
        // The contact id is passed as an encoded query parameter rather than as a path segment.
        delete("/api/admin/schools/$schoolId/help-contacts?id=" + id.encodeURLParameter())
    }


    suspend fun allowedSites(): AllowedSites {
        // Allowed-sites overview, decoded as AllowedSites.
        val r = send(HttpMethod.Get, "/api/allowed-sites")
        if (r.status.isSuccess()) return r.body()
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun addSiteCategory(name: String) {
        val body = buildJsonObject {
            // The allowed-sites endpoint handles several kinds of item, and the "type" key tells
            // them apart: "category" here and in setCategoryBands, "site" in addSite.
            put("type", "category")
            put("name", name)
        }
        val r = send(HttpMethod.Post, "/api/allowed-sites", body)
        if (r.status.isSuccess()) {
            // The response body is read but not used.
            r.body<JsonObject>()
            return
        }
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    /** Nastaví pásma celé kategorie (type=category). */
    suspend fun setCategoryBands(id: String, bands: List<String>) {
        val body = buildJsonObject {
            put("type", "category")
            put("id", id)
            // bands go out as a JSON array of strings in the given order; an empty list sends [].
            put("bands", JsonArray(bands.map { JsonPrimitive(it) }))
        }
        // A PATCH on the collection path, with the category id in the body rather than the URL.
        val res = send(HttpMethod.Patch, "/api/allowed-sites", body)
        if (res.status.isSuccess()) {
            res.body<JsonObject>()
            return
        }
        val msg = runCatching { res.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(msg, res.status.value)
    }

    /** Přidá „službičku" (jednu doménu) do kategorie. */
    suspend fun addSite(categoryId: String, domain: String, name: String) {
        // categoryId ties the new site to a category, and domain and name are sent as given.
        val body = buildJsonObject {
            put("type", "site")
            put("categoryId", categoryId)
            put("domain", domain)
            put("name", name)
        }
        val res = send(HttpMethod.Post, "/api/allowed-sites", body)
        if (res.status.isSuccess()) {
            res.body<JsonObject>()
            return
        }
        val msg = runCatching { res.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(msg, res.status.value)
    }

    /** Smaže položku daného typu podle id. */
    suspend fun deleteSite(type: String, id: String) {
        // Both type and id go into the query string; id is URL-encoded before joining.
        delete("/api/allowed-sites?type=$type&id=${id.encodeURLParameter()}")
    }

    /**
     * Přehled zakázaných pojmů — jen ke čtení.
     */
    suspend fun terms(): TermsOverview {
        // Read-only overview decoded as TermsOverview.
        val r = send(HttpMethod.Get, "/api/terms")
        if (r.status.isSuccess()) return r.body<TermsOverview>()
        throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value), r.status.value
        )
    }

    /**
     * Přidá pojem ke kategorii — buď ho zablokuje, nebo (při [exception]) naopak
     * povolí. Vrátí zprávu od serveru.
     */
    suspend fun addTerm(phrase: String, category: String, exception: Boolean = false): String {
        val body = buildJsonObject {
            put("phrase", phrase)
            put("category", category)
            // exception = false, the default, sends kind "BLOCK"; true sends "ALLOW".
            put("kind", if (exception) "ALLOW" else "BLOCK")
        }
        val r = send(HttpMethod.Post, "/api/terms", body)
        if (r.status.isSuccess()) return r.body<TermAdded>().message
        throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value), r.status.value
        )
    }

    suspend fun setBuiltInTerm(phrase: String, enabled: Boolean): String? {
        val response = send(HttpMethod.Post, "/api/terms/builtin", buildJsonObject {
            put("phrase", phrase)
            put("enabled", enabled)
        })
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
        // The reply is read as a raw JSON object and its "message" field is returned as text; a
        // missing key or a non-primitive value yields null, so no reply model class is needed.
        return (response.body<JsonObject>()["message"] as? JsonPrimitive)?.content
    }

    suspend fun decideTerm(id: String, approve: Boolean) {
        val response = send(HttpMethod.Post, "/api/terms/$id", buildJsonObject {
            // approve = true sends "approve" and false sends "reject"; id goes into the path.
            put("action", if (approve) "approve" else "reject")
        })
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
        response.body<JsonObject>()
    }

    /**
     * Reuses the JSON object returned by delete and picks "message" from it the same way
     * setBuiltInTerm does.
     */
    suspend fun deleteTerm(id: String): String? =
        (delete("/api/terms/$id")["message"] as? JsonPrimitive)?.content

    /** `GET /api/posts` — přehled skupin zdi. */
    suspend fun wallGroups(): List<WallGroup> {
        val resp = send(HttpMethod.Get, "/api/posts")
        // The group list is unwrapped from the WallGroups wrapper.
        if (resp.status.isSuccess()) return resp.body<WallGroups>().groups
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

    /**
     * `GET /api/posts?groupId=…` — body konkrétní skupiny, [before] pro další část.
     */
    suspend fun groupPosts(groupId: String, before: String? = null): WallPage {
        // beforeParam adds the paging cursor only when one is given; with groupId "g1" and before
        // "abc", the path becomes /api/posts?groupId=g1&before=abc.
        val query = "/api/posts?groupId=$groupId" + beforeParam(before)
        val resp = send(HttpMethod.Get, query)
        if (resp.status.isSuccess()) return resp.body<WallPage>()
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

    /** `GET /api/posts?children=1` — zeď dětí, [before] pro další část. */
    suspend fun childrenPosts(before: String? = null): WallPage {
        // The query already starts with children=1, so beforeParam's leading '&' joins correctly;
        // with before null, the path is just /api/posts?children=1.
        val query = "/api/posts?children=1" + beforeParam(before)
        val resp = send(HttpMethod.Get, query)
        if (resp.status.isSuccess()) return resp.body<WallPage>()
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

    suspend fun createPost(groupId: String, content: String, image: PickedImage?) {
        // Two request shapes end in one response: with an image, a multipart POST built here;
        // without one, a JSON body through send. Both then share the status check below.
        val response = if (image != null) {
            try {
                val postUrl = url("/api/posts")
                val parts = formData {
                    append("groupId", groupId)
                    append("content", content)
                    // The picked file's name, when present, is sent as its own form field in
                    // addition to the file part.
                    image.fileName?.let { append("fileName", it) }
                    // A named file goes up as a document, anything else as an image named after its MIME subtype.
                    val ext = if (image.fileName != null) "dokument.pdf"
                        else ("obrazek." + image.mimeType.substringAfter('/'))
                    // Example: with no fileName and mimeType "image/jpeg", the part is named
                    // obrazek.jpeg; any fileName gives dokument.pdf, whatever the MIME type.
                    append("file", image.bytes, Headers.build {
                        append(HttpHeaders.ContentType, image.mimeType)
                        append(HttpHeaders.ContentDisposition, "filename=\"$ext\"")
                    })
                }
                // Built directly on the client, so the auth and language headers are set here by
                // hand; postUrl already contains the base URL.
                client.post {
                    setBody(MultiPartFormDataContent(parts))
                    url(postUrl)
                    tokenProvider()?.let { bearerAuth(it) }
                    header("Accept-Language", I18n.locale)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure while building or sending the multipart request becomes the
                // code-0 connection error, matching send.
                throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
            }
        } else {
            // Without an image, only groupId and content are sent, as plain JSON.
            send(HttpMethod.Post, "/api/posts", buildJsonObject {
                put("groupId", groupId)
                put("content", content)
            })
        }
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        response.body<JsonObject>()
    }


    suspend fun linkPreview(text: String): LinkPreview? {
        val resp = send(HttpMethod.Post, "/api/link-preview", buildJsonObject { put("text", text) })
        if (resp.status.isSuccess()) {
            // The preview is unwrapped from LinkPreviewResult; the return type allows it to be
            // null.
            return resp.body<LinkPreviewResult>().preview
        }
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    suspend fun deletePost(id: String) {
        delete("/api/posts/$id")
    }

    /**
     * Builds the optional paging suffix: null gives an empty string and "abc" gives "&before=abc",
     * with the value URL-encoded. The leading '&' assumes the path already has a query.
     */
    private fun beforeParam(before: String?): String =
        before?.let { "&before=${it.encodeURLParameter()}" }.orEmpty()

    suspend fun calendar(): CalendarData {
        // Calendar data decoded as one CalendarData object.
        val resp = send(HttpMethod.Get, "/api/calendar")
        if (resp.status.isSuccess()) {
            return resp.body<CalendarData>()
        }
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }


    /** Zapne/vypne výjimku v jednu konkrétní hodinu. */
    suspend fun setLessonException(id: String, allow: Boolean) {
        // The lesson id goes into the path, and allow is sent as a JSON boolean.
        val resp = send(HttpMethod.Post, "/api/timetable/$id/exception", buildJsonObject { put("allow", allow) })
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /** Vyhlášení. */
    suspend fun announcements(): AnnouncementsData {
        // Announcements decoded as AnnouncementsData.
        val resp = send(HttpMethod.Get, "/api/announcements")
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        return resp.body()
    }


    /**
     * Posts an announcement for the given target audience.
     */
    suspend fun publishAnnouncement(target: String, title: String, body: String) {
        // target, title and body are sent as given; the parameter named body is announcement text,
        // not the request payload, which is called payload here.
        val payload = buildJsonObject {
            put("target", target)
            put("title", title)
            put("body", body)
        }
        val resp = send(HttpMethod.Post, "/api/announcements", payload)
        if (resp.status.isSuccess()) resp.body<JsonObject>() else throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value,
        )
    }

    /**
     * Announcement removal through the shared delete helper.
     */
    suspend fun deleteAnnouncement(id: String) { delete("/api/announcements/$id") }

    /** Screen time for one child. */
    suspend fun screenTime(childId: String): ScreenTime {
        // childId goes into the path, and the rule comes back as ScreenTime.
        val resp = send(HttpMethod.Get, "/api/children/$childId/screen-time")
        return if (resp.status.isSuccess()) resp.body<ScreenTime>() else throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value,
        )
    }

    suspend fun saveScreenTime(childId: String, rule: ScreenTime): ScreenTime {
        // Only these five fields of rule are copied into the body; the server's saved version is
        // decoded and returned.
        val body = buildJsonObject {
            put("dailyLimitMin", rule.dailyLimitMin)
            put("weekdayFrom", rule.weekdayFrom)
            put("weekdayTo", rule.weekdayTo)
            put("weekendFrom", rule.weekendFrom)
            put("weekendTo", rule.weekendTo)
        }
        // This is the only PUT in this client; the reply is decoded as ScreenTime.
        val r = send(HttpMethod.Put, "/api/children/$childId/screen-time", body)
        if (r.status.isSuccess()) return r.body()
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    /** Odhlásí se na serveru. */
    @Throws(ApiException::class)
    suspend fun logout() {
        // Sends an empty JSON object. This method does not clear any token, because it only reads
        // tokenProvider, so dropping the local session is left to the caller.
        val r = send(HttpMethod.Post, "/api/mobile/logout", buildJsonObject {})
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    suspend fun childActivity(childId: String): ChildActivity {
        // childId goes into the path; the reply decodes as ChildActivity.
        val r = send(HttpMethod.Get, "/api/children/$childId/activity")
        if (r.status.isSuccess()) return r.body()
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }


    // ── Audit ───────────────────────────────────────────────────────────────
    //
    // GET /api/audit — auditní záznamy podle dotazu, volitelně jen pro jednu školu.
    suspend fun audit(query: String, schoolId: String?): List<AuditEntry> {
        // Builds ?q=… and adds &schoolId=… only when a school is given, with both values encoded.
        // For example, query "a b" with schoolId null gives ?q=a%20b; with schoolId "s1" it gives
        // ?q=a%20b&schoolId=s1.
        val qs = "?q=${query.encodeURLParameter()}${schoolId?.let { "&schoolId=${it.encodeURLParameter()}" } ?: ""}"
        val resp = send(HttpMethod.Get, "/api/audit$qs")
        if (resp.status.isSuccess()) return resp.body<List<AuditEntry>>()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

    // ── Stav účtu ───────────────────────────────────────────────────────────
    //
    // POST /api/me/heartbeat — server v odpovědi předá aktuální omezení účtu.

    suspend fun heartbeat(): Restriction {
        // Sends {} and returns only the restriction field of the Heartbeat reply.
        val resp = send(HttpMethod.Post, "/api/me/heartbeat", JsonObject(emptyMap()))
        if (resp.status.isSuccess()) return resp.body<Heartbeat>().restriction
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

    // ── Vydání ──────────────────────────────────────────────────────────────
    //
    // GET /api/releases — údaje o dostupných vydáních.
    suspend fun releases(): ReleasesData {
        // Release data decoded as ReleasesData.
        val resp = send(HttpMethod.Get, "/api/releases")
        if (resp.status.isSuccess()) return resp.body<ReleasesData>()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }


    suspend fun timetableOverview(): TimetableOverview {
        // response.call.body reads the same reply as response.body; no group filter is sent here.
        val response = send(HttpMethod.Get, "/api/timetable")
        if (response.status.isSuccess()) {
            return response.call.body()
        }
        // Falls back to a generic message when the error body can't be read
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

    suspend fun timetableOf(groupId: String): TimetableDetail {
        // Same endpoint as timetableOverview with a groupId query, decoded as TimetableDetail
        // instead.
        val path = "/api/timetable?groupId=" + groupId
        val response = send(HttpMethod.Get, path)
        if (response.status.isSuccess()) {
            return response.call.body()
        }
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

    suspend fun addLesson(body: JsonObject) {
        // Posts a lesson body built by the caller to the collection path, then reads and drops the
        // reply.
        val response = send(HttpMethod.Post, "/api/timetable", body)
        if (response.status.isSuccess()) {
            response.call.body<JsonObject>()
            return
        }
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

    suspend fun deleteLesson(id: String) {
        // Lesson removal through the shared delete helper.
        delete("/api/timetable/$id")
    }

    // PATCH jedné hodiny.
    suspend fun updateLesson(id: String, body: JsonObject) {
        // A PATCH of one lesson by id; body is forwarded unchanged.
        val response = send(HttpMethod.Patch, "/api/timetable/$id", body)
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
    }

    suspend fun saveBells(schoolId: String, bells: List<List<String>>) {
        val body = buildJsonObject {
            put("schoolId", schoolId)
            // Each inner list becomes its own JSON array, giving nested arrays: listOf(listOf("a",
            // "b"), listOf("c", "d")) is sent as [["a","b"],["c","d"]], with order kept.
            put("bells", JsonArray(bells.map { JsonArray(it.map(::JsonPrimitive)) }))
        }
        val response = send(HttpMethod.Post, "/api/timetable/bells", body)
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
    }


    /** Imports a timetable from raw text. */
    suspend fun importTimetable(schoolId: String, text: String, apply: Boolean): TimetableImportResult {
        // schoolId, the raw text and the apply flag are sent as given; the outcome comes back as
        // TimetableImportResult.
        val body = buildJsonObject { put("schoolId", schoolId); put("text", text); put("apply", apply) }
        val response = send(HttpMethod.Post, "/api/timetable/import", body)
        if (response.status.isSuccess()) return response.body()
        // Falls back to a generic message when the error body can't be read
        throw ApiException(runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }

    /** Loads the academy overview. */
    @Throws(ApiException::class)
    suspend fun academy(): AcademyOverview {
        // Success decodes AcademyOverview; the @Throws annotation serves callers outside Kotlin.
        val response = send(HttpMethod.Get, "/api/academy")
        if (response.status.isSuccess()) return response.body()
        throw ApiException(runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }

    // ── V akademii se učíme ───────────────────────────────────────────────
    suspend fun academyLesson(id: String): AcademyLesson =
        json(send(HttpMethod.Get, "/api/academy/$id"))

    suspend fun academyAnswer(id: String, answers: List<Int>): AcademyResult =
        json(send(HttpMethod.Post, "/api/academy/$id", buildJsonObject {
            // answers go out as a JSON array of numbers in the given order, so the list position
            // is the only link between an answer and its question.
            put("answers", JsonArray(answers.map { JsonPrimitive(it) }))
        }))

    // Decodes a successful response, otherwise throws with the server's error message or a generic one.
    private suspend inline fun <reified T> json(resp: HttpResponse): T {
        // Used by academyLesson and academyAnswer. It runs the same checks as parse, only taking
        // the response as an argument instead of a receiver.
        if (resp.status.isSuccess()) return resp.body()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }


    // --- Role správce (/api/...) ---

    suspend fun moderation(filter: String): List<ModerationEntry> {
        // The filter value is placed in the query, and the reply decodes as a JSON array of
        // ModerationEntry.
        val resp = send(HttpMethod.Get, "/api/moderation?filter=$filter")
        if (resp.status.isSuccess()) return resp.body<List<ModerationEntry>>()
        throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value),
            resp.status.value,
        )
    }

    suspend fun moderate(id: String, action: String, note: String) {
        // action and note both go into the body; note is sent even when it is empty.
        val resp = send(HttpMethod.Post, "/api/moderation/$id", buildJsonObject {
            put("action", action)
            put("note", note)
        })
        if (resp.status.isSuccess()) {
            resp.body<JsonObject>() // odpověď je jen potvrzení
            return
        }
        throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value),
            resp.status.value,
        )
    }


    // ── CMS (veřejná sdílená data) ─────────────────────────────────────────────

    suspend fun cmsMenu(): List<CmsMenuSection> {
        // The app=1 query flag is always sent with this request.
        val r = send(HttpMethod.Get, "/api/cms/menu?app=1")
        if (r.status.isSuccess()) return r.body()
        // Prefer the server's error text, fall back to a generic message with the status code
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun cmsPublic(): CmsPublic {
        // Public CMS data; like every send call, it still carries the token if one is set.
        val r = send(HttpMethod.Get, "/api/cms/public")
        if (r.status.isSuccess()) return r.body()
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun cmsView(id: String): CmsPageView {
        // A page view fetched by id in the path.
        val r = send(HttpMethod.Get, "/api/cms/view/$id")
        if (r.status.isSuccess()) return r.body()
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }


    /**
     * Neplatný stav vlastníka stránek (např. `NEJSTE_VEDOUCI`).
     */
    class CmsStateException(val state: String, message: String?) : Exception(message)

    /** Vlastníci stránek, kteří jsou pro účet přístupní. */
    suspend fun cmsOwners(): CmsOwners {
        /**
         * Owners available to the current account, decoded as CmsOwners.
         */
        val response = send(HttpMethod.Get, "/api/cms/owners")
        if (response.status.isSuccess()) return response.body()
        // Tělo chyby nemusí jít přečíst; pak zůstane obecná zpráva.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /** Přehled stránek pro vybraného vlastníka. */
    suspend fun cmsPages(scope: String, ownerId: String?): List<CmsPageRow> {
        // A null ownerId becomes an empty encoded value, so the ownerId parameter is always in the
        // query: scope "s" with a null owner gives /api/cms/pages?scope=s&ownerId=.
        val path = "/api/cms/pages?scope=$scope&ownerId=${(ownerId ?: "").encodeURLParameter()}"
        val response = send(HttpMethod.Get, path)
        if (response.status.isSuccess()) return response.body()
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /** Přehled synchronizace za posledních [days] dní. */
    suspend fun syncAdminStatus(days: Int): SyncAdminStatus {
        // days is an Int, so it goes into the query without encoding.
        val response = send(HttpMethod.Get, "/api/sync/admin-status?days=$days")
        if (response.status.isSuccess()) return response.body()
        // The fallback text here is a synchronization-specific message instead of the generic one.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Nepovedlo se načíst přehled synchronizace.", response.status.value),
            response.status.value,
        )
    }


    /**
     * Creates a page and returns only its id from CmsCreated. A null ownerId is sent as "", but a
     * null title or visibility is put as an explicit JSON null, so the two kinds of missing value
     * look different on the wire.
     */
    suspend fun cmsCreate(scope: String, ownerId: String?, title: String?, visibility: String?): String {
        val body = buildJsonObject {
            put("scope", scope)
            put("ownerId", ownerId ?: "")
            put("title", title)
            put("visibility", visibility)
        }
        val r = send(HttpMethod.Post, "/api/cms/pages", body)
        if (r.status.isSuccess()) return r.body<CmsCreated>().id
        // Prefer the server's error message, otherwise a generic one with the status code.
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    suspend fun cmsPage(id: String): CmsPageEdit {
        // The editable form of a page, a different type from the CmsPageView returned by cmsView.
        val r = send(HttpMethod.Get, "/api/cms/pages/$id")
        if (r.status.isSuccess()) return r.body<CmsPageEdit>()
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }


    suspend fun cmsSave(id: String, body: JsonObject): CmsSaved {
        // body is forwarded unchanged, and the saved state comes back as CmsSaved.
        val resp = send(HttpMethod.Patch, "/api/cms/pages/$id", body)
        if (resp.status.isSuccess()) return resp.body()
        // Prefer the server's error text; fall back to a generic message with the status code
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

    /**
     * Page removal through the shared delete helper.
     */
    suspend fun cmsDelete(id: String) { delete("/api/cms/pages/$id") }

    suspend fun cmsUploadImage(pageId: String, bytes: ByteArray, mimeType: String): CmsImageUploaded {
        // uploadMultipart builds and sends the request; only the status check and decoding happen
        // here.
        val resp = uploadMultipart("/api/cms/pages/$pageId/images", bytes, mimeType)
        if (resp.status.isSuccess()) return resp.body()
        // Prefer the server's error text; fall back to a generic message with the status code
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

  /** Vyhledá školy v adresáři podle dotazu, kraje a druhu, po stránkách. */
  suspend fun directory(query: String, region: String?, kind: String?, onlyInSystem: Boolean, page: Int): DirectoryResult {
    // Every parameter is always present, empty when unset. For example, query "a", no region or
    // kind, onlyInSystem true and page 2 give
    // /api/schools/directory?q=a&region=&kind=&onlyInSystem=1&page=2; onlyInSystem false leaves
    // "onlyInSystem=" empty.
    val response = send(HttpMethod.Get, buildString {
      append("/api/schools/directory?q=").append(query.encodeURLParameter())
      append("&region=").append(region.orEmpty().encodeURLParameter())
      append("&kind=").append(kind.orEmpty().encodeURLParameter())
      append("&onlyInSystem=").append(if (onlyInSystem) "1" else "")
      append("&page=").append(page)
    })
    if (response.status.isSuccess()) return response.body<DirectoryResult>()
    // Chybová zpráva ze serveru, jinak obecná zpráva s kódem stavu.
    val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
    throw ApiException(error ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
  }

  /** Načte profil školy podle jejího id. */
  suspend fun schoolProfile(id: String): SchoolProfile {
    // The school id goes into the path; the reply decodes as SchoolProfile.
    val response = send(HttpMethod.Get, "/api/schools/$id/profile")
    if (response.status.isSuccess()) return response.body<SchoolProfile>()
    val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
    throw ApiException(error ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
  }

    /** Import textu do školy; i odpověď 422 nese [ImportResult]. */
    suspend fun schoolImport(text: String, schoolId: String?, apply: Boolean): ImportResult {
        val resp = send(HttpMethod.Post, "/api/school-import", buildJsonObject {
            // A null schoolId is sent as "", so the key is always present.
            put("text", text); put("schoolId", schoolId ?: ""); put("apply", apply)
        })
        // A 422 reply is decoded as ImportResult just like a success, so validation problems reach
        // the caller as data rather than an exception; every other non-2xx status throws.
        if (resp.status.value == 422 || resp.status.isSuccess()) return resp.body<ImportResult>()
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    /** Pošle obrázek jako multipart v poli "file"; při chybě sítě [ApiException]. */
    private suspend fun uploadMultipart(path: String, bytes: ByteArray, mimeType: String): HttpResponse {
        // Bypasses send like uploadPhoto, adding the token and Accept-Language headers by hand;
        // only cmsUploadImage calls it.
        try {
            return client.submitFormWithBinaryData(
                url = url(path),
                formData = formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        // The part is named after the MIME subtype, so "image/webp" gives
                        // obrazek.webp.
                        append(HttpHeaders.ContentDisposition, "filename=\"obrazek.${mimeType.substringAfter('/')}\"")
                    })
                },
            ) {
                tokenProvider()?.let { bearerAuth(it) }
                header("Accept-Language", I18n.locale)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Status 0 marks failure with no HTTP response; any other exception here maps to it.
            throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
        }
    }
}
