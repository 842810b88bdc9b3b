package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val client: HttpClient
) {

    // ── Správa škol a skupin ───────────────────────────────

    /** Založí školu. */
    suspend fun createSchool(name: String, city: String) {
        val body = buildJsonObject { put("name", name); put("city", city) }
        val resp = send(HttpMethod.Post, "/api/admin/schools", body)
        if (!resp.status.isSuccess()) {
            // If the error body cannot be read as ErrorResponse, the generic message with the HTTP
            // status code (for example 409) is used instead of failing.
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The result is discarded, but a success body that is not a JSON object still makes this
        // call throw.
        resp.body<JsonObject>()
    }

    /** Smaže školu. */
    suspend fun deleteSchool(id: String) {
        // The id goes into the path as given, without escaping.
        delete("/api/admin/schools/$id")
    }

    /** Založí skupinu ve škole. */
    suspend fun createGroup(schoolId: String, name: String, type: String) {
        val body = buildJsonObject {
            put("schoolId", schoolId)
            put("name", name)
            put("type", type)
        }
        val resp = send(HttpMethod.Post, "/api/admin/groups", body)
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /** Smaže skupinu. */
    suspend fun deleteGroup(id: String) {
        delete("/api/admin/groups/$id")
    }

}
