package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// CO: klient backendu (Ktor). Každé volání zkontroluje stav odpovědi a buď
// dekóduje tělo, nebo vyhodí ApiException s chybou ze serveru.
class ApiClient(private val client: HttpClient) {

    // ── Rodinná zpráva ────────────────────────────────────────────────────────
    suspend fun reportFamilyMessage(messageId: String): String {
        val res = send(HttpMethod.Post, "/api/family/report", buildJsonObject { put("messageId", messageId) })
        // Only ReportResult's message reaches the caller.
        if (res.status.isSuccess()) return res.body<ReportResult>().message
        // If the error body does not decode as ErrorResponse, that failure is swallowed and a
        // translated generic text with the status code is used, so a non-JSON error page still
        // ends in ApiException.
        val err = runCatching { res.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(err, res.status.value)
    }

    // ── Poznámky ──────────────────────────────────────────────────────────────
    suspend fun notes(): NotesData {
        val res = send(HttpMethod.Get, "/api/notes")
        if (res.status.isSuccess()) return res.body<NotesData>()
        val err = runCatching { res.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(err, res.status.value)
    }

}
