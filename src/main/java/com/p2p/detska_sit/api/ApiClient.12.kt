package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val client: HttpClient,
) {

    /**
     * This sends the same request as addSchoolMember, with the role fixed to ADMIN.
     */
    suspend fun addSchoolAdmin(schoolId: String, userId: String) {
        val resp = send(HttpMethod.Post, "/api/admin/schools/$schoolId/members",
            buildJsonObject {
                put("userId", userId)
                put("role", "ADMIN")
            })
        if (!resp.status.isSuccess()) {
            // A failed reply whose body is not an ErrorResponse falls back to a translated generic
            // message that carries the status code, such as 500.
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The response body is read as JSON but not used.
        resp.body<JsonObject>()
    }

    suspend fun addSchoolMember(schoolId: String, userId: String, role: String) {
        val resp = send(HttpMethod.Post, "/api/admin/schools/$schoolId/members",
            buildJsonObject {
                put("userId", userId)
                put("role", role)
            })
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The response body is read as JSON but not used.
        resp.body<JsonObject>()
    }

    suspend fun removeSchoolMember(schoolId: String, userId: String) {
        // userId is URL-encoded so characters like & or = stay inside this single query value.
        delete("/api/admin/schools/$schoolId/members?userId=${userId.encodeURLParameter()}")
    }

}
