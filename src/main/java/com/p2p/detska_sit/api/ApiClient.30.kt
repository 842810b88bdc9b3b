package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Thin client for the API (Ktor + CIO engine, kotlinx JSON). */
class ApiClient {
    private val client = HttpClient(CIO) {
        // Non-2xx responses do not throw here, so each call checks the status itself and can read
        // the server's error body.
        expectSuccess = false
        install(ContentNegotiation) { json(ApiJson) }
        engine {
            // Values are milliseconds. A connect attempt gets 1 s, and the whole request is cut
            // off after 4 s.
            requestTimeout = 4_000
            endpoint {
                connectTimeout = 1_000
                requestTimeout = 4_000
            }
        }
    }

    suspend fun setBuiltInTerm(phrase: String, enabled: Boolean): String? {
        val response = send(HttpMethod.Post, "/api/terms/builtin", buildJsonObject {
            put("phrase", phrase)
            put("enabled", enabled)
        })
        if (!response.status.isSuccess()) {
            // If the error body does not decode as ErrorResponse, this falls back to a generic
            // message that carries the status code.
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
        // Yields null when "message" is absent or is not a primitive.
        return (response.body<JsonObject>()["message"] as? JsonPrimitive)?.content
    }

    suspend fun decideTerm(id: String, approve: Boolean) {
        val response = send(HttpMethod.Post, "/api/terms/$id", buildJsonObject {
            put("action", if (approve) "approve" else "reject")
        })
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
        // The body is decoded only to check it, so a success response that is not a JSON object
        // still throws.
        response.body<JsonObject>()
    }

    suspend fun deleteTerm(id: String): String? =
        (delete("/api/terms/$id")["message"] as? JsonPrimitive)?.content

}
