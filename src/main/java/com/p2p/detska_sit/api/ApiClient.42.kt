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

    // --- Role správce (/api/...) ---

    suspend fun moderation(filter: String): List<ModerationEntry> {
        val resp = send(HttpMethod.Get, "/api/moderation?filter=$filter")
        if (resp.status.isSuccess()) return resp.body<List<ModerationEntry>>()
        // If the error body cannot be read as ErrorResponse, a generic message with the status
        // code is used instead; the code itself is always passed along.
        throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value),
            resp.status.value,
        )
    }

    suspend fun moderate(id: String, action: String, note: String) {
        val resp = send(HttpMethod.Post, "/api/moderation/$id", buildJsonObject {
            put("action", action)
            put("note", note)
        })
        if (resp.status.isSuccess()) {
            // Decoding still runs, so a success reply that is not a JSON object throws rather than
            // passing silently.
            resp.body<JsonObject>() // odpověď je jen potvrzení
            return
        }
        throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value),
            resp.status.value,
        )
    }
}
