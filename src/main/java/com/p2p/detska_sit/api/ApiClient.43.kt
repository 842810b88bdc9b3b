package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Every call returns the decoded body on a 2xx status and otherwise throws ApiException, so
 * callers never receive a failed response.
 */
class ApiClient(private val client: HttpClient) {

    // ── CMS (veřejná sdílená data) ─────────────────────────────────────────────

    suspend fun cmsMenu(): List<CmsMenuSection> {
        val r = send(HttpMethod.Get, "/api/cms/menu?app=1")
        if (r.status.isSuccess()) return r.body()
        // Prefer the server's error text, fall back to a generic message with the status code
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun cmsPublic(): CmsPublic {
        val r = send(HttpMethod.Get, "/api/cms/public")
        if (r.status.isSuccess()) return r.body()
        // A body that isn't a decodable ErrorResponse, including an empty one, becomes null here
        // instead of throwing, so the generic message is used.
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

    suspend fun cmsView(id: String): CmsPageView {
        val r = send(HttpMethod.Get, "/api/cms/view/$id")
        if (r.status.isSuccess()) return r.body()
        val message = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(message, r.status.value)
    }

}
