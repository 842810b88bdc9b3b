package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Suspend functions that set a lesson exception and fetch the announcements, and map error
// responses to ApiException.
class ApiClient(private val client: HttpClient) {

    /** Zapne/vypne výjimku v jednu konkrétní hodinu. */
    suspend fun setLessonException(id: String, allow: Boolean) {
        val resp = send(HttpMethod.Post, "/api/timetable/$id/exception", buildJsonObject { put("allow", allow) })
        if (!resp.status.isSuccess()) {
            // An error body that doesn't parse as ErrorResponse falls back to the generic
            // translated message with the HTTP status code, so this never throws its own parsing
            // error.
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        // The parsed object is discarded, but a success body that isn't a JSON object still makes
        // this call throw.
        resp.body<JsonObject>()
    }

    /** Vyhlášení. */
    suspend fun announcements(): AnnouncementsData {
        val resp = send(HttpMethod.Get, "/api/announcements")
        if (!resp.status.isSuccess()) {
            // Same fallback as in setLessonException.
            val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
            throw ApiException(msg, resp.status.value)
        }
        return resp.body()
    }

}
