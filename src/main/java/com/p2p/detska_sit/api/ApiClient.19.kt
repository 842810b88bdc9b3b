package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val client: HttpClient,
) {
    /** Add a note with an optional reminder time [remindAt]; a missing time is sent as JSON null. */
    suspend fun addNote(text: String, remindAt: String?) {
        val body = buildJsonObject {
            put("text", text)
            // The key is always written, so a missing reminder is sent as an explicit JSON null
            // rather than being left out.
            if (remindAt == null) {
                put("remindAt", JsonNull)
            } else {
                put("remindAt", remindAt)
            }
        }
        val response = send(HttpMethod.Post, "/api/notes", body)
        if (!response.status.isSuccess()) {
            // If the error body can't be read as ErrorResponse, that failure is swallowed and a
            // translated message with the status code is used instead.
            val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(msg, response.status.value)
        }
        response.body<JsonObject>()
    }

    /** Patch the note [id] with the fields in [body]. */
    suspend fun updateNote(id: String, body: JsonObject) {
        val response = send(HttpMethod.Patch, "/api/notes/$id", body)
        if (!response.status.isSuccess()) {
            val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(msg, response.status.value)
        }
        response.body<JsonObject>()
    }

    suspend fun deleteNote(id: String) {
        delete("/api/notes/$id")
    }
}
