package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Thrown when the server answers, but not with a success. message is the human-readable
// reason from the server's { "error": "..." } body (or a generic message with the status
// code when that body cannot be read); code is the HTTP status itself.
class ApiException(message: String, val code: Int? = null) : Exception(message)

// The server could not be reached at all, as opposed to reaching it and getting a real
// answer back (see ApiException). [cause] keeps the underlying failure.
class NetworkException(cause: Throwable?) : Exception(cause)

// Talks to the backend: every call is an HTTP request returning JSON.
//
// All calls are `suspend` functions: call them from a coroutine scope. Whenever the
// server answered but said no, ApiException is thrown (carrying the server's own
// `{ "error": ... }` message).
object ApiClient {

    // One shared HttpClient for the whole process instead of one per request.
    @OptIn(ExperimentalSerializationApi::class)
    private val client = HttpClient {
        expectSuccess = false // read error bodies ourselves rather than throwing past them
        install(HttpCookies) {
            // Shared with ApiSession so cookies set by one response are sent on every later
            // request.
            storage = ApiSession.cookiesStorage
        }
        install(ContentNegotiation) {
            json(kotlinx.serialization.json.Json {
                ignoreUnknownKeys = true // don't die when the backend adds a new field
                explicitNulls = false // don't emit null fields
            })
        }
    }

    // Adds a user to a group with the given role.
    suspend fun addMember(groupId: String, userId: String, role: String) {
        val response = send(
            HttpMethod.Post,
            "/api/admin/groups/$groupId/members",
            buildJsonObject { put("userId", userId); put("role", role) })
        if (response.status.isSuccess()) {
            // The JSON is read and discarded, so a success body that is not a JSON object throws
            // here rather than returning.
            response.body<JsonObject>(); return
        }
        // An error body that cannot be read as ErrorResponse yields null, so the exception falls
        // back to the generic text with the status code put into {1}, e.g. 502 for a proxy's HTML
        // page.
        val serverMessage = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(
            serverMessage ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value
        )
    }

    suspend fun removeMember(groupId: String, userId: String) {
        // userId travels in the query string, so characters such as "&" or "+" must be encoded or
        // they would split or alter the parameter.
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
                // Sending "" rather than null keeps the key present, since explicitNulls = false
                // would drop a null field entirely.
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

}
