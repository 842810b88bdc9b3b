package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class ApiClient {

    private val client: HttpClient

    /**
     * Returns the decoded list on any 2xx status; any other status throws ApiException carrying
     * that status code.
     */
    suspend fun schoolContacts(): List<SchoolContact> {
        val resp = send(HttpMethod.Get, "/api/school-contacts")
        if (resp.status.isSuccess()) return resp.body<List<SchoolContact>>()
        // Prefer the server's error text; fall back to a generic message with the status code.
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

    suspend fun messages(): MessagesOverview {
        val resp = send(HttpMethod.Get, "/api/messages")
        if (resp.status.isSuccess()) return resp.body<MessagesOverview>()
        // runCatching handles an error body that doesn't decode as ErrorResponse, such as a
        // non-JSON page. The generic message with the code, e.g. 503, is then used instead of a
        // decoding exception.
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

    suspend fun thread(userId: String): MessageThread {
        val resp = send(HttpMethod.Get, "/api/messages/${userId}")
        if (resp.status.isSuccess()) return resp.body<MessageThread>()
        val detail = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(detail, resp.status.value)
    }

}
