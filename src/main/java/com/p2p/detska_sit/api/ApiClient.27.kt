package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Any non-2xx response becomes an ApiException carrying the error message and status code.
 */
class ApiClient(private val client: HttpClient) {

    suspend fun allowedSites(): AllowedSites {
        val r = send(HttpMethod.Get, "/api/allowed-sites")
        if (r.status.isSuccess()) return r.body()
        // A missing or unparseable error body does not throw here; the message falls back to a
        // translated generic text that includes the HTTP status code.
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun addSiteCategory(name: String) {
        val body = buildJsonObject {
            put("type", "category")
            put("name", name)
        }
        val r = send(HttpMethod.Post, "/api/allowed-sites", body)
        if (r.status.isSuccess()) {
            // The response body is read but not used.
            r.body<JsonObject>()
            return
        }
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }
}
