package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val baseUrl: String, private val socketUrl: String) {

    /**
     * ignoreUnknownKeys keeps extra server fields from failing decoding; encodeDefaults sends
     * default-valued fields instead of omitting them.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
    }

    /**
     * Sets a new password for the given user. The response body is read and discarded.
     */
    suspend fun setChildPassword(userId: String, password: String) {
        val resp = send(HttpMethod.Post, "/api/users/$userId/password",
            buildJsonObject { put("newPassword", password) })
        if (!resp.status.isSuccess()) {
            // The error body may be missing or not shaped like ErrorResponse, so a decode failure
            // becomes null and the localized fallback is used. Its {1} takes the HTTP status, e.g.
            // 403.
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
        }
        resp.body<JsonObject>()
    }

    suspend fun adminOverview(): AdminOverview {
        val resp = send(HttpMethod.Get, "/api/admin/overview")
        if (resp.status.isSuccess()) return resp.body()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
    }

    suspend fun adminSchool(id: String): AdminOverview {
        // Returns the same AdminOverview shape as the global overview, scoped to one school id.
        val resp = send(HttpMethod.Get, "/api/admin/schools/$id/overview")
        if (resp.status.isSuccess()) return resp.body()
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(msg ?: (tr("Něco se nepovedlo (chyba {1}).", resp.status.value)), resp.status.value)
    }

}
