package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

// Timetable and lesson calls.
// Each call sends a request, returns the decoded body on success, and otherwise
// throws an ApiException carrying the server's error text.
class ApiClient(private val client: HttpClient) {

    suspend fun timetableOverview(): TimetableOverview {
        val response = send(HttpMethod.Get, "/api/timetable")
        if (response.status.isSuccess()) {
            // The decode target comes from the declared return type, so a body that doesn't match
            // TimetableOverview throws a decoding error, not an ApiException.
            return response.call.body()
        }
        // Falls back to a generic message when the error body can't be read
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        // The numeric status, e.g. 404, travels with the message.
        throw ApiException(message, response.status.value)
    }

    suspend fun timetableOf(groupId: String): TimetableDetail {
        val path = "/api/timetable?groupId=" + groupId
        val response = send(HttpMethod.Get, path)
        if (response.status.isSuccess()) {
            return response.call.body()
        }
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }

    suspend fun addLesson(body: JsonObject) {
        val response = send(HttpMethod.Post, "/api/timetable", body)
        if (response.status.isSuccess()) {
            // The success body is decoded and then dropped, so a reply that isn't a JSON object
            // still throws here instead of returning normally.
            response.call.body<JsonObject>()
            return
        }
        val message = runCatching { response.call.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(message, response.status.value)
    }
}
