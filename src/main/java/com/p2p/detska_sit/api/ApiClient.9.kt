package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Klient backendu. Chyba ⇒ [ApiException] se zprávou ze serveru, jinak s obecnou zprávou.
 */
class ApiClient(private val client: HttpClient) {
    // --- admin ---
    /** Upraví školu. */
    suspend fun updateSchool(id: String, body: JsonObject) {
        val r = send(HttpMethod.Patch, "/api/admin/schools/$id", body)
        // Only 2xx statuses return normally; every other status ends in ApiException.
        if (r.status.isSuccess()) {
            // Tělo odpovědi se přečte, ale výsledek se nepoužije.
            r.call.body<JsonObject>()
            return
        }
        // If the error body can't be read as ErrorResponse, the generic text with the status code
        // is used instead; a 500 reply gives "chyba 500".
        val msg = runCatching { r.call.body<ErrorResponse>().error }
            .getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    /** Upraví uživatele. */
    suspend fun updateUser(id: String, body: JsonObject) {
        val r = send(HttpMethod.Patch, "/api/admin/users/$id", body)
        if (r.status.isSuccess()) {
            // Tělo odpovědi se přečte, ale výsledek se nepoužije.
            r.call.body<JsonObject>()
            return
        }
        // Same fallback as in updateSchool when the error body can't be read.
        val msg = runCatching { r.call.body<ErrorResponse>().error }
            .getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

}
