package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(baseUrl: String, tokenStore: TokenStore) {

    /**
     * Trailing slashes are stripped so joining with paths that start with "/" never doubles the
     * slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')
    private val tokenStore = tokenStore

    private val json = Json {
        // Extra server fields must not fail decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val client = HttpClient(platformEngine) {
        install(ContentNegotiation) {
            json(json)
        }
        // Non-2xx responses do not throw here, so each call checks the status itself and turns
        // failures into ApiException.
        expectSuccess = false
    }

    // ---- Chat ----

    suspend fun sendMessage(userId: String, content: String): ChatMessage {
        val response = send(HttpMethod.Post, "/api/messages/$userId", buildJsonObject {
            put("content", content)
        })
        if (response.status.isSuccess()) return response.body<ChatMessage>()
        // The error body may not parse as ErrorResponse; then the localized generic message with
        // the status code is used instead.
        val err = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }

    /** Shares a post with a user, sending the note as the message content. */
    suspend fun sharePost(userId: String, postId: String, note: String) {
        val response = send(HttpMethod.Post, "/api/messages/$userId", buildJsonObject {
            put("content", note)
            put("sharedPostId", postId)
        })
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            val err = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
        }
    }

}
