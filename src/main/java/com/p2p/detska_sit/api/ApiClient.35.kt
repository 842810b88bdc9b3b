package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    /**
     * Posts an announcement for the given target audience.
     */
    suspend fun publishAnnouncement(target: String, title: String, body: String) {
        val payload = buildJsonObject {
            put("target", target)
            put("title", title)
            put("body", body)
        }
        val resp = send(HttpMethod.Post, "/api/announcements", payload)
        // A non-2xx reply becomes ApiException with the status code. The message is the server's
        // error text when the body parses as ErrorResponse, and otherwise the translated fallback
        // with the code, e.g. 503 gives "chyba 503".
        if (resp.status.isSuccess()) resp.body<JsonObject>() else throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value,
        )
    }

    suspend fun deleteAnnouncement(id: String) { delete("/api/announcements/$id") }

    /** Screen time for one child. */
    suspend fun screenTime(childId: String): ScreenTime {
        val resp = send(HttpMethod.Get, "/api/children/$childId/screen-time")
        // Non-2xx replies map to ApiException exactly as in publishAnnouncement.
        return if (resp.status.isSuccess()) resp.body<ScreenTime>() else throw ApiException(
            runCatching { resp.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value,
        )
    }
}
