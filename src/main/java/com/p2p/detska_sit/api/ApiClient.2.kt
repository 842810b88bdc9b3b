package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Calls that delete, log in and fetch a kids class from the server. Each call sends
// a request and returns the decoded answer, or throws ApiException with a readable
// message on failure.
class ApiClient(var baseUrl: String, var token: String?) {

    private val client: HttpClient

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

    suspend fun login(login: String, password: String): String {
        val response = send(HttpMethod.Post, "/api/mobile/login", buildJsonObject {
            put("login", login)
            put("password", password)
        })
        if (response.status.isSuccess()) {
            // The token is only returned, not assigned to the token property, so the caller must
            // store it for later requests.
            return response.body<TokenResponse>().token
        }
        // As in delete, an error body that doesn't decode as ErrorResponse falls back to the
        // status-code message.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    suspend fun kidsClass(code: String): KidsClass {
        // The code is URL-encoded so characters such as & or spaces stay inside the code value
        // instead of splitting or ending the query string.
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

}
