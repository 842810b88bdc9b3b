package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class ApiClient(
    private val client: HttpClient,
) {
    /** `GET /api/posts` — přehled skupin zdi. */
    suspend fun wallGroups(): List<WallGroup> {
        val resp = send(HttpMethod.Get, "/api/posts")
        if (resp.status.isSuccess()) return resp.body<WallGroups>().groups
        // A missing or malformed error body must not hide the HTTP failure, so its parsing errors
        // are swallowed and the status code goes into the fallback text, e.g. 503 gives "chyba
        // 503".
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        // The status code is passed along with the message, whether the message came from the
        // server or the fallback.
        throw ApiException(message, resp.status.value)
    }

    /**
     * `GET /api/posts?groupId=…` — body konkrétní skupiny, [before] pro další část.
     */
    suspend fun groupPosts(groupId: String, before: String? = null): WallPage {
        val query = "/api/posts?groupId=$groupId" + beforeParam(before)
        val resp = send(HttpMethod.Get, query)
        if (resp.status.isSuccess()) return resp.body<WallPage>()
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

    /** `GET /api/posts?children=1` — zeď dětí, [before] pro další část. */
    suspend fun childrenPosts(before: String? = null): WallPage {
        val query = "/api/posts?children=1" + beforeParam(before)
        val resp = send(HttpMethod.Get, query)
        if (resp.status.isSuccess()) return resp.body<WallPage>()
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }


}
