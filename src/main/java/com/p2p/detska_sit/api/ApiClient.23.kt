package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each call returns the parsed body only on a success status, otherwise it throws ApiException.
 */
class ApiClient(private val client: HttpClient) {

    suspend fun friends(): FriendsData {
        val response = send(HttpMethod.Get, "/api/friends")
        if (!response.status.isSuccess()) {
            // Chybovou zprávu serveru použijeme, jen pokud jde přečíst.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            // Any non-success status throws; the exception keeps the status code, which the
            // fallback text also shows when the body is no readable ErrorResponse.
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }

    suspend fun lookupFriend(code: String): FriendPreview {
        // URL-encoded so "&", "=" or spaces stay inside the code parameter instead of splitting
        // the query.
        val response = send(HttpMethod.Get, "/api/friends/lookup?code=" + code.encodeURLParameter())
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }

    suspend fun requestFriend(code: String): FriendRequestResult {
        val response = send(HttpMethod.Post, "/api/friends", buildJsonObject { put("code", code) })
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            throw ApiException(
                message ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        }
        return response.body()
    }
}
