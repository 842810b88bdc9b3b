package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class ApiClient(
    private val client: HttpClient,
    private var baseUrl: String,
    networkStatus: com.p2p.detska_sit.network.NetworkStatus? = null,
) {

    // ── Audit ───────────────────────────────────────────────────────────────
    //
    // GET /api/audit — auditní záznamy podle dotazu, volitelně jen pro jednu školu.
    suspend fun audit(query: String, schoolId: String?): List<AuditEntry> {
        // A null schoolId leaves the schoolId parameter out. Both values are URL-encoded, so query
        // "a b" with school "x&y" gives "?q=a%20b&schoolId=x%26y".
        val qs = "?q=${query.encodeURLParameter()}${schoolId?.let { "&schoolId=${it.encodeURLParameter()}" } ?: ""}"
        val resp = send(HttpMethod.Get, "/api/audit$qs")
        if (resp.status.isSuccess()) return resp.body<List<AuditEntry>>()
        // If the error body can't be read as an ErrorResponse, the message falls back to the
        // generic text carrying the HTTP status, e.g. "chyba 503".
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

    // ── Stav účtu ───────────────────────────────────────────────────────────
    //
    // POST /api/me/heartbeat — server v odpovědi předá aktuální omezení účtu.

    suspend fun heartbeat(): Restriction {
        // The body is an empty JSON object {}, not an absent body.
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
        val resp = send(HttpMethod.Get, "/api/releases")
        if (resp.status.isSuccess()) return resp.body<ReleasesData>()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

}
