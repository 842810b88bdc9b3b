package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    suspend fun linkPreview(text: String): LinkPreview {
        val resp = send(HttpMethod.Post, "/api/link-preview", buildJsonObject { put("text", text) })
        if (resp.status.isSuccess()) {
            return resp.body<LinkPreviewResult>().preview
        }
        // A body that isn't a parseable ErrorResponse yields null here, so the generic message
        // with the status code is thrown instead.
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    suspend fun deletePost(id: String) {
        delete("/api/posts/$id")
    }

    /**
     * Null gives an empty string; otherwise the encoded value starts with '&', so it must follow a
     * query that already has '?'.
     */
    private fun beforeParam(before: String?): String =
        before?.let { "&before=${it.encodeURLParameter()}" }.orEmpty()

    suspend fun calendar(): CalendarData {
        val resp = send(HttpMethod.Get, "/api/calendar")
        if (resp.status.isSuccess()) {
            return resp.body<CalendarData>()
        }
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

}
