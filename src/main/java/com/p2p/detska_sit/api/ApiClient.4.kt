package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class ApiClient(private val client: HttpClient) {

    /** Fetches the group's class login code. */
    suspend fun classCode(groupId: String): String {
        val resp = send(HttpMethod.Get, "/api/groups/$groupId/login-code")
        if (resp.status.isSuccess()) return resp.body<ClassCodeResponse>().code
        // The error body may be missing or not match ErrorResponse; runCatching turns that into
        // null so the generic text with the HTTP status code is thrown instead.
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    /** Asks the server to generate a new class login code. */
    suspend fun newClassCode(groupId: String): String {
        // Sends an empty JSON object as the body rather than none.
        val resp = send(HttpMethod.Post, "/api/groups/$groupId/login-code", JsonObject(emptyMap()))
        if (resp.status.isSuccess()) return resp.body<ClassCodeResponse>().code
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    /**
     * Fails with ApiException carrying the status code, like the code calls.
     */
    suspend fun me(): Profile {
        val resp = send(HttpMethod.Get, "/api/me")
        if (resp.status.isSuccess()) return resp.body<Profile>()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

}
