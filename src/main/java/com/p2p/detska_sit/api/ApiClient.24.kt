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

    /**
     * Create a fresh friend code.
     * Server: POST /api/friends/code.
     */
    suspend fun renewFriendCode() {
        val r = send(HttpMethod.Post, "/api/friends/code", buildJsonObject { })
        if (!r.status.isSuccess()) {
            val msg =
                try {
                    r.body<ErrorResponse>().error
                } catch (_: Throwable) {
                    null
                }
                    ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
            // The status code travels with the message, so callers can tell failures apart without
            // parsing text.
            throw ApiException(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    /** Decide on an inbound friendship. Server: POST /api/friends/:id with
     *  {"action": action}. */
    suspend fun decideFriendship(id: String, action: String) {
        val r = send(HttpMethod.Post, "/api/friends/$id", buildJsonObject { put("action", action) })
        if (!r.status.isSuccess()) {
            val msg =
                try {
                    r.body<ErrorResponse>().error
                } catch (_: Throwable) {
                    null
                }
                    ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
            throw ApiException(msg, r.status.value)
        }
        r.body<JsonObject>()
    }
}
