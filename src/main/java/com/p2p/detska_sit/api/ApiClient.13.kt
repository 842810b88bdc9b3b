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
 * Each call returns on a 2xx status and throws ApiException otherwise.
 */
class ApiClient(private val client: HttpClient) {

    /** Admin: system information (`GET /api/admin/system`). */
    suspend fun systemInfo(): SystemInfo {
        val response = send(HttpMethod.Get, "/api/admin/system")
        if (response.status.isSuccess()) return response.body<SystemInfo>()
        // Prefer the server's error message, fall back to a generic one with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        // Any non-2xx status ends here, and the numeric status goes with the message so callers
        // can branch on it.
        throw ApiException(message, response.status.value)
    }

    /** Admin: link a parent to a child (`POST /api/admin/parents`). */
    suspend fun linkParent(parentId: String, childId: String) {
        val body = buildJsonObject {
            put("parentId", parentId)
            put("childId", childId)
        }
        val response = send(HttpMethod.Post, "/api/admin/parents", body)
        if (response.status.isSuccess()) {
            // The success body is still decoded as a JSON object and discarded, so a 2xx reply
            // whose body is not a JSON object throws.
            response.body<JsonObject>()
            return
        }
        // Prefer the server's error message, fall back to a generic one with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }
}
