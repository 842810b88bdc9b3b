package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient {
    private val client: HttpClient

    suspend fun reportMessage(messageId: String): String {
        val resp = send(HttpMethod.Post, "/api/messages/report", buildJsonObject { put("messageId", messageId) })
        // Only the server's message text is returned on success.
        if (resp.status.isSuccess()) return resp.body<ReportResult>().message
        // Text chyby ze serveru, jinak obecná hláška s kódem.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        // Every non-2xx status ends here, and the HTTP status code travels with the text.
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
        val resp = send(HttpMethod.Post, "/api/family", buildJsonObject { put("content", content) })
        if (resp.status.isSuccess()) {
            // The success body is parsed as a JSON object and then dropped, so a 2xx reply whose
            // body is not a JSON object throws here instead of returning.
            resp.body<JsonObject>()
            return
        }
        // Text chyby ze serveru, jinak obecná hláška s kódem.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(error, resp.status.value)
    }

}
