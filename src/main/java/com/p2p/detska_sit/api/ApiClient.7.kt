package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val baseUrlProvider: () -> String?,
    private val tokenProvider: () -> String?,
) {
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun groups(): List<Group> {
        val res = send(HttpMethod.Get, "/api/groups")
        if (res.status.isSuccess()) return res.body()
        // Error bodies that are empty, or are not JSON with an error field, make the parse fail;
        // runCatching turns that into null, so the generic message is used instead of a parse
        // exception.
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        // The fallback fills {1} with the numeric status, so a 503 reads "chyba 503". The code is
        // also passed on separately.
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

    suspend fun approvals(): List<Approval> {
        val res = send(HttpMethod.Get, "/api/approvals")
        if (res.status.isSuccess()) return res.body()
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

    suspend fun decideApproval(userId: String, approve: Boolean) {
        val res = send(
            HttpMethod.Post, "/api/approvals/$userId",
            buildJsonObject { put("action", if (approve) "approve" else "reject") },
        )
        // A success reply whose body is not a JSON object still throws here, from the body read.
        if (res.status.isSuccess()) {
            // The response body is read as JSON and not used further.
            res.body<JsonObject>()
            return
        }
        val err = runCatching { res.body<ErrorResponse>() }.getOrNull()?.error
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value), res.status.value)
    }

}
