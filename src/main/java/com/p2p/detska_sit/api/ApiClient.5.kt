package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    // Sends the changed profile fields and returns the updated profile,
    // or raises an ApiException with the server's error message.
    suspend fun updateMe(body: JsonObject): Profile {
        val response = send(HttpMethod.Patch, "/api/me", body)
        if (!response.status.isSuccess()) {
            // If the error reply is empty or isn't an ErrorResponse, runCatching turns the parse
            // failure into null, so the generic text is used instead.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            // The status code goes on the exception as well as into the fallback text, so callers
            // can branch on it.
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body<Profile>()
    }

    // Changes the password; the reply body is read but not used.
    suspend fun changePassword(current: String, newPassword: String) {
        val body = buildJsonObject {
            put("currentPassword", current)
            put("newPassword", newPassword)
        }
        val response = send(HttpMethod.Post, "/api/me/password", body)
        if (!response.status.isSuccess()) {
            // Same error handling as updateMe.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        response.body<JsonObject>()
    }
}
