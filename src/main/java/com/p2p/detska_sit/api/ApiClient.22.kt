package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Suspend calls that report a problem and fetch the help contacts and help lines from the server.
// On a failed status the server's error message is used, or a generic one with the status code.
class ApiClient(private val client: HttpClient) {

    /**
     * A failed status never returns normally; it always ends in ApiException carrying the status
     * code.
     */
    suspend fun report(targetType: String, targetId: String, reason: String): String {
        val response = send(HttpMethod.Post, "/api/report", buildJsonObject {
            put("targetType", targetType); put("targetId", targetId); put("reason", reason)
        })
        if (response.status.isSuccess()) return response.body<ReportResult>().message
        // A body that is not an ErrorResponse, such as an empty or non-JSON reply, makes this read
        // throw; runCatching turns that into null, so the generic message is used, with the status
        // (e.g. 502) as its argument.
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    suspend fun helpContacts(): List<HelpSchool> {
        val response = send(HttpMethod.Get, "/api/help-contacts")
        if (response.status.isSuccess()) return response.body<List<HelpSchool>>()
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    suspend fun helpLines(): HelpLines {
        val response = send(HttpMethod.Get, "/api/help/lines")
        if (response.status.isSuccess()) return response.body<HelpLines>()
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

}
