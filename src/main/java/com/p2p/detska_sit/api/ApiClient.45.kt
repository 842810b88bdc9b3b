package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    /**
     * Returns the created page's id; any non-success status throws ApiException carrying that
     * status code.
     */
    suspend fun cmsCreate(scope: String, ownerId: String?, title: String?, visibility: String?): String {
        val body = buildJsonObject {
            put("scope", scope)
            // A missing owner is sent as an empty string, while a missing title or visibility goes
            // out as JSON null.
            put("ownerId", ownerId ?: "")
            put("title", title)
            put("visibility", visibility)
        }
        val r = send(HttpMethod.Post, "/api/cms/pages", body)
        if (r.status.isSuccess()) return r.body<CmsCreated>().id
        // Prefer the server's error message, otherwise a generic one with the status code.
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    suspend fun cmsPage(id: String): CmsPageEdit {
        val r = send(HttpMethod.Get, "/api/cms/pages/$id")
        if (r.status.isSuccess()) return r.body<CmsPageEdit>()
        // An error body that is not an ErrorResponse gives the generic message instead of a parse
        // failure.
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }
}
